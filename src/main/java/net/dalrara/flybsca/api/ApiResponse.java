/*
 * Wraps the outcome of one API call: either a data value or the Throwable that stopped it, stamped
 * with the moment the wrapper was built.
 */
package net.dalrara.flybsca.api;

import android.util.Log;

import java.util.Date;

public class ApiResponse<T> {

    private final T data;

    private final Date datetime = new Date();

    private final Throwable exception;

    public ApiResponse(T data) {
        this.data = data;
        this.exception = null;
    }

    public T getData() {
        return data;
    }

    public Date getDatetime() {
        return datetime;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Success means only that no exception was stored, so a response built with null data still
     * counts as successful; each failed check logs a warning again.
     */
    public boolean isSuccesful() {
        if (exception == null)
            return true;
        Log.w("ApiResponse", "ApiResponse is not successful, cause: " + exception.getMessage(), exception);
        return false;
    }

    public ApiResponse(Throwable exception) {
        this.exception = exception;
        this.data = null;
    }

}
