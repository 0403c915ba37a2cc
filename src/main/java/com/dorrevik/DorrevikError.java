/*
 * Holds the code and message of a server refusal; Dorrevik builds one from a refused answer for
 * the login and logout callbacks.
 */
package com.dorrevik;

/**
 * SDK 返回给调用方的错误：错误码和错误信息。
 */
public class DorrevikError {
    private int mErrorCode;
    private String mErrorMessage;

    public DorrevikError(int code, String message) {
        this.mErrorCode = code;
        this.mErrorMessage = message;
    }

    public int getMErrorCode() {
        return mErrorCode;
    }

    public String getMErrorMessage() {
        return mErrorMessage;
    }
}
