package com.lordetor.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lordetor.android.R;

import java.util.List;
import java.util.Map;

/**
 * The gold rewards given for a follow-up: each giver's avatar and name, the gold and the reason.
 */
public class GoldRewardRecordAdapter extends BaseAdapter {

    private final Context context;
    private final List<Map<String, String>> rewards;
    private final Map<String, String> headImgs;

    public GoldRewardRecordAdapter(Context context, List<Map<String, String>> rewards, Map<String, String> headImgs) {
        this.context = context;
        this.rewards = rewards;
        this.headImgs = headImgs;
    }

    @Override
    public int getCount() {
        return rewards == null ? 0 : rewards.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return rewards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> reward = rewards.get(position);
        return EventShareAdapter.bindHistoryItem(context, convertView, parent,
                headImgs == null ? null : headImgs.get(reward.get("createdBy")), reward.get("createdByName"),
                context.getString(R.string.gold_reward_record_text, reward.get("goldValue"), reward.get("content")),
                reward.get("createdOn"));
    }
}
