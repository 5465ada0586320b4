/*
 * Single-method callback for an exit event, carrying no data.
 */
package com.valriza;

public interface ValriZaExitCallback {

    void onExit();
}
