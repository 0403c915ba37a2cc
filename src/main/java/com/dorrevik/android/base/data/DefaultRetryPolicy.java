package com.dorrevik.android.base.data;

/**
 * The SDK's name for Volley's retry policy.
 */
public class DefaultRetryPolicy extends com.android.volley.DefaultRetryPolicy {

    /**
     * @param timeoutMs 超时时间（毫秒）
     * @param retries 重试次数
     * @param backoff 每次重试时超时时间的倍数
     */
    public DefaultRetryPolicy(int timeoutMs, int retries, float backoff) {
        // Example: 2500 ms, 1 retry, backoff 1: the retry waits 2500 + 2500 = 5000 ms.
        super(timeoutMs, retries, backoff);
    }
}
