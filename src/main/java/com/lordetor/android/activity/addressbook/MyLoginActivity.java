package com.lordetor.android.activity.addressbook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.MainGroupActivity;
import com.lordetor.android.activity.common.RegisterCloudActivity;
import com.lordetor.android.activity.pushchat.util.prefs.PreferenceStore;
import com.lordetor.android.activity.rongcloud.RongCloudConnector;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LoginCredentials;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: user name, password and "remember password". The server that holds the user's
 * organization is looked up first, then the user signs in there; the answer fills
 * WiseApplication and opens the main screen. Opened with FromVersionMatching it also tells of the
 * app version the server asks for, with its download link.
 */
public class MyLoginActivity extends BaseActivity {

    /** The server's answer to the last successful login. */
    protected JSONObject loginInfo;

    private EditText userNameEdit;
    private EditText passwordEdit;
    private CheckBox rememberBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_login_activity);
        userNameEdit = (EditText) findViewById(R.id.my_login_activity_username);
        passwordEdit = (EditText) findViewById(R.id.my_login_activity_password);
        rememberBox = (CheckBox) findViewById(R.id.my_login_activity_remember);
        LoginCredentials credentials = new LoginCredentials(this);
        userNameEdit.setText(credentials.getUserName());
        rememberBox.setChecked(credentials.isRememberPassword());
        if (credentials.isRememberPassword()) {
            passwordEdit.setText(credentials.getPassword());
        }
        findViewById(R.id.my_login_activity_login_btn).setOnClickListener(this);
        findViewById(R.id.my_login_activity_register_tv).setOnClickListener(this);
        showVersionNotice();
    }

    /** Runs only the base screen's onCreate, for a subclass that shows its own layout. */
    protected void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void showVersionNotice() {
        Intent intent = getIntent();
        if (!intent.getBooleanExtra("FromVersionMatching", false)) {
            return;
        }
        final String downloadBuildUrl = intent.getStringExtra("downloadBuildUrl");
        TextView notice = (TextView) findViewById(R.id.my_login_activity_version_tv);
        notice.setText(getString(intent.getBooleanExtra("isPrivateUser", false)
                ? R.string.mylogin_activity_version_must_match : R.string.mylogin_activity_new_version,
                intent.getStringExtra("newVersion")));
        notice.setVisibility(View.VISIBLE);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WiseApplication.getServerUrl() + downloadBuildUrl)));
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.my_login_activity_login_btn) {
            String userName = userNameEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();
            if (userName.length() == 0 || password.length() == 0) {
                ToastUtils.show(this, R.string.mylogin_activity_input_required);
                return;
            }
            fetchIpThenLogin(userName, password, rememberBox.isChecked(), true);
        } else if (v.getId() == R.id.my_login_activity_register_tv) {
            startActivity(new Intent(this, RegisterCloudActivity.class).putExtra("registerParam", "register"));
        }
    }

    /**
     * Looks up the server of the user's organization, then signs in there. The outcome comes to
     * onLoginResult.
     */
    protected void fetchIpThenLogin(final String userName, final String password, final boolean rememberPassword,
            boolean showLoading) {
        if (showLoading) {
            DialogUtils.createLoadingDialog(this).show();
        }
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        HttpUtils.post("mobileApp/getServerIp", params, new LoginResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    DialogUtils.dismissLoadingDialog();
                    onLoginResult(false, JsonUtils.getErrorMessage(content), null);
                } else {
                    login(JsonUtils.getValue(content, "serverIp"), JsonUtils.getValue(content, "organizationName"),
                            userName, password, rememberPassword);
                }
            }
        });
    }

    private void login(final String serverUrl, String organizationName, final String userName, final String password,
            final boolean rememberPassword) {
        WiseApplication.setLoggedInState(false, serverUrl);
        RequestParams params = new RequestParams();
        params.put("organizationName", organizationName);
        params.put("userName", userName);
        params.put("password", password);
        HttpUtils.post("mobileApp/login", params, new LoginResponseHandler() {
            @Override
            public void onSuccess(String content) {
                DialogUtils.dismissLoadingDialog();
                if (JsonUtils.isError(content)) {
                    onLoginResult(false, JsonUtils.getErrorMessage(content), null);
                    return;
                }
                try {
                    loginInfo = new JSONObject(content);
                } catch (JSONException e) {
                    onLoginResult(false, getString(R.string.request_data_wrong), null);
                    return;
                }
                useLogin(loginInfo);
                String session = loginInfo.optString("session");
                WiseApplication.setLoggedInState(true, serverUrl);
                LoginCredentials credentials = new LoginCredentials(MyLoginActivity.this);
                credentials.put("userName", userName);
                credentials.put("password", rememberPassword ? password : "");
                credentials.put("rememberPassword", String.valueOf(rememberPassword));
                onLoginResult(true, "", session);
            }
        });
    }

    /** The user and the session of a login's answer are the signed-in ones from now on. */
    public static void useLogin(JSONObject loginInfo) {
        WiseApplication.setUserInfo(loginInfo.optString("userId"), loginInfo.optString("name"),
                loginInfo.optString("userName"), loginInfo.optString("organizationName"),
                loginInfo.optString("accessToken"), loginInfo.optString("appKey"), loginInfo.optString("roleId"));
        WiseApplication.getInstance().setSession(loginInfo.optString("session"), loginInfo.optString("sessionKey"));
    }

    /** A login call that gets no answer fails the login. */
    private abstract class LoginResponseHandler extends TextResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
            DialogUtils.dismissLoadingDialog();
            onLoginResult(false, getString(R.string.mylogin_activity_server_unreachable), null);
        }
    }

    /** On success opens the main screen; otherwise shows the message and stays. */
    protected void onLoginResult(boolean success, String message, String session) {
        if (success) {
            connectRongIm();
            bindPushChat(session, this);
            startActivity(new Intent(this, MainGroupActivity.class));
            finish();
        } else {
            ToastUtils.show(this, message);
        }
    }

    protected void connectRongIm() {
        RongCloudConnector.connect(loginInfo.optString("rongToken"));
    }

    /** Binds this device's push registration to the signed-in user on the server. */
    protected void bindPushChat(String session, Context context) {
        final PreferenceStore prefs = WiseApplication.getInstance().getPushMsgPrefs();
        prefs.setUserId(JPushInterface.getRegistrationID(context));
        RequestParams params = new RequestParams();
        params.put("jpushUserId", prefs.getUserId());
        HttpUtils.post("pushChat/bindUserId", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                prefs.setBind(!JsonUtils.isError(content));
                WiseApplication.getInstance().setPushEnabled(prefs.isEnabled());
            }
        });
    }
}
