/*
 * Shows a list of users fetched from the server so the user can open a private chat, create a
 * discussion chat, or add people to an existing discussion. The intent extras selectParam,
 * MembersIdList and DiscussionId pick the mode. onCreate starts two asynchronous loads:
 * loadConversations fills recentContacts, and loadContacts builds contacts and hands them to
 * showContacts. Picks are kept in two places that must stay in step: selectedContacts, and the
 * adapter's static isSelected map keyed by list position. updateSelection changes both together,
 * and the done button reads selectedContacts to decide what to create.
 */
package com.lordetor.android.activity.rongcloud;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.account.QuickAlphabeticBar;
import com.lordetor.android.activity.rongcloud.adapter.RongContactsSendAdapter;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.MaterialIcon;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.model.rongim.UserInfos;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.PinyinUtil;
import com.lordetor.android.utils.http.TextResponseHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RongContactsActivity extends BaseActivity {
	
	private ListView listView;
	private ImageView returnButton;
	private List<Map<String, String>> dataList;
	private List<ContactBean> contacts;
	private RongContactsSendAdapter contactAdapter;
	private QuickAlphabeticBar alphabeticBar;
	private TextView fastPositionText;
	/**
	 * Mode string from the intent; item clicks compare it with "SingleSelection" and
	 * "MultiSelection", and any other value makes a tap do nothing.
	 */
	private String selectParam;
	private TextView titleText;
	private ImageView doneButton;
	/**
	 * User ids, without the "027-" prefix, that are already in the discussion; only consulted when
	 * discussionId is non-null.
	 */
	private ArrayList<String> membersIdList;
	/**
	 * Non-null means the screen adds members to this discussion instead of creating a new chat.
	 */
	private String discussionId;
	private TextView emptyText;
	/**
	 * Assigned only inside the conversation-list success callback, and passed to the adapter when
	 * showContacts runs.
	 */
	private List<ContactBean> recentContacts;
	/**
	 * Contacts picked in multi-selection, in tap order; the done button sends exactly these.
	 */
	private List<ContactBean> selectedContacts = new ArrayList<ContactBean>();
	private boolean multiSelection = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rong_contacts_to_send_activity);
		
		loadConversations();
		listView = (ListView) findViewById(R.id.select_contacts_tosend_activity_listview);
		titleText = (TextView)findViewById(R.id.topbar_title);
		emptyText = (TextView)findViewById(R.id.emptyText);
		fastPositionText = (TextView)findViewById(R.id.select_contacts_tosend_activity_fast_position);
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.select_contacts_tosend_activity_fast_scroller);
		doneButton  = (ImageView)findViewById(R.id.btn_done);
		returnButton = (ImageView) findViewById(R.id.select_contacts_btn_return);
		emptyText = (TextView)findViewById(R.id.empty_text);
		emptyText.setVisibility(View.GONE);
		// membersIdList and discussionId are read below, after this request is issued, so
		// markSelected in the response handler depends on the response being handled after
		// onCreate returns.
		loadContacts();
		returnButton.setOnClickListener(this);
		selectParam = getIntent().getStringExtra("selectParam");
		membersIdList = getIntent().getStringArrayListExtra("MembersIdList");
		discussionId = getIntent().getStringExtra("DiscussionId");
		// Only the exact extra "MultiSelection" enables the done button; any other value,
		// including null, gives the single-pick contacts screen.
		multiSelection = "MultiSelection".equals(selectParam);
		doneButton.setImageDrawable(MaterialIcon.getDrawable(this, "ic_done", Color.parseColor("#ffffff"), 64));
		//判断当前启动方式：单选还是多选
		if(multiSelection){
			//多选
			titleText.setText("选择成员");
		}else{
			//单选
			titleText.setText("通讯录");
			doneButton.setVisibility(View.GONE);
		}
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				//判断当前是建群还是添加成员
				if(discussionId != null){
					//添加成员
					List<String> tempUserIds = new ArrayList<String>();
					// Every stored user id has the "027-" prefix stripped before it reaches
					// RongIM, so "027-abc" is sent as "abc"; the same stripping is used in every
					// method below.
					for(int j=0;j<selectedContacts.size();j++){
						tempUserIds.add(selectedContacts.get(j).getUserId().replace("027-",""));
					}
					// The activity closes only on success; on error it stays open with the
					// selection intact, so the user can retry.
					RongIM.getInstance().addMemberToDiscussion(discussionId, tempUserIds,new RongIMClient.OperationCallback() {
						
						@Override
						public void onSuccess() {
							ToastUtils.show(RongContactsActivity.this, "添加成员成功");
							RongContactsActivity.this.finish();
						}
						
						@Override
						public void onError(RongIMClient.ErrorCode errorCode) {
							ToastUtils.show(RongContactsActivity.this, "添加成员失败");
						}
					});
				}else{
					//建群
					if(selectedContacts.size()>1){
						// Two or more picks create a discussion, exactly one opens a private chat
						// with that person, and zero only shows a toast.
						createGroupChat();
					}else{
						if(selectedContacts.size()==1){
							RongIM.getInstance().startConversation(RongContactsActivity.this, Conversation.ConversationType.PRIVATE, 
									selectedContacts.get(0).getUserId().replace("027-",""), selectedContacts.get(0).getDisplayName());
							RongContactsActivity.this.finish();
						}else{
							Toast.makeText(RongContactsActivity.this, "请选择至少一个成员", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}
	/**
	 * 创建讨论组会话，并保存所选成员的信息。
	 */
	protected void createGroupChat() {
		// Builds the discussion title from the current user's name followed by each pick, joined
		// with "、"; for picks A and B the title is "Me、A、B".
		ArrayList<String> tempUserIds = new ArrayList<String>();
		StringBuffer tempSb = new StringBuffer();
		tempSb.append(WiseApplication.getUserName());
		for(int i=0;i<selectedContacts.size();i++){
			ContactBean currentContact = selectedContacts.get(i);
			tempUserIds.add(currentContact.getUserId().replace("027-",""));
			tempSb.append("、"+currentContact.getDisplayName());
			// Each pick is also written into RongCloudManager's user store: if findUser returns
			// nothing the user is added, otherwise the found record's id is copied over and the
			// record is updated, so repeated group creation never duplicates a user.
			if(RongCloudManager.getInstance()!=null){
				UserInfos userInfos = RongCloudManager.getInstance().findUser(currentContact.getUserId().replace("027-",""));
				UserInfos user = new UserInfos();
				user.setUsername(currentContact.getDisplayName());
				user.setUserid(currentContact.getUserId().replace("027-",""));
				user.setPortrait(FileDownloader.getFileUrl(currentContact.getHeadImg()));
				user.setStatus("0");
				if(userInfos == null){
					RongCloudManager.getInstance().addUser(user);
				}else{
					user.setId(userInfos.getId());
					RongCloudManager.getInstance().updateUser(user);
				}
			}
		}
		RongIM.getInstance().createDiscussionChat(this, tempUserIds, tempSb.toString());
		this.finish();
	}
	@Override
	public void onClick(View v) {
		// Only the return button is registered with this listener, so any click finishes the
		// activity and plays the exit transition.
		super.onClick(v);
		this.finish();
		ActivityTransitions.exit(this);
	}
	/**
	 * 加载所有联系人。
	 */
	private void loadContacts() {
		// The loading dialog is dismissed on both outcomes handled inside onSuccess.
		DialogUtils.createLoadingDialog(this).show();
		RequestParams params = new RequestParams();
		// Requests at most 5000 non-disabled User rows from offset 0, ordered by userName, with
		// the fields userName, userId and myAvatar.
		params.put("firstResult", "0");
		params.put("maxResults", "5000");
		params.put("entityName", "User");
		params.put("fieldNames", "userName@@@userId@@@myAvatar");
		params.put("criteria", " (1=1) AND isDisabled<>1 order by userName ");
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);
				if(JsonUtils.isError(response)){
					Toast.makeText(RongContactsActivity.this, "请求数据发生错误", Toast.LENGTH_SHORT).show();
					DialogUtils.dismissLoadingDialog();
				}else{
					DynamicListViewJsonEntity dynamicListViewJsonEntity = JsonUtils.toDynamicListViewEntity(response);
					dataList = dynamicListViewJsonEntity.getData();
					contacts = new ArrayList<ContactBean>();
					Long photoId = 0L;
					for(Map<String, String> result: dataList){
						// The row whose userId equals WiseApplication.getCompanyId() is left out
						// of the list.
						if(!result.get("userId").equals(WiseApplication.getCompanyId())){
							ContactBean contact = new ContactBean();
							contact.setHeadImg(result.get("myAvatar"));
							contact.setDisplayName(result.get("userName"));
							contact.setPhoneNum(result.get("mobilePhone"));
							contact.setUserId(result.get("userId"));
							contact.setPhotoId(photoId);
							// The sort key is the upper-cased pinyin of the name, which the
							// adapter and the alphabet bar group and scroll by.
							contact.setSortKey(PinyinUtil.toPinyin(result.get("userName")).toUpperCase());
							contacts.add(contact);
						}
					}
					if (contacts.size() > 0) {
						LogUtils.log("list", "" + contacts.toString());
						showContacts(contacts);
					}else{
						// With no contacts, the adapter is never built and the list only shows
						// emptyText.
						listView.setEmptyView(emptyText);
					}
					DialogUtils.dismissLoadingDialog();
				}
			}
		});
	}
	/**
	 * selected is the item's state before the tap, so it is flipped in both the static map and
	 * selectedContacts; people already in the discussion being extended are ignored, so they can
	 * never be unpicked or picked twice.
	 */
	private void updateSelection(boolean selected, ContactBean contactBean,int position){
		//如果是添加成员
		if(discussionId!=null && membersIdList.contains(contactBean.getUserId().replace("027-", ""))){
			//当前成员已经存在讨论组里。什么也不做
		}else{
			//判断当前点击项是否已经被选中
			if(selected){
				//取消选中项
				RongContactsSendAdapter.isSelected.put(position, false);
				selectedContacts.remove(contactBean);
			}else{
				//选中当前项
				RongContactsSendAdapter.isSelected.put(position, true);
				selectedContacts.add(contactBean);
			}
		}
	}
	/**
	 * 显示所有联系人。
	 */
	private void showContacts(List<ContactBean> contacts) {
		// Must run before the adapter is built so that existing discussion members already carry
		// selected = 1 when the rows are first drawn.
		markSelected();
		contactAdapter = new RongContactsSendAdapter(this, contacts,alphabeticBar, multiSelection, membersIdList, recentContacts);
		listView.setAdapter(contactAdapter);
		alphabeticBar.init(this);
		alphabeticBar.setListView(listView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactBean contactBean = (ContactBean) contactAdapter.getItem(position);
				// In either mode, a tap on an item whose sort key is "★" opens
				// RongGroupListActivity instead of choosing a person.
				if("SingleSelection".equals(selectParam)){
					if(! "★".equals(contactBean.getSortKey())){
						startPrivateChat(contactBean);
					}else{
						Intent intent = new Intent(RongContactsActivity.this,RongGroupListActivity.class);
						startActivity(intent);
					}
				}else if("MultiSelection".equals(selectParam)){
					if(! "★".equals(contactBean.getSortKey())){
						// The current state comes from the adapter's static map by position, and
						// notifyDataSetChanged then redraws the check marks after the toggle.
						boolean selected = RongContactsSendAdapter.isSelected.get(position);
						updateSelection(selected, contactBean, position);
						contactAdapter.notifyDataSetChanged();
					}else{
						Intent intent = new Intent(RongContactsActivity.this,RongGroupListActivity.class);
						startActivity(intent);
					}
				}
			}
		});
	}
	/**
	 * Only in add-member mode: each contact whose stripped id is in membersIdList is flagged as
	 * selected.
	 */
	private void markSelected(){
		for (ContactBean contact : contacts) {
			//如果是添加成员
			if(discussionId!=null && membersIdList.contains(contact.getUserId().replace("027-", ""))){
				//把选中状态设置为已选
				contact.setSelected(1);
			}
		}
	}
	/**
	 * 跳转到私聊页面。
	 * @param contact
	 */
	protected void startPrivateChat(ContactBean contact) {
		// Finishing here keeps this picker out of the back stack behind the chat.
		RongIM.getInstance().startConversation(this, Conversation.ConversationType.PRIVATE, contact.getUserId().replace("027-",""), contact.getDisplayName());
		this.finish();
	}
	/**
	 * 加载最近联系人
	 */
	private void loadConversations() {
		// Only private conversations are requested; onError does nothing, so recentContacts keeps
		// whatever it held before.
		RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback(){

			@Override
			public void onError(RongIMClient.ErrorCode e) {
				
			}

			@Override
			public void onSuccess(Object oConversations) {
				List<Conversation> conversations = (List<Conversation>) oConversations;
				populateRecentContacts(conversations);
			}
			
			// Conversations whose target id is unknown to RongCloudManager are skipped; known ones
			// get the "027-" prefix added back so the usual stripping gives the original target
			// id. All of them share the sort key "最近联系人" (recent contacts).
			public void populateRecentContacts(List<Conversation> conversations){
				recentContacts = new ArrayList<ContactBean>();
				if(conversations != null && conversations.size()>0){
					for (int i=0; i<conversations.size(); i++) {
						Conversation con = conversations.get(i);
						String userId = con.getTargetId();
						UserInfos userInfos = RongCloudManager.getInstance().findUser(userId);
						if(userInfos!=null){
							ContactBean recentContact = new ContactBean();
							recentContact.setHeadImg(userInfos.getPortrait());
							recentContact.setDisplayName(userInfos.getUsername());
							recentContact.setPhoneNum("");
							recentContact.setUserId("027-"+userId);
							recentContact.setSortKey("最近联系人");
							recentContacts.add(recentContact);
						}
					}
				}
			}
		}, Conversation.ConversationType.PRIVATE);
	}
}
