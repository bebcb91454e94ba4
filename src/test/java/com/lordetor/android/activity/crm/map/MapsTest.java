package com.lordetor.android.activity.crm.map;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.standAt;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen the sign-in opened
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void anAddressIsShownWhereTheMapFindsIt() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("map_places", Context.MODE_PRIVATE).edit()
                .putString("北京市朝阳区建国路88号", "39.9087,116.4603").commit();
        Activity map = Robolectric.buildActivity(ShowAddressOnMapActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShowAddressOnMapActivity.class).putExtra("searchType", "AddressSearch").putExtra("address", "建国路88号")
                .putExtra("accountName", "上海东方贸易公司")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("上海东方贸易公司", text(map, R.id.marker_title));
        assertEquals("北京市朝阳区建国路88号", text(map, R.id.marker_text));
    }

    @Test
    public void nearbyAccountsByDistanceThenTheRouteAndNavigation() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        standAt("39.9840", "116.3070", "北京市海淀区中关村大街");
        Activity nearby = Robolectric.buildActivity(NewNearbyLocationActivity.class).setup().get();
        ListView accounts = (ListView) nearby.findViewById(R.id.new_nearby_location_activity_listview);
        waitFor(() -> accounts.getAdapter() != null);
        ListAdapter rows = accounts.getAdapter();
        assertEquals(3, rows.getCount());
        View first = rows.getView(0, null, accounts);
        assertEquals("北京华创科技有限公司", text(first, R.id.account_nearby_listview_accountname));
        assertEquals("44米", text(first, R.id.account_nearby_listview_distance));
        assertEquals("北京市海淀区中关村大街1号", text(first, R.id.account_nearby_listview_address));
        assertEquals("上海东方贸易公司", ((Map<?, ?>) rows.getItem(1)).get("accountName"));
        assertEquals("深圳蓝海电子", ((Map<?, ?>) rows.getItem(2)).get("accountName"));
        View second = rows.getView(1, null, accounts);
        second.performClick();

        Activity route = next(nearby);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("北京市朝阳区建国路88号", text(route, R.id.end_address));
        ListView steps = (ListView) route.findViewById(R.id.go_here_activity_route_plan_list_view);
        TextView summary = (TextView) ((ViewGroup) route.findViewById(R.id.go_here_viewpager)).getChildAt(0);
        assertTrue(summary.getText().toString(), summary.getText().toString().matches("0小时\\d+分  \\|  1\\d\\.\\d公里"));
        assertTrue(text(steps.getAdapter().getView(1, null, steps), R.id.driving_item_layout_content).startsWith("行驶1"));
        route.findViewById(R.id.bus_routeplan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, steps.getAdapter().getCount());
        assertEquals("起点上车", text(steps.getAdapter().getView(1, null, steps), R.id.by_bus_item_layout_start));

        route.findViewById(R.id.navigation_layout).performClick();
        Activity navigation = next(route);
        assertEquals("导航：我的位置 → 北京市朝阳区建国路88号$$39.9087,116.4603",
                ((TextView) ((ViewGroup) navigation.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        navigation.onBackPressed();
        assertTrue(navigation.isFinishing());
    }
}
