/*
 * Screen opened from a JPush notification; it builds a single full-screen TextView in code instead
 * of loading a layout resource.
 */
package com.lordetor.android.activity.pushchat.jpush;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

public class JPushTestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView contentTitle = new TextView(this);
		contentTitle.setText("用户自定义打开的Activity");

		// When notification extras are present, the placeholder text is replaced by the
		// notification's title and alert text, and any missing key shows as null.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
			String content = bundle.getString(JPushInterface.EXTRA_ALERT);
			contentTitle.setText("Title : " + title + "  Content : " + content);
		}

		addContentView(contentTitle, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
