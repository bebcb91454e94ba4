package com.lordetor.android.activity.crm.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.activity.crm.event.EndingCallByMismatchPhoneActivity;
import com.lordetor.android.activity.crm.event.EndingCallNoAnswerActivity;
import com.lordetor.android.setting.FlipScreenSettingActivity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The call receiver (phone-state and outgoing-call broadcasts). It looks each caller's number up
 * among the contacts and accounts and acts as the call pop-up settings ("popupOnCallSetting")
 * say: while a call lasts it shows a window over it naming the caller, for a known caller when
 * popupOnOldAccount is on and for a number that matches no record when popupOnNewNumber is on; when
 * a call ends, a known caller's call is logged as a finished phone follow-up
 * (createOldAccountCallEvent), and for an unknown number the screen that logs the call and links
 * or creates the customer opens (createNewAccountAndEvent); after a missed call, under the same
 * pop-up settings, the screen that redials, texts or sets a call-back reminder opens. A screen
 * opened from the window hides it while in front and restores it when it closes.
 */
public class WiseCloudCRMCallReceiver extends PhonecallReceiver {

    private static View callWindow;

    /** Counts calls started and ended, so a lookup that returns after its call ended shows nothing. */
    private static int callSerial;

    /** Told of the record a number belongs to: a contact or account row, or null for none. */
    interface CallerCallback {
        void onCaller(Map<String, String> caller);
    }

    @Override
    protected void onIncomingCallStarted(Context ctx, String phoneNumber, Date start) {
        callStarted(ctx, phoneNumber);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String phoneNumber, Date start) {
        callStarted(ctx, phoneNumber);
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String phoneNumber, Date start, Date end) {
        callEnded(ctx, phoneNumber, start, end);
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String phoneNumber, Date start, Date end) {
        callEnded(ctx, phoneNumber, start, end);
    }

    @Override
    protected void onMissedCall(final Context ctx, final String phoneNumber, Date start) {
        callSerial++;
        removeWindow(ctx);
        findCaller(phoneNumber, new CallerCallback() {
            @Override
            public void onCaller(Map<String, String> caller) {
                if (caller != null ? isOn(ctx, "popupOnOldAccount") : isOn(ctx, "popupOnNewNumber")) {
                    Intent intent = new Intent(ctx, EndingCallNoAnswerActivity.class);
                    intent.putExtra("phoneNumber", phoneNumber);
                    if (caller != null) {
                        intent.putExtra("phone", caller.get("phone"));
                        intent.putExtra("homePhone", caller.get("homePhone"));
                        intent.putExtra("contactName", caller.get("name"));
                        intent.putExtra("accountName", caller.get("accountName"));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
            }
        });
    }

    /** Whether the call pop-up setting is switched on. */
    static boolean isOn(Context context, String setting) {
        SharedPreferences settings = context.getSharedPreferences("popupOnCallSetting", Context.MODE_PRIVATE);
        return settings.getBoolean("saved", false) && "true".equals(settings.getString(setting, "false"));
    }

    private void callStarted(final Context context, final String phoneNumber) {
        final int serial = ++callSerial;
        findCaller(phoneNumber, new CallerCallback() {
            @Override
            public void onCaller(Map<String, String> caller) {
                if (serial != callSerial) {
                    return;
                }
                if (caller != null && isOn(context, "popupOnOldAccount")) {
                    showWindow(context, caller.get("name") + "（" + phoneNumber + "）\n" + caller.get("accountName"));
                } else if (caller == null && isOn(context, "popupOnNewNumber")) {
                    showWindow(context, phoneNumber + "\n陌生号码");
                }
            }
        });
    }

    private void callEnded(final Context context, final String phoneNumber, final Date start, final Date end) {
        callSerial++;
        removeWindow(context);
        final String beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start == null ? end : start);
        findCaller(phoneNumber, new CallerCallback() {
            @Override
            public void onCaller(Map<String, String> caller) {
                if (caller != null && isOn(context, "createOldAccountCallEvent")) {
                    logCall(caller, phoneNumber, beginTime, (end.getTime() - (start == null ? end : start).getTime()) / 1000);
                } else if (caller == null && isOn(context, "createNewAccountAndEvent")) {
                    Intent intent = new Intent(context, EndingCallByMismatchPhoneActivity.class);
                    intent.putExtra("phonenumber", phoneNumber);
                    intent.putExtra("beginTime", beginTime);
                    intent.putExtra("onBackKeyDownFlag", "hideAppWindow");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }

    /** The contact whose phones hold the number, or else the account whose phone it is. */
    static void findCaller(final String phoneNumber, final CallerCallback callback) {
        final String number = phoneNumber == null ? "" : phoneNumber.replace("'", "''");
        query("Contact", "contactId@@@contactName@@@accountId@@@mobilePhone@@@phone@@@homePhone",
                "mobilePhone = '" + number + "' or phone = '" + number + "' or homePhone = '" + number + "'", new CallerCallback() {
                    @Override
                    public void onCaller(Map<String, String> contact) {
                        if (contact != null) {
                            contact.put("name", contact.get("contactName"));
                            contact.put("accountName", contact.get("accountId"));
                            contact.put("accountId", contact.get("accountId-value"));
                            callback.onCaller(contact);
                            return;
                        }
                        query("Account", "accountId@@@accountName@@@phone", "phone = '" + number + "'", new CallerCallback() {
                            @Override
                            public void onCaller(Map<String, String> account) {
                                if (account != null) {
                                    account.put("name", account.get("accountName"));
                                }
                                callback.onCaller(account);
                            }
                        });
                    }
                });
    }

    private static void query(String entityName, String fieldNames, String criteria, final CallerCallback callback) {
        RequestParams params = new RequestParams();
        params.put("firstResult", "0");
        params.put("maxResults", "1");
        params.put("entityName", entityName);
        params.put("fieldNames", fieldNames);
        params.put("criteria", criteria);
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                List<Map<String, String>> rows = JsonUtils.isError(response) ? null
                        : JsonUtils.toDynamicListViewEntity(response).getData();
                callback.onCaller(rows == null || rows.isEmpty() ? null : new HashMap<String, String>(rows.get(0)));
            }
        });
    }

    private static void logCall(Map<String, String> caller, String phoneNumber, String beginTime, long seconds) {
        Map<String, String> activity = new HashMap<String, String>();
        activity.put("systemTypeCode", "1");
        activity.put("finished", "1");
        activity.put("content", "与" + caller.get("name") + "通话" + seconds + "秒");
        activity.put("startTime", beginTime);
        RequestParams params = new RequestParams();
        params.put("accountId", caller.get("accountId"));
        params.put("contactId", caller.get("contactId"));
        params.put("phoneNumber", phoneNumber);
        params.put("actityData", JsonUtils.toJson(activity));
        HttpUtils.post("mobileApp/createActivity", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
            }
        });
    }

    private static void showWindow(final Context context, String text) {
        removeWindow(context);
        LinearLayout window = new LinearLayout(context);
        window.setOrientation(LinearLayout.VERTICAL);
        window.setBackgroundColor(Color.argb(230, 33, 150, 243));
        window.setPadding(24, 24, 24, 24);
        TextView caller = new TextView(context);
        caller.setTextColor(Color.WHITE);
        caller.setText(text);
        window.addView(caller);
        TextView settings = new TextView(context);
        settings.setTextColor(Color.WHITE);
        settings.setText("来电弹屏设置");
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAppWindow(context);
                context.startActivity(new Intent(context, FlipScreenSettingActivity.class)
                        .putExtra("onBackKeyDownFlag", "hideAppWindow").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        window.addView(settings);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(window, params);
        callWindow = window;
    }

    private static void removeWindow(Context context) {
        if (callWindow != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(callWindow);
            callWindow = null;
        }
    }

    public static void hideAppWindow(Context context) {
        if (callWindow != null) {
            callWindow.setVisibility(View.GONE);
        }
    }

    public static void restoreAppWindow(Context context) {
        if (callWindow != null) {
            callWindow.setVisibility(View.VISIBLE);
        }
    }
}
