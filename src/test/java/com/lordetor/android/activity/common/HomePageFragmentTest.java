package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.forgetOpened;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.account.SelectContactsToSendActivity;
import com.lordetor.android.activity.crm.map.NewNearbyLocationActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home page: the user's chosen module tiles, each opening its module, the shortcuts and the figures. */
@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {

    @Test
    public void eachTileOpensItsModuleAndTheShortcutsTheirScreens() throws Exception {
        signInAsAdmin();
        Map<String, String> tiles = new LinkedHashMap<String, String>();
        tiles.put("Account", "CRMActivity flag=client");
        tiles.put("Activity", "MainWorkActivity fragment=EventListInformation");
        tiles.put("Approval", "MainWorkActivity fragment=Approval");
        tiles.put("Feed", "MainWorkActivity fragment=FeedList");
        tiles.put("File", "FileActivity");
        tiles.put("AccountPool", "CRMActivity entityName=AccountPool");
        tiles.put("Attendance", "FragmentsStorageActivity flag=2");
        tiles.put("AddressBook", "FragmentsStorageActivity flag=3");
        tiles.put("Message", "MyMessageActivity");
        tiles.put("Analysis", "StatisticAnalysisActivity");
        tiles.put("e__Order", "CustomizeActivity entityName=e__Order");
        RuntimeEnvironment.getApplication().getSharedPreferences("ActivityhomePagerMenu", Context.MODE_PRIVATE).edit()
                .putString(WiseApplication.getCompanyId() + "homePagerMenu", String.join("$$$", tiles.keySet())).commit();
        MainGroupActivity main = Robolectric.buildActivity(MainGroupActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.sliding_main_gridview) != null);
        GridView grid = (GridView) main.findViewById(R.id.sliding_main_gridview);
        shadowOf(grid).populateItems();
        int i = 0;
        for (String opens : tiles.values()) {
            grid.getChildAt(i++).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            String[] expected = opens.split(" ");
            assertEquals(opens, expected[0], intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            if (expected.length > 1) {
                String[] extra = expected[1].split("=");
                assertEquals(opens, extra[1], intent.getStringExtra(extra[0]));
            }
        }
        assertEquals("个性化", ((TextView) grid.getChildAt(i).findViewById(R.id.sliding_main_gridview_font)).getText().toString());

        waitFor(() -> !((TextView) main.findViewById(R.id.homepage_fragment_new_account_count)).getText().toString().isEmpty());
        Object thisWeek = query("SELECT COUNT(*) AS \"n\" FROM Account WHERE organizationId = ? AND YEARWEEK(createdOn) = YEARWEEK(NOW())",
                "001-000000000000000000000000000000000001").get(0).get("n");
        assertEquals(thisWeek.toString(), ((TextView) main.findViewById(R.id.homepage_fragment_new_account_count)).getText().toString());

        main.findViewById(R.id.homepage_fragment_nearby_contact_btn).performClick();
        assertEquals(NewNearbyLocationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        forgetOpened();
        main.findViewById(R.id.homepage_fragment_new_contact_btn).performClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(menu).populateItems();
        shadowOf(menu).performItemClick(2);
        assertEquals(SelectContactsToSendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
