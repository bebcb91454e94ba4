package com.lordetor.android.activity.rongcloud;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's IM discussions; a tap opens the discussion's chat.
 */
public class RongGroupListActivity extends BaseActivity {

    private final List<Conversation> discussions = new ArrayList<Conversation>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rong_group_list_activity);
        findViewById(R.id.rong_group_list_return).setOnClickListener(this);
        final ListView listView = (ListView) findViewById(R.id.rong_group_list_listview);
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                discussions.addAll(conversations);
                List<String> titles = new ArrayList<String>();
                for (Conversation conversation : conversations) {
                    titles.add(conversation.getConversationTitle());
                }
                listView.setAdapter(new ArrayAdapter<String>(RongGroupListActivity.this, android.R.layout.simple_list_item_1, titles));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        }, Conversation.ConversationType.DISCUSSION);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation discussion = discussions.get(position);
                RongIM.getInstance().startConversation(RongGroupListActivity.this, Conversation.ConversationType.DISCUSSION,
                        discussion.getTargetId(), discussion.getConversationTitle());
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
