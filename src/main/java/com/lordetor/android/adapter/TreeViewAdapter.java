package com.lordetor.android.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordetor.android.utils.DensityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An organisation chart as a list: each root followed by the accounts below it, in the order
 * their node numbers were given (top down), each indented by its level; the account the chart was
 * opened for stands out.
 */
public class TreeViewAdapter extends BaseAdapter {

    private final List<TreeNode> nodes = new ArrayList<TreeNode>();
    private final LayoutInflater inflater;
    private final String currentId;

    public TreeViewAdapter(ArrayList<TreeNode> roots, ArrayList<TreeNode> all, LayoutInflater inflater, String currentId) {
        nodes.addAll(roots);
        nodes.addAll(all);
        Collections.sort(nodes, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode a, TreeNode b) {
                return a.nodeId - b.nodeId;
            }
        });
        this.inflater = inflater;
        this.currentId = currentId;
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNode node = nodes.get(position);
        TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        int step = DensityUtils.dipToPx(view.getContext(), 24);
        view.setPadding(step / 2 + node.level * step, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.setText((node.hasChildren ? "▾ " : "• ") + node.getName());
        boolean current = node.getId().equals(currentId);
        view.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextColor(current ? 0xFF1E88E5 : 0xFF424242);
        return view;
    }
}
