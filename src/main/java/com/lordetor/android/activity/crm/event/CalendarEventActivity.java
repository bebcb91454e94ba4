package com.lordetor.android.activity.crm.event;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The calendar of the home grid: a month, and under it the user's follow-ups that begin on the day
 * picked (today at first).
 */
public class CalendarEventActivity extends BaseActivity implements CalendarView.OnDateChangeListener {

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_event_activity);
        findViewById(R.id.calendar_event_activity_back_img).setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.calendar_event_activity_lv)).setAdapter(adapter);
        CalendarView calendar = (CalendarView) findViewById(R.id.calendar_event_activity_calendar);
        calendar.setOnDateChangeListener(this);
        java.util.Calendar today = java.util.Calendar.getInstance();
        onSelectedDayChange(calendar, today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH),
                today.get(java.util.Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        String day = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
        RequestParams params = new RequestParams();
        params.put("entityName", "Activity");
        params.put("fieldNames", "content@@@beginTime");
        params.put("criteria", String.format("owningUser = '%s' and beginTime >= '%s 00:00:00' and beginTime <= '%s 23:59:59' order by beginTime",
                WiseApplication.getCompanyId(), day, day));
        params.put("firstResult", "0");
        params.put("maxResults", "100");
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(CalendarEventActivity.this, JsonUtils.getErrorMessage(content));
                    return;
                }
                List<String> rows = new ArrayList<String>();
                for (Map<String, String> row : JsonUtils.toDynamicListViewEntity(content).getData()) {
                    rows.add(row.get("beginTime").substring(11, 16) + "  " + row.get("content"));
                }
                adapter.clear();
                adapter.addAll(rows);
            }
        });
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
