package com.lordetor.android.activity.crm.phone;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.crm.event.EndingCallByMismatchPhoneActivity;
import com.lordetor.android.activity.crm.event.EndingCallNoAnswerActivity;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WiseCloudCRMCallReceiverTest {

    private Application app;

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the main screen the sign-in opened
        }
        PhonecallReceiver.callStateListener = null;
    }

    /** Saves the call pop-up settings: on old accounts, on new numbers, log old, create new. */
    private void settings(boolean popupOld, boolean popupNew, boolean logOld, boolean createNew) {
        app.getSharedPreferences("popupOnCallSetting", Context.MODE_PRIVATE).edit().putBoolean("saved", true)
                .putString("popupOnOldAccount", "" + popupOld).putString("popupOnNewNumber", "" + popupNew)
                .putString("createOldAccountCallEvent", "" + logOld).putString("createNewAccountAndEvent", "" + createNew).commit();
    }

    /** The text of the window shown over the call, or null. */
    private String window() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View view : views) {
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView) {
                return ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString();
            }
        }
        return null;
    }

    private static boolean logged(String phoneNumber) {
        try {
            return !query("SELECT 1 FROM Activity WHERE phoneNumber = ?", phoneNumber).isEmpty();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static void pause() throws InterruptedException {
        long end = System.currentTimeMillis() + 1100;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aCallFromAnUnknownNumberIsLoggedWithTheCustomerItCreates() throws Exception {
        settings(false, true, false, true);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
                TelephonyManager.EXTRA_STATE_RINGING));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13987654321");
        waitFor(() -> window() != null);
        assertEquals("13987654321\n陌生号码", window());
        pause();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        pause();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(window());

        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        Activity form = Robolectric.buildActivity(EndingCallByMismatchPhoneActivity.class, started[0]).setup().get();
        assertEquals("13987654321", ((EditText) form.findViewById(R.id.ending_call_bymismatch_phone_activity_mobilephone_number)).getText().toString());
        ((EditText) form.findViewById(R.id.ending_call_bymismatch_phone_activity_company_name)).setText("新星科技");
        ((EditText) form.findViewById(R.id.ending_call_bymismatch_phone_activity_contact_name)).setText("赵先生");
        ((EditText) form.findViewById(R.id.ending_call_bymismatch_phone_activity_phone_content)).setText("咨询产品报价");
        form.findViewById(R.id.ending_call_bymismatchphone_activity_btn_submit).performClick();
        waitFor(form::isFinishing);

        Map<String, Object> call = query("SELECT a.content, c.contactName, c.mobilePhone, n.accountName FROM Activity a JOIN Contact c"
                + " ON c.contactId = a.contactId JOIN Account n ON n.accountId = c.accountId WHERE a.phoneNumber = ?", "13987654321").get(0);
        assertEquals("咨询产品报价", call.get("content"));
        assertEquals("赵先生", call.get("contactName"));
        assertEquals("13987654321", call.get("mobilePhone"));
        assertEquals("新星科技", call.get("accountName"));
    }

    @Test
    public void theCallSettingsChooseWhatACallDoes() throws Exception {
        WiseCloudCRMCallReceiver receiver = new WiseCloudCRMCallReceiver();
        settings(true, false, true, false);
        receiver.onIncomingCallStarted(app, "13911112222", new Date());
        receiver.onOutgoingCallStarted(app, "13900000001", new Date());
        waitFor(() -> window() != null);
        assertEquals("张伟（13900000001）\n北京华创科技有限公司", window());

        Date start = new Date(System.currentTimeMillis() - 65000);
        receiver.onIncomingCallEnded(app, "13911112222", start, new Date());
        receiver.onOutgoingCallEnded(app, "13900000001", start, new Date());
        waitFor(() -> logged("13900000001"));
        pause();
        Map<String, Object> call = query("SELECT content, contactId, accountId FROM Activity WHERE phoneNumber = '13900000001'").get(0);
        assertEquals("与张伟通话65秒", call.get("content"));
        assertEquals("003-000000000000000000000000000000000001", call.get("contactId"));
        assertEquals("002-000000000000000000000000000000000001", call.get("accountId"));
        assertFalse(logged("13911112222"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(window());
        receiver.onOutgoingCallStarted(app, "13900000001", new Date());
        receiver.onOutgoingCallEnded(app, "13900000001", new Date(), new Date());
        pause();
        assertNull(window());

        receiver.onMissedCall(app, "13911112222", new Date());
        receiver.onMissedCall(app, "13900000001", new Date());
        Intent[] missed = new Intent[1];
        waitFor(() -> (missed[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(EndingCallNoAnswerActivity.class.getName(), missed[0].getComponent().getClassName());
        assertEquals("张伟", missed[0].getStringExtra("contactName"));
        assertEquals("北京华创科技有限公司", missed[0].getStringExtra("accountName"));
        pause();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
