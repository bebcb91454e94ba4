/*
 * On a broadcast whose action is "repeating", posts to the "mobileApp/noop" endpoint with no
 * parameters and logs the text response under the "receiver" tag. Broadcasts with any other action
 * are ignored.
 */
package com.lordetor.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

public class PullReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, Intent intent) {
    if (intent.getAction().equals("repeating")) {

      HttpUtils.post("mobileApp/noop",null, new TextResponseHandler() {
        @Override
        public void onSuccess(String entityJson) {
          LogUtils.log("receiver", entityJson);
          if(JsonUtils.isValid(entityJson)) {
          }
        }
      });
    }
  }
}
