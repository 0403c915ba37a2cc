/*
 * Wraps one API request for a URI that yields a ResTO: the constructor sets caching and retries,
 * and nothing is sent until load() queues it through Dorrevik.getDorrevikData().
 */
package com.dorrevik.data;

import android.net.Uri;

import com.dorrevik.Dorrevik;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.DefaultRetryPolicy;
import com.dorrevik.android.base.data.extra.ApiRequest;
import com.dorrevik.to.ResTO;
import com.dorrevik.util.LogUtil;

public class ResModel {
    private static final String TAG = ResModel.class.getSimpleName();
    private ApiRequest<ResTO> request;

    /**
     * uri must be non-null, since its toString() is logged first; the retry policy gets 60 * 1000
     * = 60000, a count of 1 and a multiplier of 1.0.
     */
    public ResModel(Uri uri, boolean isCache, DataCallback<ResTO> callback) {
        LogUtil.d(TAG, "uri = " + uri.toString());
        request = new ApiRequest<ResTO>(uri, callback);
        request.setShouldCache(isCache);
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,
                1,
                1.0F));
    }

    public void load() {
        Dorrevik.getDorrevikData().addRequest(request);
    }
}
