/*
 * Connects a Volley GET request to a DataCallback. Failures reach onFailure through the error
 * listener built for the constructor, and parsed answers reach onSuccess through deliverResponse.
 * Parsing runs in parseNetworkResponse on Volley's network thread: it picks the TO subclass and
 * then fills it by reflection. Any charset, JSON or reflection error becomes a ParseError and
 * therefore an onFailure. Volley hands both outcomes to the main thread, so callbacks may touch
 * UI.
 */
package com.dorrevik.android.base.data.extra;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.OrderTO;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * GET request to the SDK server. The JSON answer becomes a UserTO when it has "token", an OrderTO
 * when it has "walletMoney" or "orderNo", else a ResTO; public int and String fields are filled
 * from the JSON keys of the same name.
 */
public class ApiRequest<T> extends Request<T> {
    private DataCallback<T> mCallback;

    public ApiRequest(Uri uri, DataCallback<T> callback) {
        // The error listener comes from a static helper because the super constructor call cannot
        // use the instance; a null callback is tolerated there and in deliverResponse.
        super(Method.GET, uri.toString(), errorListener(callback));
        mCallback = callback;
    }

    private static Response.ErrorListener errorListener(final DataCallback<?> callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject object = new JSONObject(json);
            ResTO result;
            // "token" is tested first, so an answer that has both "token" and "orderNo" becomes a
            // UserTO.
            if (object.has("token")) {
                result = new UserTO();
            } else if (object.has("walletMoney") || object.has("orderNo")) {
                result = new OrderTO();
            } else {
                result = new ResTO();
            }
            fillFields(result, object);
            @SuppressWarnings("unchecked")
            T parsed = (T) result;
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        } catch (IllegalAccessException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Copies each JSON value whose key names a public int or String field of the TO.
     */
    private static void fillFields(ResTO to, JSONObject object)
            throws JSONException, IllegalAccessException {
        // getFields returns public fields including inherited ones, so errorCode and errorMsg are
        // filled for every subclass.
        for (Field field : to.getClass().getFields()) {
            String name = field.getName();
            if (Modifier.isStatic(field.getModifiers()) || !object.has(name)) {
                continue;
            }
            if (field.getType() == int.class) {
                // org.json's getInt also accepts numeric strings such as "5"; a non-numeric value
                // throws JSONException, which ends as a ParseError.
                field.setInt(to, object.getInt(name));
            } else if (field.getType() == String.class) {
                // The isNull test turns a JSON null into Java null instead of text; fields of any
                // other type are left at their defaults.
                field.set(to, object.isNull(name) ? null : object.getString(name));
            }
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mCallback != null) {
            mCallback.onSuccess(response);
        }
    }
}
