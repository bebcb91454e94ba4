package com.lordetor.android.adapter.crm;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordetor.android.model.crm.WorkFlowBean;
import com.lordetor.android.utils.DensityUtils;

import java.util.List;

/**
 * The steps of a record's work flow side by side: what each step creates or edits, a done step
 * marked and coloured apart from the steps still to do.
 */
public class WorkFlowHorizontalAdapyer extends BaseAdapter {

    private final Context context;
    private final List<WorkFlowBean> steps;

    public WorkFlowHorizontalAdapyer(Context context, List<WorkFlowBean> steps) {
        this.context = context;
        this.steps = steps;
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public WorkFlowBean getItem(int position) {
        return steps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkFlowBean step = steps.get(position);
        boolean done = step.getState() == 1;
        TextView view = new TextView(context);
        int padding = DensityUtils.dipToPx(context, 10);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setText((done ? "✓ " : "") + (position + 1) + ". " + (step.getActionType() == 0 ? "新建" : "编辑") + step.getEntityLabel());
        view.setBackgroundColor(done ? 0xFF4FC1E9 : 0xFFE0E0E0);
        view.setTextColor(done ? 0xFFFFFFFF : 0xFF424242);
        return view;
    }
}
