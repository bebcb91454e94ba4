package com.lordetor.android.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.http.TextResponseHandler;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Posts form-encoded requests to the CRM server (WiseApplication.getServerUrl()) with the signed-in
 * session, and hands the answer's text to the handler.
 */
public class HttpUtils {

    private static final AsyncHttpClient client = newClient();

    /**
     * A client whose requests each keep their own context (over the client's shared one): with one
     * context, requests running at once read each other's connection, and one of them fails.
     */
    public static AsyncHttpClient newClient() {
        return new AsyncHttpClient() {
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
                                                           HttpUriRequest request, String contentType,
                                                           ResponseHandlerInterface handler, Context context) {
                return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), request, contentType, handler, context);
            }
        };
    }

    public static void post(String url, RequestParams params, TextResponseHandler handler) {
        post(client, url, params, handler);
    }

    public static void postWithTimeout(String url, RequestParams params, int timeout, TextResponseHandler handler) {
        AsyncHttpClient timed = newClient();
        timed.setTimeout(timeout);
        post(timed, url, params, handler);
    }

    public static void setTimeout(int timeout) {
        client.setTimeout(timeout);
    }

    private static void post(AsyncHttpClient httpClient, String url, RequestParams params, TextResponseHandler handler) {
        String base = WiseApplication.getServerUrl();
        httpClient.removeHeader("sessionId");
        if (WiseApplication.getSessionId() != null) {
            httpClient.addHeader("sessionId", WiseApplication.getSessionId());
        }
        httpClient.post(base + (base.endsWith("/") ? "" : "/") + url, params, handler);
    }
}
