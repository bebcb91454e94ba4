package com.lordetor.android.activity.addressbook;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list tab of the share picker (EventShareActivity): the records of one entity that match the
 * host's criteria (argument "criteria"), by name, those in "alreadySelected" checked. Checking or
 * unchecking a record tells the host.
 */
abstract class SelectShareTargetFragment<T> extends Fragment implements AdapterView.OnItemClickListener {

    protected EventShareActivity shareActivity;
    private final String entityName;
    private final String idField;
    private final Class<T> type;
    private final List<T> beans = new ArrayList<T>();
    private ListView listView;

    SelectShareTargetFragment(String entityName, String idField, Class<T> type) {
        this.entityName = entityName;
        this.idField = idField;
        this.type = type;
    }

    /** Tells the host that the record was checked or unchecked. */
    abstract void onChecked(T bean, boolean checked);

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof EventShareActivity) {
            shareActivity = (EventShareActivity) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
        final ArrayList<String> alreadySelected = getArguments().getStringArrayList("alreadySelected");
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("fieldNames", idField + "@@@name");
        params.put("criteria", getArguments().getString("criteria"));
        params.put("firstResult", "0");
        params.put("maxResults", "80");
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (getActivity() == null) {
                    return;
                }
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(getActivity(), "请求数据发生错误");
                    return;
                }
                List<Map<String, String>> rows = JsonUtils.toDynamicListViewEntity(response).getData();
                List<String> names = new ArrayList<String>();
                for (Map<String, String> row : rows) {
                    beans.add(JsonUtils.fromJson(JsonUtils.toJson(row), TypeToken.get(type)));
                    names.add(row.get("name"));
                }
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
                for (int i = 0; i < rows.size(); i++) {
                    listView.setItemChecked(i, alreadySelected.contains(rows.get(i).get(idField)));
                }
            }
        });
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onChecked(beans.get(position), listView.isItemChecked(position));
    }
}
