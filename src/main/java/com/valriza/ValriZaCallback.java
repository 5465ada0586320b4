/*
 * Callback pair marking the start and end of SDK initialisation.
 */
package com.valriza;

public interface ValriZaCallback {

    void onInitStart();
    
    void onInitFinished();
}
