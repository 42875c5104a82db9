// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError: the code and message handed to the error
 * callbacks.
 */
public class AdError {

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
