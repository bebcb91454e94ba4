package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lordetor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExchangeMsgActivityTest {

    private static ExchangeMsgActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExchangeMsgActivity.class)
                .putExtra("exchangeId", "225-000000000000000000000000000000000001");
        return Robolectric.buildActivity(ExchangeMsgActivity.class, intent).setup().get();
    }

    private static String text(ExchangeMsgActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPendingRequestIsShownThenPassedWithARemark() throws Exception {
        signInAsAdmin();
        ExchangeMsgActivity request = open();
        waitFor(() -> request.findViewById(R.id.exchange_msg_activity_footer_layout).getVisibility() == View.VISIBLE);
        assertEquals("定制保温杯 2 × 5 = 10 张三", text(request, R.id.exchange_msg_activity_goods_name_tv) + " "
                + text(request, R.id.exchange_msg_activity_goods_num_value) + " × " + text(request, R.id.exchange_msg_activity_goods_price_value)
                + " = " + text(request, R.id.exchange_msg_activity_goods_sum_value) + " " + text(request, R.id.exchange_msg_activity_goods_apply_for_value));

        ((TextView) request.findViewById(R.id.exchange_msg_activity_goods_remark_value)).setText("下周发放");
        request.findViewById(R.id.exchange_msg_activity_pass_btn).performClick();
        waitFor(() -> "已同意兑换".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已同意", text(request, R.id.exchange_msg_activity_goods_result_value));

        ExchangeMsgActivity decided = open();
        waitFor(() -> decided.findViewById(R.id.exchange_msg_activity_goods_read_remark_value).getVisibility() == View.VISIBLE);
        assertEquals("下周发放 已同意", text(decided, R.id.exchange_msg_activity_goods_read_remark_value) + " "
                + text(decided, R.id.exchange_msg_activity_goods_result_value));
        assertEquals(View.GONE, decided.findViewById(R.id.exchange_msg_activity_footer_layout).getVisibility());
    }
}
