package com.lordetor.android.utils.download;

import org.apache.http.Header;

/**
 * Told that sending a file to the server or fetching one failed.
 */
public interface DownloadFailureCallback {

    void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
