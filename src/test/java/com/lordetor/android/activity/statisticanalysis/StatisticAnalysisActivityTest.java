package com.lordetor.android.activity.statisticanalysis;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.statisticanalysis.chart.BarChart01View;
import com.lordetor.android.activity.statisticanalysis.chart.PieChart01View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xclcharts.chart.BarChart;
import org.xclcharts.chart.PieChart;
import org.xclcharts.chart.PieData;
import org.xclcharts.view.ChartView;

@RunWith(RobolectricTestRunner.class)
public class StatisticAnalysisActivityTest {

    /** The chart the screen shows, once drawn. */
    private static ChartView chart(StatisticAnalysisActivity screen, Class<? extends ChartView> kind) throws InterruptedException {
        ViewGroup container = (ViewGroup) screen.findViewById(R.id.statistic_analysis_list_activity_lay_chart);
        View[] found = new View[1];
        waitFor(() -> container.getChildCount() > 0
                && kind.isInstance(found[0] = ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getChildAt(0)));
        found[0].draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        return (ChartView) found[0];
    }

    @Test
    public void chartsAreDrawnFromTheRecords() throws Exception {
        signInAsAdmin();
        StatisticAnalysisActivity screen = Robolectric.setupActivity(StatisticAnalysisActivity.class);
        PieChart pie = (PieChart) chart(screen, PieChart01View.class).getChart();
        assertEquals("客户分析 -- 联系人按客户分布", pie.getTitle());
        String organization = "001-000000000000000000000000000000000001";
        assertEquals(((Number) query("SELECT COUNT(*) AS \"n\" FROM (SELECT accountId FROM Contact WHERE organizationId = ?"
                + " GROUP BY accountId)", organization).get(0).get("n")).intValue(), pie.getDataSource().size());
        for (PieData slice : pie.getDataSource()) {
            Object contacts = query("SELECT COUNT(*) AS \"n\" FROM Contact c LEFT JOIN Account a ON a.accountId = c.accountId"
                    + " WHERE COALESCE(a.accountName, '未填写') = ? AND c.organizationId = ?", slice.getKey(), organization).get(0).get("n");
            assertEquals(((Number) contacts).doubleValue(), slice.getPercentage(), 0);
        }

        ((ViewGroup) screen.findViewById(R.id.statistic_analysis_list_activity_expandtab_view)).getChildAt(0).performClick();
        ViewGroup analyses = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        ListView catalogs = (ListView) analyses.getChildAt(0);
        catalogs.performItemClick(null, 2, 2);
        ListView names = (ListView) analyses.getChildAt(1);
        waitFor(() -> names.getCount() == 1);
        names.performItemClick(null, 0, 0);
        BarChart bars = (BarChart) chart(screen, BarChart01View.class).getChart();
        assertEquals("考勤分析 -- 考勤状态分布", bars.getTitle());
        assertTrue(bars.getCategories().contains("早退"));
        for (int i = 0; i < bars.getCategories().size(); i++) {
            Object signs = query("SELECT COUNT(*) AS \"n\" FROM Attendance a JOIN pick_list_entry p ON p.entity_name = 'Attendance'"
                    + " AND p.field_name = 'status' AND p.value = a.status WHERE p.label = ? AND a.organizationId = ?",
                    bars.getCategories().get(i), "001-000000000000000000000000000000000001").get(0).get("n");
            assertEquals(((Number) signs).doubleValue(), bars.getDataSource().get(0).getDataSet().get(i), 0);
        }
    }
}
