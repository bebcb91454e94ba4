/*
 * Collects an email address to register with and sends it to the server. Every click on this
 * screen reaches the overridden onClick and is handled by view id: back, submit, or switch to
 * phone registration. On submit the trimmed input must be non-empty, contain "@" and contain one
 * of the listed mail domains before it is posted to mobileApp/registerByEmail. A reply without an
 * "error" key opens CheckCodeReceiveActivity with the email and the "registerByEmail" mode. Other
 * replies toast either an already-registered message or a general failure. bindViews must run
 * before bindListeners, because the listeners are attached to the fields it fills.
 */
package com.lordetor.android.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EmailRegisterActivity extends BaseActivity {

	/*** 返回按钮 */
	private ImageView backImage;
	/*** 注册按钮 */
	private Button emailButton;
	/*** 用手机号注册 */
	private TextView mobileRegisterText;
	/*** 输入注册邮箱 */
	private EditText emailInput;
	/*** 邮箱 */
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_reg_activity);
		bindViews();
		bindListeners();
	}

	private void bindListeners() {
		// All three views route to the onClick override below.
		emailButton.setOnClickListener(this);
		backImage.setOnClickListener(this);
		mobileRegisterText.setOnClickListener(this);
	}

	private void bindViews() {
		backImage = (ImageView) findViewById(R.id.email_reg_activity_back_iv);
		emailButton = (Button) findViewById(R.id.email_reg_activity_email_btn);
		mobileRegisterText = (TextView) findViewById(R.id.email_reg_activity_mobile_tv);
		emailInput = (EditText) findViewById(R.id.email_reg_activity_reg_email_et);
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, then the switch on view id runs.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.email_reg_activity_back_iv:// 返回
				finish();
				ActivityTransitions.exit(this);
				break;

			case R.id.email_reg_activity_email_btn:// 邮箱注册按钮
				// Kept in a field because the asynchronous response handler reads it when passing
				// the email to the next screen.
				email = emailInput.getText().toString().trim();
				if (email.equals("")) {
					ToastUtils.show(this, R.string.register_init_data_activity_email_not_null);
					/*** 判断邮箱是否是常用邮箱 */
				} else if (!email.contains("@")
						|| (!(email.contains("163.com") || email.contains("qq.com") || email.contains("sina.com") || email.contains("gmail.com") || email.contains("yahoo.com")
						|| email.contains("126.com") || email.contains("126.net") || email.contains("tom.com") || email.contains("188.com") || email.contains("sohu.com")))) {
					ToastUtils.show(this, R.string.register_init_data_activity_email_format_wrong);
				} else {
					// 判断邮箱是否注册了
					DialogUtils.createLoadingDialog(this).show();
					RequestParams params = new RequestParams();
					params.put("emailAddress", email);
					// Sets a 30-second timeout on HttpUtils before this post.
					HttpUtils.setTimeout(30000);
					HttpUtils.post("mobileApp/registerByEmail", params, new TextResponseHandler() {
						@Override
						public void onSuccess(String response) {
							JSONTokener jsonParser = new JSONTokener(response);
							try {
								JSONObject json = (JSONObject) jsonParser.nextValue();
								// A reply without an "error" key counts as success: the dialog
								// closes, the code screen opens and the input is cleared.
								if (!json.has("error")) {
									DialogUtils.dismissLoadingDialog();
									Intent intent = new Intent(EmailRegisterActivity.this, CheckCodeReceiveActivity.class);
									intent.putExtra("value", email);
									intent.putExtra("params", "registerByEmail");
									startActivity(intent);
									ActivityTransitions.enter(EmailRegisterActivity.this);
									emailInput.setText("");
								} else {
									// A duplicateEmailAddress key tells an already-registered
									// address apart from other failures.
									if (json.has("duplicateEmailAddress")) {
										ToastUtils.show(EmailRegisterActivity.this, R.string.register_init_data_activity_email_already_reg);
										DialogUtils.dismissLoadingDialog();
									} else {
										ToastUtils.show(EmailRegisterActivity.this, R.string.reg_fail);
										DialogUtils.dismissLoadingDialog();
									}
								}
							} catch (JSONException e) {
								// If the reply is not valid JSON, only the stack trace is printed.
								e.printStackTrace();
							}
						}
					});
				}
				break;

			case R.id.email_reg_activity_mobile_tv:// 手机号注册
				// Switches to RegisterCloudActivity with registerParam "register" and closes this
				// screen.
				Intent intent = new Intent(this, RegisterCloudActivity.class);
				intent.putExtra("registerParam", "register");
				startActivity(intent);
				finish();
				break;

			default:
				break;
		}
	}
}
