/*
 * Stand-in for com.vk.sdk.api.VKError (VK Android SDK 1.x). Own code: a failed request, either the API's "error"
 * object (its error_code and error_msg) or a transport failure (code HTTP_FAILED and the cause's text).
 */
package com.vk.sdk.api;

public class VKError {
    public static final int HTTP_FAILED = -105;

    public final int errorCode;
    public final String errorMessage;

    VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "'}";
    }
}
