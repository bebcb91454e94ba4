package com.lordetor.android.utils.http;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.nio.charset.StandardCharsets;

/**
 * Answer handler of the app's server calls: the body arrives as text in onSuccess(String). A call
 * that fails (no connection, HTTP error) is logged.
 */
public abstract class TextResponseHandler extends AsyncHttpResponseHandler {

    public abstract void onSuccess(String content);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Log.w("TextResponseHandler", "request failed: " + statusCode, error);
    }
}
