package com.lordetor.android.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordetor.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * A record's audit history (mobileAudit/getAuditHistories), one row a step taken: who, what, the
 * remark and where the flow went next. The signed-in user's approval that the next step has not
 * acted on yet offers "收回"; while a refusal is being written, approvals offer to send the flow
 * back to them, the chosen one marked.
 */
public class AuditFlowHistoryAdapter extends BaseAdapter {

    /** The row whose "退回" is chosen, -1 when none. */
    public static int isSelectedBackwardIndex = -1;

    /** Hears each row as it is shown, with its history item. */
    public interface OnGetViewListener {
        void onGetView(int position, View view, ViewGroup parent, JSONObject item);
    }

    private final Context context;
    private final JSONObject response;
    private final List<JSONObject> histories;
    private boolean refusedState;
    private OnGetViewListener onGetViewListener;

    public AuditFlowHistoryAdapter(Context context, JSONObject response, List<JSONObject> histories) {
        this.context = context;
        this.response = response;
        this.histories = histories;
        isSelectedBackwardIndex = -1;
    }

    public void setOnGetViewListener(OnGetViewListener listener) {
        onGetViewListener = listener;
    }

    public void setIsRefusedState(boolean refusedState) {
        this.refusedState = refusedState;
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.audit_flow_history_item_view, parent, false);
        JSONObject item = histories.get(position);
        JSONObject auditer = item.optJSONObject("auditer");
        StringBuilder next = new StringBuilder();
        JSONArray nextAuditers = item.optJSONArray("nextAuditers");
        for (int i = 0; nextAuditers != null && i < nextAuditers.length(); i++) {
            next.append(i == 0 ? "" : ",").append(nextAuditers.optJSONObject(i).optString("userName"));
        }
        ((TextView) view.findViewById(R.id.audit_flow_history_item_view_auditer)).setText(
                (auditer == null ? "" : auditer.optString("userName")) + "  " + item.optString("auditStateLabel"));
        ((TextView) view.findViewById(R.id.audit_flow_history_item_view_time)).setText(item.optString("auditedOn"));
        ((TextView) view.findViewById(R.id.audit_flow_history_item_view_remark)).setText(item.optString("remark"));
        ((TextView) view.findViewById(R.id.audit_flow_history_item_view_next)).setText(item.isNull("nextStepName") ? ""
                : context.getString(R.string.audit_flow_history_next_step, item.optString("nextStepName"), next));
        boolean approval = item.optInt("auditState") == 1;
        boolean mine = auditer != null && auditer.optString("userId").equals(response.optString("caller"));
        boolean recoverable = approval && mine && position == histories.size() - 1 && response.optInt("recordCurrState") == 0;
        view.findViewById(R.id.audit_flow_history_item_view_recorvery).setVisibility(recoverable ? View.VISIBLE : View.GONE);
        TextView backward = (TextView) view.findViewById(R.id.audit_flow_history_item_view_backward);
        backward.setVisibility(refusedState && approval ? View.VISIBLE : View.GONE);
        backward.setText(position == isSelectedBackwardIndex ? R.string.audit_flow_backward_chosen : R.string.audit_flow_backward);
        if (onGetViewListener != null) {
            onGetViewListener.onGetView(position, view, parent, item);
        }
        return view;
    }
}
