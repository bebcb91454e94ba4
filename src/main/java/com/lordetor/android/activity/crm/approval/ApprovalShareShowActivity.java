/*
 * Lets the user pick the users or business units an approval is shared with, shown as removable
 * tags in a FlowLayout. Which mode applies comes from the shareType extra. ApprovalShare starts
 * empty and, on save, posts the selection to mobileApp/share. NewApprovalShare restores a
 * selection passed in and, on save, returns it to the caller. The two pickers share request code
 * 1018, and their results switch shareMode, clearing the other kind of selection. Tag views and
 * the parallel id and name lists are kept in the same order, so a tag's index removes the matching
 * entries.
 */
package com.lordetor.android.activity.crm.approval;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.addressbook.SelectAddressBookContactActivity;
import com.lordetor.android.activity.addressbook.SelectBusinessunitActivitiy;
import com.lordetor.android.model.crm.account.BusinessBean;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class ApprovalShareShowActivity extends BaseActivity {

	private TextView  companyText;
	private TextView  departmentText;
	private ImageView backImage;
	private Button saveButton;
	private GradientDrawable  customEmailBg;
	private GradientDrawable  customMsgBg;
	private FlowLayout container;
	
	/**
	 * Either "user" or "bizUnit" once a selection is made; it decides which pair of lists a tag
	 * deletion edits.
	 */
	private String shareMode;
	private String shareType;
	
	/**
	 * userIds with displayNames, and bizUnitIds with bizUnitNames, are parallel lists; index i in
	 * a pair matches the i-th tag in container.
	 */
	private ArrayList<String> userIds;
	private ArrayList<String> displayNames;
	private ArrayList<String> bizUnitIds;
	private ArrayList<String> bizUnitNames;
	
	private String approvalId;
	
	private String shareUrl = "mobileApp/share";
	private String entityName = "Approval";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_share_show_activity);
		initViews();
		bindListeners();
	}
	
	private void bindListeners() {
		// All four views are routed to this activity's onClick override below.
		backImage.setOnClickListener(this);
		companyText.setOnClickListener(this);
		departmentText.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}
	
	private void initViews() {

		saveButton  = (Button) this.findViewById(R.id.event_activity_save_btn);
		container = (FlowLayout) this.findViewById(R.id.event_share_show_activity_container_layout);
		backImage   = (ImageView) this.findViewById(R.id.event_share_show_back_img);
		companyText = (TextView) this.findViewById(R.id.event_share_show_company);
		departmentText   = (TextView) this.findViewById(R.id.event_share_show_department);
		customEmailBg	 = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_email_bg_shape);
		customMsgBg		 = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_msg_bg_shape);

		// Sets the user tab as the default before applyShareMode may switch to the business-unit
		// tab.
		highlightUserTab();
		readIntentExtras();
	}

	private void readIntentExtras() {
		userIds    = this.getIntent().getStringArrayListExtra("userIdsList");
		displayNames   = this.getIntent().getStringArrayListExtra("displayNameList");
		bizUnitIds = this.getIntent().getStringArrayListExtra("bizUnitIdsList");
		bizUnitNames   = this.getIntent().getStringArrayListExtra("bizUnitNameList");
		shareMode = this.getIntent().getStringExtra("shareParam");
		shareType = this.getIntent().getStringExtra("shareType");
		approvalId = this.getIntent().getStringExtra("approvalId");
		// shareType must be present, since calling equals on a null extra throws
		// NullPointerException; any other value leaves the lists exactly as read from the intent.
		if(shareType.equals("ApprovalShare")) {
			//分享
			resetLists();
		} else if(shareType.equals("NewApprovalShare")) {
			//新建
			applyShareMode();
		}
	}
	/**
	 * 初始化变量
	 * */
	private void resetLists() {
		userIds    = new ArrayList<String>();
		displayNames   = new ArrayList<String>();
		bizUnitNames   = new ArrayList<String>();
		bizUnitIds = new ArrayList<String>();
	}

	/**
	 * 发送请求
	 * */
	private void submitShare(){
		// Needs at least one user or business unit. The ids are sent as JSON arrays for
		// approvalId, and the response is only logged.
		if(userIds.size() == 0 && bizUnitIds.size() == 0){
			ToastUtils.show(this, R.string.share_to_circle_activity_share_not_null);
		}else{
			RequestParams params = new RequestParams();
			params.add("entityName", entityName);
			params.add("entityId", approvalId);
			params.add("sharedUserIds", this.userIds==null?"":JsonUtils.toJson(this.userIds));
			params.add("sharedBizUnitIds", this.bizUnitIds==null?"":JsonUtils.toJson(this.bizUnitIds));
			HttpUtils.post(shareUrl, params, new TextResponseHandler() {

				@Override
				public void onSuccess(String content) {
					if(JsonUtils.isError(content)) {
					}else {
						LogUtils.log("eventShareShow", content);
					}
				}
				
			});
		}
		
	}
	/**
	 * 按shareParam显示已选的用户(user)或部门
	 */
	private void applyShareMode() {
			
			// A null shareMode means nothing was chosen before, so all four lists start empty;
			// otherwise the other kind of selection is cleared and the kept names become tags.
			if(shareMode!=null) {
				if(shareMode.equals("user")){
					highlightUserTab();
					bizUnitIds = new ArrayList<String>();
					bizUnitNames = new ArrayList<String>();
					if(displayNames!=null)
					for (String displayName : displayNames) {
						addTag(container, displayName);
					}
					
				} else {
					highlightBizUnitTab();
					userIds    = new ArrayList<String>();
					displayNames   = new ArrayList<String>();
					if(bizUnitNames!=null)
					for (String bizUnitName : bizUnitNames) {
						addTag(container, bizUnitName);
					}
				}
			} else {
				resetLists();
			}
			
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.event_activity_save_btn:
			// ApprovalShare saves straight to the server, while any other type returns the
			// selection to the caller.
			if(shareType.equals("ApprovalShare")) {
				submitShare();
			}
			else {
				Intent data = new Intent(); 
				data.putStringArrayListExtra("userIdsList", userIds);
				data.putStringArrayListExtra("displayNameList", displayNames);
				data.putStringArrayListExtra("bizUnitIdsList", bizUnitIds);
				data.putStringArrayListExtra("bizUnitNameList", bizUnitNames);
				data.putExtra("shareParam", this.shareMode);
				// Result code 1100 hands the selection back under the same extra keys it was read
				// from.
				setResult(1100, data); 
			}
			// The lists are dropped right after the request is posted or the result is set, and
			// before finishing.
			userIds    = null;
			displayNames   = null;
			bizUnitNames   = null;
			bizUnitIds = null;
			finish();
			ActivityTransitions.exit(this);
			break;
		case R.id.event_share_show_back_img:
			finish();
			ActivityTransitions.exit(this);
			break;
		case R.id.event_share_show_company:
			highlightUserTab();
			Intent i1 = new Intent( this,SelectAddressBookContactActivity.class);
			i1.putExtra("selectfromActivity", "EventActivity");
			i1.putExtra("selectParam", "MultiSelect");
			// Both pickers use request code 1018; onActivityResult tells them apart by resultCode,
			// with RESULT_OK for contacts and 1009 for business units.
			startActivityForResult(i1, 1018);
			ActivityTransitions.enter(this);
			break;
		case R.id.event_share_show_department:
			highlightBizUnitTab();
			Intent i2 = new Intent(this,SelectBusinessunitActivitiy.class);
			i2.putExtra("selectBussinessActivity", "EventActivity");
			startActivityForResult(i2, 1018);
			ActivityTransitions.enter(this);
			break;
		default:
			break;
		}
	}
	
	private void addTag(FlowLayout layout, String text) {
		View view = this.getLayoutInflater().inflate(R.layout.select_tag_activity_tag_item, null);
		TextView content = (TextView) view.findViewById(R.id.tag_content);
		ImageView delete = (ImageView) view.findViewById(R.id.delete_tag_btn);
		content.setText(text);
		delete.setOnClickListener(new TagDeleteListener());
		// Inserting at childCount - 1 keeps the container's last child at the end and puts tags in
		// selection order.
		layout.addView(view, layout.getChildCount() - 1);
	}
	class TagDeleteListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// The delete icon sits two levels below the tag root, so its grandparent is the tag
			// view.
			View tag = (View) arg0.getParent().getParent();
			// The tag's position in container equals its list index because tags and list entries
			// are appended in the same order.
			int index = container.indexOfChild(tag);
			container.removeViewAt(index);
			if(shareMode.equals("user")) {
				if(userIds.size()>0) {
					userIds.remove(index);
					displayNames.remove(index);
				}
			} else {
				if(bizUnitIds.size()>0) {
					bizUnitIds.remove(index);
					bizUnitNames.remove(index);
				}
			}
			
		}
	}
	private void highlightUserTab() {
		customEmailBg.setColor(getResources().getColor(R.color.share_msg_type_bg));
		companyText.setTextColor(Color.WHITE);
		companyText.setBackgroundDrawable(customEmailBg);
		customMsgBg.setColor(Color.WHITE);
		departmentText.setTextColor(getResources().getColor(R.color.dark_gray));
		departmentText.setBackgroundDrawable(customMsgBg);
	}

	private void highlightBizUnitTab() {
		customMsgBg.setColor(getResources().getColor(R.color.share_msg_type_bg));
		departmentText.setTextColor(Color.WHITE);
		departmentText.setBackgroundDrawable(customMsgBg);

		customEmailBg.setColor(Color.WHITE);
		companyText.setTextColor(getResources().getColor(R.color.dark_gray));
		companyText.setBackgroundDrawable(customEmailBg);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1018 && resultCode==RESULT_OK){
			if(shareMode!=null && shareMode.equals("bizUnit")) {
				// Switching from business units to users removes every tag except the final child
				// and clears the business-unit lists.
				container.removeViews(0, container.getChildCount()-1);
				bizUnitIds = new ArrayList<String>();
				bizUnitNames = new ArrayList<String>();
			}
			shareMode = "user";
			String result = data.getStringExtra("list");
			List<ContactBean> list = 
					new Gson().fromJson(result, new TypeToken<List<ContactBean>>(){}.getType());
			for (ContactBean contact : list) {
				String userId = contact.getUserId();
				// Users already chosen are skipped, so selecting them again adds no duplicate tags
				// or ids.
				if (!userIds.contains(userId)) {
					userIds.add(userId);
					displayNames.add(contact.getDisplayName());
					addTag(container, contact.getDisplayName());
				}
			}
		}
		if(requestCode == 1018 && resultCode==1009){
			if(shareMode!=null && shareMode.equals("user")) {
				// Switching from users to business units removes every tag except the final child
				// and clears the user lists.
				container.removeViews(0, container.getChildCount()-1);
				userIds = new ArrayList<String>();
				displayNames = new ArrayList<String>();
			}
			shareMode = "bizUnit";
			String result = data.getStringExtra("list");
			List<BusinessBean>  list = new Gson().fromJson(result, new TypeToken<List<BusinessBean>>(){}.getType());
			for (BusinessBean bu : list) {
				String id = bu.getBusinessUnitId();
				// Business units already chosen are skipped, keeping ids, names and tags aligned.
				if (!bizUnitIds.contains(id)) {
					bizUnitIds.add(id);
					bizUnitNames.add(bu.getName());
					addTag(container, bu.getName());
				}
				
				
			}
		}
	}
}
