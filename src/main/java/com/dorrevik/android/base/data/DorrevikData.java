/*
 * Wraps one Volley RequestQueue built from the given context; Dorrevik sends every SDK request
 * through addRequest and stops the queue in destroy.
 */
package com.dorrevik.android.base.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's request queue; Volley.newRequestQueue already starts it.
 */
public class DorrevikData {
    private RequestQueue mQueue;

    public DorrevikData(Context context) {
        mQueue = Volley.newRequestQueue(context);
    }

    public <T> void addRequest(Request<T> request) {
        mQueue.add(request);
    }

    public void stop() {
        mQueue.stop();
    }
}
