package com.lordetor.android.activity.crm.signin;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.pickDate;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.model.crm.account.ContactBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignSearchTest {

    @Test
    public void abnormalSignsOfAColleagueAndTheirPlaceOnTheMap() throws Exception {
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen the sign-in opened
        }
        Activity search = SignInTest.fromAttendancePage(R.id.sign_fragment_search);
        TextView person = (TextView) search.findViewById(R.id.sign_search_activity_person_txt);
        waitFor(person::isEnabled);
        person.performClick();
        Activity picker = next(search);
        ListView users = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
        waitFor(() -> users.getAdapter() != null);
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if ("张三".equals(((ContactBean) users.getAdapter().getItem(i)).getDisplayName())) {
                users.performItemClick(null, i, i);
            }
        }
        shadowOf(search).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("张三", person.getText().toString());
        pickDate(search.findViewById(R.id.sign_search_activity_star_time), 2024, 4, 1);
        search.findViewById(R.id.sign_search_activity_unnormal_search_view).performClick();
        search.findViewById(R.id.sign_search_activity_search_btn).performClick();

        Activity results = next(search);
        ListView signs = (ListView) results.findViewById(R.id.sign_search_result_activity_listview);
        waitFor(() -> signs.getAdapter() != null);
        assertEquals(((Number) query("SELECT COUNT(*) AS \"n\" FROM Attendance WHERE owningUser = ? AND status <> 1",
                "027-000000000000000000000000000000000002").get(0).get("n")).intValue(), signs.getAdapter().getCount());
        View latest = signs.getAdapter().getView(0, null, signs);
        assertEquals("2024-05-07", ((TextView) latest.findViewById(R.id.SignResult$attendanceDate)).getText().toString());
        assertEquals("早退", ((TextView) latest.findViewById(R.id.SignResult$status)).getText().toString());
        latest.findViewById(R.id.SignResult$offPosition).performClick();

        Activity map = next(results);
        assertEquals("签退地点", ((TextView) map.findViewById(R.id.sign_position_map_activity_type)).getText().toString());
        assertEquals("北京市海淀区苏州街", ((TextView) map.findViewById(R.id.marker_text)).getText().toString());
    }
}
