package com.dorrevik.android.base.data;

/**
 * Result of one request: the parsed answer, or the error that stopped it.
 */
public interface DataCallback<T> {

    /**
     * Runs on Volley's delivery thread, the main thread by default.
     */
    void onSuccess(T result);

    void onFailure(Throwable e);
}
