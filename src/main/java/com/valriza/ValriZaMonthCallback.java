/*
 * Reports payment success, failure or cancellation, each with the monthCode string.
 */
package com.valriza;

public interface ValriZaMonthCallback {

    void paySuccess(String monthCode);
    void payFail(String monthCode);
    void payCancel(String monthCode);
}
