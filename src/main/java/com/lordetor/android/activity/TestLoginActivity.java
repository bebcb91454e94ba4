/*
 * A screen with one button that posts a fixed organization, user name and password to the login
 * path through HttpUtils. It then passes the parsed reply to MyLoginActivity.useLogin and opens
 * CRMActivity.
 */
package com.lordetor.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.addressbook.MyLoginActivity;
import com.lordetor.android.activity.common.CRMActivity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TestLoginActivity extends BaseActivity {

    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_login);

        loginButton = (Button) findViewById(R.id.testLoginBtn);
        loginButton.setText("登录");

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent as form fields under the names organizationName, userName and password.
                RequestParams params = new RequestParams();
                params.put("organizationName", "DemoOrg");
                params.put("userName", "admin");
                params.put("password", "YOUR_PASSWORD");

                // Only onSuccess is overridden, so a failed request is left to
                // TextResponseHandler's default handling and no screen opens.
                HttpUtils.post("mobileApp/login", params, new TextResponseHandler() {
                    @Override
                    public void onSuccess(String s) {
                        // The login's user and session are used from here on. Any success response
                        // opens the account contact list, whatever it contains.
                        Log.i("LoginResult", s);
                        try {
                            MyLoginActivity.useLogin(new JSONObject(s));
                        } catch (JSONException e) {
                            Log.e("LoginResult", e.toString());
                        }

                        // This screen is not finished, so Back returns to it.
                        Intent intent = new Intent(TestLoginActivity.this, CRMActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });
    }
}
