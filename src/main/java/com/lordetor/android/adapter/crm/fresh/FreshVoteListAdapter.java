package com.lordetor.android.adapter.crm.fresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.model.crm.fresh.FreshVoteOptionEntity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A vote's options with how many chose each. Until the user has voted, a tap chooses an option
 * (one for a single-choice vote, up to the limit for a multiple one) and the vote button, tagged
 * with the post's id, sends the choice; the listener then hears of it.
 */
public class FreshVoteListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

    /** Told when the user's vote has been counted. */
    public interface VoteChangeListener {
        void onVoteChanged(String voteId);
    }

    private final Context context;
    private final List<FreshVoteOptionEntity> options;
    private final boolean single;
    private final int maxVote;
    private final boolean hasVoted;
    private final VoteChangeListener listener;
    private final List<String> chosen = new ArrayList<String>();

    public FreshVoteListAdapter(Context context, List<FreshVoteOptionEntity> options, String voteType, int maxVote,
                                boolean hasVoted, VoteChangeListener listener) {
        this.context = context;
        this.options = options;
        this.single = !"1".equals(voteType);
        this.maxVote = maxVote;
        this.hasVoted = hasVoted;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.fresh_vote_option_item, parent, false);
        FreshVoteOptionEntity option = options.get(position);
        ((TextView) view.findViewById(R.id.fresh_vote_option_item_check)).setText(chosen.contains(option.getId()) ? "\ue834" : "\ue835");
        ((TextView) view.findViewById(R.id.fresh_vote_option_item_content)).setText(option.getContent());
        ((TextView) view.findViewById(R.id.fresh_vote_option_item_count)).setText(context.getString(R.string.fresh_vote_count, option.getVoteCount()));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String optionId = options.get(position).getId();
        if (hasVoted) {
            return;
        } else if (chosen.contains(optionId)) {
            chosen.remove(optionId);
        } else if (single) {
            chosen.clear();
            chosen.add(optionId);
        } else if (chosen.size() < maxVote) {
            chosen.add(optionId);
        } else {
            ToastUtils.show(context, context.getString(R.string.fresh_vote_multiselect, maxVote));
        }
        notifyDataSetChanged();
    }

    /** The vote button: sends the options chosen for the post its tag names. */
    @Override
    public void onClick(final View voteButton) {
        if (chosen.isEmpty()) {
            ToastUtils.show(context, R.string.fresh_vote_choose_option);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("activityId", (String) voteButton.getTag());
        params.put("voteIds", JsonUtils.toJson(chosen));
        HttpUtils.post("mobileFresh/vote", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(context, JsonUtils.getErrorMessage(content));
                } else {
                    ToastUtils.show(context, JsonUtils.getValue(content, "success"));
                    listener.onVoteChanged((String) voteButton.getTag());
                }
            }
        });
    }
}
