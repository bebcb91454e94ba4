package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lordetor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A gold reward for a follow-up, paid from the gold pool, refused beyond what it holds. */
@RunWith(RobolectricTestRunner.class)
public class GoldRewardActivityTest {

    @Test
    public void aRewardIsPaidFromThePoolWithinWhatItHolds() throws Exception {
        signInAsAdmin();
        String pool = "SELECT pool_left FROM gold_account WHERE user_id = ?";
        int before = (Integer) query(pool, "027-000000000000000000000000000000000001").get(0).get("pool_left");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoldRewardActivity.class)
                .putExtra("activityId", "004-000000000000000000000000000000000003").putExtra("goldPool", 50).putExtra("accountBalance", 100)
                .putExtra("poolIsAvailable", true).putExtra("userName", "管理员");
        Activity reward = Robolectric.buildActivity(GoldRewardActivity.class, intent).setup().get();
        EditText fromPool = (EditText) reward.findViewById(R.id.gold_reward_activity_gold_pool_edit_text);
        fromPool.setText("60");
        reward.findViewById(R.id.gold_reward_activity_gold_reward_tv).performClick();
        assertEquals("金币池余额不足", ShadowToast.getTextOfLatestToast());

        fromPool.setText("20");
        assertEquals("20 金币", ((TextView) reward.findViewById(R.id.gold_reward_activity_gold_num_show)).getText().toString());
        ((EditText) reward.findViewById(R.id.gold_reward_activity_content)).setText("演示准备充分");
        reward.findViewById(R.id.gold_reward_activity_gold_reward_tv).performClick();
        waitFor(reward::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());
        assertEquals(20, query("SELECT goldValue FROM GoldReward WHERE activityId = ?", "004-000000000000000000000000000000000003")
                .get(0).get("goldValue"));
        assertEquals(before - 20, query(pool, "027-000000000000000000000000000000000001").get(0).get("pool_left"));
    }
}
