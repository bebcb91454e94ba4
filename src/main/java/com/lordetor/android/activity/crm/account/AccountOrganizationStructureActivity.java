/*
 * Fetches an account's organization tree with one post and flattens it into TreeNode objects for a
 * TreeViewAdapter. The top node goes into rootNodes and all descendants into allNodes. Each node
 * gets an integer id from nodeIdCounter, and its parent's id links the two lists. adapterHandler
 * attaches the adapter after parsing, and tapping a row opens that account's home page.
 */
package com.lordetor.android.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.adapter.TreeNode;
import com.lordetor.android.adapter.TreeViewAdapter;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户详情组织架构页面
 *
 */
public class AccountOrganizationStructureActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView treeListView;
    private TreeViewAdapter treeAdapter;
    private LayoutInflater inflater;
    private String accountId;

    private ArrayList<TreeNode> rootNodes = new ArrayList<>();
    private ArrayList<TreeNode> allNodes = new ArrayList<>();
    /**
     * Numbers nodes in pre-order. It is shared across the recursive parseChildren calls and never
     * reset.
     */
    private int nodeIdCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_organization_structure_activity);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        treeListView = (ListView) findViewById(R.id.account_organization_structure_activity_listview);
        accountId = getIntent().getStringExtra("accountId");

        loadOrganizationStructure();

        treeListView.setOnItemClickListener(this);
    }

    private void loadOrganizationStructure() {

        RequestParams params = new RequestParams();
        params.put("accountId", accountId);

        HttpUtils.post("mobileApp/getAccountMap", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("AsyncHttpClient", response);

                // Only an error reply shows a toast. A JSONException only prints its stack trace,
                // so the list stays without an adapter.
                if (JsonUtils.isError(response)) {
                    Toast.makeText(AccountOrganizationStructureActivity.this, getString(R.string.request_data_wrong),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    JSONObject parentObj = new JSONObject(response);
                    // Arguments are evaluated left to right, so the root takes id 0 before
                    // parseChildren advances the counter. The root is marked as having children
                    // only if its children array is non-empty.
                    rootNodes.add(new TreeNode(parentObj.getString("id"), parentObj.getString("name"), 0, nodeIdCounter, -1,
                            parseChildren(parentObj.getJSONArray("children"), nodeIdCounter, 1), true));
                    adapterHandler.sendEmptyMessage(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean parseChildren(JSONArray childrenArray, int parentId, int level) throws JSONException {
        // The counter advances once per call, before any child is numbered. Example: root 0,
        // children A and B; A takes 1 and its leaf child takes 2; B then takes 3. Ids never
        // repeat.
        nodeIdCounter++;
        int len = childrenArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject nodeObj = childrenArray.getJSONObject(i);
            // Every node below the root goes into allNodes and carries its parent's id and depth.
            // The recursive result tells whether this node has children.
            allNodes.add(new TreeNode(nodeObj.getString("id"), nodeObj.getString("name"), level, nodeIdCounter, parentId,
                    parseChildren(nodeObj.getJSONArray("children"), nodeIdCounter, level + 1), true));
        }
        if (len > 0) {
            return true;
        }
        return false;
    }

    public void back(View v){
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped node's id and name become the accountId and accountName extras of the account
        // home page.
        TreeNode treeNode = (TreeNode) treeAdapter.getItem(position);
        Intent toAccountHome = new Intent(this,AccountHomePageActivity.class);
        toAccountHome.putExtra("accountId",treeNode.getId());
        toAccountHome.putExtra("accountName",treeNode.getName());
        startActivity(toAccountHome);
    }

    private Handler adapterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Receives the empty message sent after parsing, builds the adapter from both node
            // lists and the current accountId, and sets it on the list.
            treeAdapter = new TreeViewAdapter(rootNodes, allNodes, inflater, accountId);
            treeListView.setAdapter(treeAdapter);
        }
    };
}
