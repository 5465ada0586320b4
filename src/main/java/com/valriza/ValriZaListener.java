/*
 * Receives whether initialisation completed, as one boolean flag.
 */
package com.valriza;

public interface ValriZaListener {

    void onInitComplete(boolean isComplete);
}
