package com.lordetor.android.model.crm.map;

import com.lordetor.android.activity.WiseApplication;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Decides whether the track service records the signed-in user's positions now: on one of the
 * tracking days (1 Monday .. 7 Sunday, comma-separated), between the start and end times of day
 * ("HH:mm"), and for one of the users tracked (their record ids, comma-separated; none given means
 * every user).
 */
public class EnvironmentChecker {

    public static boolean isTrack(String startTime, String endTime, String locationDays, String applyUsers) {
        Calendar now = Calendar.getInstance();
        String today = String.valueOf((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        List<String> users = Arrays.asList(applyUsers.replace(" ", "").split(","));
        return Arrays.asList(locationDays.replace(" ", "").split(",")).contains(today)
                && time.compareTo(startTime) >= 0 && time.compareTo(endTime) <= 0
                && (applyUsers.trim().isEmpty() || users.contains(WiseApplication.getCompanyId()));
    }
}
