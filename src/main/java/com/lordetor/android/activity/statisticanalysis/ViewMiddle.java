package com.lordetor.android.activity.statisticanalysis;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The pop-up of the statistics tab: the catalogs on the left, the analyses of the catalog chosen
 * on the right. Choosing a catalog asks for its analyses; choosing an analysis shows it.
 */
public class ViewMiddle extends LinearLayout implements PopupContent {

    /** Told of the analysis chosen: its name and its place in the list. */
    public interface OnPlateSelectListener {
        void onPlateSelect(String showText, int position);
    }

    /** Told of the catalog chosen, by its place in the list. */
    public interface OnAreaSelectListener {
        void onAreaSelect(int position);
    }

    private final List<String> groups = new ArrayList<String>();
    private final List<String> children = new ArrayList<String>();
    private final ArrayAdapter<String> groupAdapter;
    private final ArrayAdapter<String> childAdapter;
    private final ListView groupList;
    private final ListView childList;
    private String showText = "统计分析";
    private OnPlateSelectListener plateSelectListener;
    private OnAreaSelectListener areaSelectListener;

    public ViewMiddle(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        groupList = new ListView(context);
        childList = new ListView(context);
        groupAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_activated_1, groups);
        childAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_activated_1, children);
        groupList.setAdapter(groupAdapter);
        childList.setAdapter(childAdapter);
        groupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        childList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        addView(groupList, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(childList, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                children.clear();
                childAdapter.notifyDataSetChanged();
                if (areaSelectListener != null) {
                    areaSelectListener.onAreaSelect(position);
                }
            }
        });
        childList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showText = children.get(position);
                if (plateSelectListener != null) {
                    plateSelectListener.onPlateSelect(showText, position);
                }
            }
        });
    }

    public String getShowText() {
        return showText;
    }

    /** The catalogs, each a map with its "name". */
    public void setGroupsData(ArrayList<HashMap<String, String>> catalogs) {
        groups.clear();
        for (HashMap<String, String> catalog : catalogs) {
            groups.add(catalog.get("name"));
        }
        groupAdapter.notifyDataSetChanged();
    }

    /** The names of the analyses of the catalog at groupPosition. */
    public void setChildData(int groupPosition, LinkedList<String> names) {
        groupList.setItemChecked(groupPosition, true);
        children.clear();
        children.addAll(names);
        childAdapter.notifyDataSetChanged();
    }

    /** Marks the catalog and the analysis named as chosen. */
    public void setDefaultSelection(String groupName, String childName) {
        groupList.setItemChecked(groups.indexOf(groupName), true);
        childList.setItemChecked(children.indexOf(childName), true);
        showText = childName;
    }

    public void setOnPlateSelectListener(OnPlateSelectListener listener) {
        plateSelectListener = listener;
    }

    public void setOnEaraSelectListener(OnAreaSelectListener listener) {
        areaSelectListener = listener;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }
}
