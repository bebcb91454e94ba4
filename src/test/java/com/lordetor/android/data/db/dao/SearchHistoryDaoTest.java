package com.lordetor.android.data.db.dao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The search screens' history, kept as the approval and follow-up searches keep it. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDaoTest {

    /** What a search screen does with a record opened from its results. */
    private static void open(SearchHistoryDao dao, String id, String type) {
        String logId = dao.findLogId(id);
        if (logId != null) {
            dao.deleteLog(logId);
        }
        if (dao.countHistory(type) >= 10) {
            dao.execSQL("delete from event_his_tb where _id = (select min(_id) from event_his_tb) and type='" + type + "'");
        }
        dao.insertHistory(id, "{\"approvalId\":\"" + id + "\"}", type);
    }

    @Test
    public void keepsTheTenLastOpenedNewestFirstEachOnce() {
        SearchHistoryDao dao = SearchHistoryDao.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 11; i++) {
            open(dao, "011-" + i, "approval");
        }
        open(dao, "011-5", "approval");
        List<String> history = dao.queryHistory("approval");
        assertEquals(10, history.size());
        assertEquals("{\"approvalId\":\"011-5\"}", history.get(0));
        assertEquals("{\"approvalId\":\"011-2\"}", history.get(9));
        assertEquals(0, dao.countHistory("event"));
    }
}
