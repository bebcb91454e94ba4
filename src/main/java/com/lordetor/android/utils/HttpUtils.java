package com.lordetor.android.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.http.TextResponseHandler;

/**
 * Posts form-encoded requests to the CRM server (WiseApplication.getServerUrl()) with the signed-in
 * session, and hands the answer's text to the handler.
 */
public class HttpUtils {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams params, TextResponseHandler handler) {
        post(client, url, params, handler);
    }

    public static void postWithTimeout(String url, RequestParams params, int timeout, TextResponseHandler handler) {
        AsyncHttpClient timed = new AsyncHttpClient();
        timed.setTimeout(timeout);
        post(timed, url, params, handler);
    }

    public static void setTimeout(int timeout) {
        client.setTimeout(timeout);
    }

    private static void post(AsyncHttpClient httpClient, String url, RequestParams params, TextResponseHandler handler) {
        String base = WiseApplication.getServerUrl();
        if (WiseApplication.getSessionId() != null) {
            httpClient.addHeader("sessionId", WiseApplication.getSessionId());
        }
        httpClient.post(base + (base.endsWith("/") ? "" : "/") + url, params, handler);
    }
}
