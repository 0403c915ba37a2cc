package com.dorrevik.to;

/**
 * Common part of every server answer. errorCode > 0 or a non-null errorMsg means the server
 * refused the request.
 */
public class ResTO {
    /**
     * 0 when the answer has no errorCode key; only values above 0 count as a refusal.
     */
    public int errorCode;
    public String errorMsg;
}
