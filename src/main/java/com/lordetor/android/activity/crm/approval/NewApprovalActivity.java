/*
 * Collects a new approval request, checks it against the rules for its type and posts it to the
 * server as an Approval entity. It then records a first ApprovalHistory entry and creates one
 * ExpenseItem for each expense detail row. onCreate reads the launch extras, fills the contact,
 * approver and related-record rows, and calls switchApprovalType to reveal the inputs for the
 * type. It then wires every click handler; the approver, contact, tag and related-record pickers
 * report back through onActivityResult by request code. Saving runs the onSafeClick checks, then
 * submitApproval, createAndShare and createApprovalHistory in sequence, and the inherited canSave
 * flag blocks a second submit until a response or an early return resets it. Location fixes arrive
 * through the static setPosition, which writes to static views and strings that the position clear
 * button and onDestroy reset.
 */
package com.lordetor.android.activity.crm.approval;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.popup.menu.listener.ItemClickListener;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.NewManageQuickWordActivity;
import com.lordetor.android.activity.crm.WorkBaseActivity;
import com.lordetor.android.activity.crm.account.SelectContactOrAccountActivity;
import com.lordetor.android.activity.crm.account.SelectTagActivity;
import com.lordetor.android.activity.crm.event.RelateRecordSearchActivity;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.model.crm.account.RelateRecordEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.ApprovalLocationListener;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.LoginCredentials;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.widget.FlowLayout;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.WorkToolbar;
import com.lordetor.android.widget.quickaction.PhotoDragGridView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建审批activity
 */

public class NewApprovalActivity extends WorkBaseActivity {

	/**
	 * initViews gives the toolbar the description box and this activity as its listener, and
	 * switchApprovalType turns on its location action only for type 4.
	 */
	private WorkToolbar toolBar; // 底部工具条
	private EditText descriptionEdit; // 描述
	private ImageView backButton;
	/**
	 * Each picker row pairs a close icon with a no-value icon. Choosing a value shows the close
	 * icon and hides the no-value icon, and clearing does the reverse.
	 */
	private GoogleIconTextView customerNoValue, customerClose, tagsClose, relateRecordClose, positionClose, approverNoValue, relateRecordNoValue, approverClose,integrateIcon;
	private RelativeLayout approverLayout, customerLayout, relateRecordLayout, startLayout, endLayout, quickWordLayout, integrateLayout,amountLayout;
	private LinearLayout startEndLayout, approverContentLayout, tagsLayout, amountDetailLayout, amountDetailContentLayout;
	/**
	 * Static so that the static setPosition can reach it; it holds the view of whichever instance
	 * ran initViews last.
	 */
	private static LinearLayout positionLayout1;
	private TextView approverContent, approvalTypeText, startTime, endTime, customerContact, relateRecordContent, integrateLabel, integrateUnit,amountUnit;
	private static TextView  positionText1;
	private EditText integrateEdit, amountEdit;
	private Button saveButton; // 保存按钮
	/**
	 * Raw type from the launch intent, 1 when the extra is missing; systemType gets the same
	 * number only when it is one of the seven handled cases.
	 */
	private int approvalType;
	/**
	 * Null means no approver is chosen, which blocks saving. It is set from the intent or by the
	 * approver picker and is nulled by approverClose.
	 */
	private String approverId;
	/**
	 * After a successful save, pageTransParam decides the result: addApprovalParam gives 1106 and
	 * homePage gives 4010. A rongChannel of rongMessage fixes the approver to the one passed in
	 * the intent.
	 */
	private String approverName, pageTransParam, rongChannel;
	private LoginCredentials shareHelper;
	private TextView tagContent;
	private GoogleIconTextView amountDetailIcon;
	private FlowLayout amountDetailContainer;
	/**
	 * Static, so a fix stored by setPosition outlives the instance until onDestroy or the position
	 * clear button nulls it. setPosition fills these only while they are empty.
	 */
	private static String location, locationData;
	private ProgressBar  progressBar;
	private PhotoDragGridView photoGrid, attachGrid, voiceGrid;
	/**
	 * Registered on each new LocationClient that startLocation creates.
	 */
	ApprovalLocationListener locationListener = new ApprovalLocationListener("newApprovalActivity");
	private LocationClient locationClient;
	/**
	 * Type code 1 to 7. It is sent as systemTypeCode, used in the credentials key and returned to
	 * the caller. It stays 0 when approvalType is outside 1 to 7.
	 */
	private int systemType;
	/**
	 * The ids and texts sent with the approval. tags and relateId stay null until chosen, and the
	 * close buttons null them again; dateText holds the last date picked in either date field.
	 */
	private String contactId, accountId, tags, dateText, relateId, relateRecordText;
	/**
	 * Epoch milliseconds of the picked dates. beginMillis stays 0 until a start date is picked, so
	 * before that any end date passes the order check.
	 */
	private long beginMillis, endMillis;
	private View tagsSplit;
	/**
	 * Display texts of the latest quick-word popup, each cut to 16 characters. The list has the
	 * same indexes as the full texts kept by that popup's listener.
	 */
	private ArrayList<String> quickWords = null;
	/**
	 * Sum of the expense detail rows; updateTotalAmount recomputes it from zero each time.
	 */
	private int totalAmount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_approval_activity);

		shareKey = "NewApprovalShare";

		initViews();
		Intent it = getIntent();
		// A missing approvalType extra gives 1, the normal approval layout.
		approvalType = it.getIntExtra("approvalType", 1);
		pageTransParam = it.getStringExtra("pageTransParam");
		rongChannel = it.getStringExtra("rongChannel");
		approverId = it.getStringExtra("approverId");
		approverName = it.getStringExtra("approverName");

		contactId = it.getStringExtra("contactId");
		String contactName = it.getStringExtra("contactName");
		accountId = it.getStringExtra("accountId");
		String accountName = it.getStringExtra("accountName");
		// This local relateId shadows the field. The field is set only when the request in
		// loadRelateRecord succeeds.
		String relateId = it.getStringExtra("relateId");
		// The recordMenuShowFields extra becomes both the shown related-record text and the
		// relateRecordContent value saved with the approval.
		String relateRecord = it.getStringExtra("recordMenuShowFields");

		//设置contact及account的选择
		setContactDisplay(contactId, contactName, accountId, accountName);

		// For the rongMessage channel the approver comes fixed from the intent. The close icon is
		// hidden, and the approver row's click handler does nothing.
		if (rongChannel != null && rongChannel.equals("rongMessage")) {
			approverContentLayout.setVisibility(View.VISIBLE);
			approverContent.setText(approverName);
			approverClose.setVisibility(View.GONE);
			approverNoValue.setVisibility(View.GONE);
		}
		if (relateId != null && !"".equals(relateId)) {
			loadRelateRecord(relateId);
			this.relateRecordText = relateRecord;
			relateRecordClose.setVisibility(View.VISIBLE);
			relateRecordNoValue.setVisibility(View.GONE);
			relateRecordContent.setText(relateRecord);
		}
		// 切换申请类别
		switchApprovalType(approvalType);
		// Built after switchApprovalType so that the key reflects the resolved type; for a travel
		// request it is approval4.
		shareHelper = new LoginCredentials(this);
		shareHelper.setKey("approval"
				+ String.valueOf(systemType));

		// 返回按钮
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExitDialog();
			}
		});
		relateRecordLayout.setOnClickListener(new View.OnClickListener() {// 关联记录
					@Override
					public void onClick(View v) {
						showRelateRecordSearch();
					}
				});
		approverLayout.setOnClickListener(new View.OnClickListener() { // 审批人
					@Override
					public void onClick(View v) {

						// Empty branch: on the rongMessage channel the approver cannot be changed.
						if (rongChannel != null
								&& "rongMessage".equals(rongChannel)) {

						} else {
							Intent i = new Intent(NewApprovalActivity.this,SelectApproverActivity.class);
							i.putExtra("selectfromActivity", "ApprovalActivity");
							i.putExtra("selectParam", "ApprovalSelect");
							// The chosen approver comes back through onActivityResult with request
							// code 1018 and RESULT_OK.
							startActivityForResult(i, 1018);
						}
					}
				});

		approverClose.setOnClickListener(new View.OnClickListener() { // 审批人清除按钮
					@Override
					public void onClick(View v) {
						approverId = null;
						approverContent.setText("");
						v.setVisibility(View.GONE);
						approverNoValue.setVisibility(View.VISIBLE);
					}
				});
		customerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(NewApprovalActivity.this,
						SelectContactOrAccountActivity.class);
				// Opens the picker on pager index 1. The pick comes back as request 1001 with
				// RESULT_OK or 200, and handleContactResult handles both.
				i.putExtra("pagerIndex", 1);
				i.putExtra("selectfromActivity", "TestActivity");
				startActivityForResult(i, 1001);
				ActivityTransitions.enter(NewApprovalActivity.this);

			}
		});
		customerClose.setOnClickListener(new View.OnClickListener() { // 客户清除按钮

					@Override
					public void onClick(View v) {
						customerContact.setText("");
						v.setVisibility(View.GONE);
						customerNoValue.setVisibility(View.VISIBLE);
						accountId = null;
						contactId = null;
					}
				});

		tagsClose.setOnClickListener(new View.OnClickListener() { // tags清除按钮
					@Override
					public void onClick(View v) {
						// The row is made INVISIBLE, so it keeps its space; an empty tag result
						// from the picker sets it to GONE instead.
						tagsLayout.setVisibility(View.INVISIBLE);
						tagContent.setText("");
						tags = null;
						tagsSplit.setVisibility(View.GONE);
					}
				});
		relateRecordClose.setOnClickListener(new View.OnClickListener() { // 关联记录清除按钮
					@Override
					public void onClick(View v) {
						relateRecordContent.setText("");
						v.setVisibility(View.GONE);
						relateRecordNoValue.setVisibility(View.VISIBLE);
						relateRecordText = null;
						// Qualified with the activity so that it assigns the field and not a
						// local.
						NewApprovalActivity.this.relateId = null;
					}
				});
		positionClose.setOnClickListener(new View.OnClickListener() { // 位置清除按钮

					@Override
					public void onClick(View v) {
						// Nulling the static strings lets the next setPosition store a new fix,
						// because it fills them only while they are empty.
						positionLayout1.setVisibility(View.GONE);
						v.setVisibility(View.GONE);
						positionText1.setText(getString(R.string.insert_position));
						locationData = null;
						location = null;

					}
				});

		startLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerUtils.show(NewApprovalActivity.this, true,
						new DatePickerUtils.DateSelectListener() {

							@Override
							public void onDateSelected(String date) {
								dateText = date;
								// DateUtils.parse turns the picked text into milliseconds for the
								// order check done by the end picker.
								beginMillis = DateUtils.parse(date).getTime();
								startTime.setText(dateText);
							}
						});

			}
		});
		endLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerUtils.show(NewApprovalActivity.this, true,
						new DatePickerUtils.DateSelectListener() {

							@Override
							public void onDateSelected(String date) {
								dateText = date;
								endMillis = DateUtils.parse(date).getTime();
								// Only the end picker compares the two dates. For example, a start
								// on the 10th and an end on the 8th gives endMillis below
								// beginMillis, so the end field is left empty. The type checks at
								// save then reject that empty end for travel, leave and overtime.
								// Picking a new start afterwards does not re-check an end that is
								// already set.
								if (endMillis < beginMillis) {
									Toast.makeText(NewApprovalActivity.this, "结束日期不能小于开始日期!", Toast.LENGTH_SHORT).show();
									endTime.setText("");
								}else {
									endTime.setText(dateText);
								}
							}
						});
			}
		});

		// 金额明细显示与添加
		amountDetailIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The first tap opens the detail section and seeds one empty row. Later
						// taps check the last row and append a new one only if that row passes.
						if (amountDetailContentLayout.getVisibility() == View.GONE) {
							amountDetailContentLayout.setVisibility(View.VISIBLE);
							if (amountDetailContainer.getChildCount() == 0) {
								addAmountDetailItem(amountDetailContainer);
							}
						} else {
							// While the section is visible it holds at least one row, because
							// deleting the last row hides the section again.
							View view = amountDetailContainer
									.getChildAt(amountDetailContainer.getChildCount() - 1);
							checkAmountDetail(view, true);
						}

					}
				});
		quickWordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showQuickWords(view);
			}
		});

		saveButton.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View v) {
				// canSave is the inherited guard. It is set to false just before submitApproval
				// and back to true on each early return or server response.
				if (canSave) {
					// For expense requests each detail row must pass checkAmountDetail with flag
					// false, so this check never adds a row.
					if (approvalTypeText.getText().toString().equals(getString(R.string.expense_approval)) && amountDetailContainer.getChildCount() > 0) {
						for (int i = 0; i < amountDetailContainer.getChildCount(); i++) {
							View view = amountDetailContainer.getChildAt(i);
							if (!checkAmountDetail(view, false))return;
						}
					}
					// The checks run in order and stop at the first failure: description, emoji,
					// approver, then the fields that the type label requires.
					String describe = descriptionEdit.getText().toString().trim();
					// Recomputed before the amount checks, so when detail rows exist their sum
					// replaces whatever was typed in amountEdit.
					updateTotalAmount();
					if ("".equals(describe)) {
						Toast.makeText(NewApprovalActivity.this, "申请描述不能为空 ", Toast.LENGTH_SHORT).show();
						return;
					}
					if (StringUtils.containsEmoji(describe)) {
						ToastUtils.show(NewApprovalActivity.this, "暂不支持第三方emoji表情，请使用系统自带表情");
						return;
					}
					if (approverId == null) {
						Toast.makeText(NewApprovalActivity.this, "未选择审批人", Toast.LENGTH_SHORT).show();
						return;
					}
					// The type is found by comparing the label text set in switchApprovalType with
					// the same string resources, so labels and checks must stay in step. A travel
					// request needs the place, the amount and both dates.
					if (approvalTypeText.getText().toString().equals(getString(R.string.travel_approval))
							&& ("".equals(integrateEdit.getText().toString()) || "".equals(amountEdit.getText().toString()) || "".equals(startTime.getText().toString())|| "".equals(endTime.getText().toString()))) {
						Toast.makeText(NewApprovalActivity.this, "出差地点,预计金额，起止时间为必填内容", Toast.LENGTH_SHORT).show();
						return;
					}
					if (approvalTypeText.getText().toString().equals(getString(R.string.expense_approval)) && (amountEdit.getText().toString() == null || "".equals(amountEdit.getText().toString()))) {
						Toast.makeText(NewApprovalActivity.this, "预计金额为必填内容", Toast.LENGTH_SHORT).show();
						return;
					}
					// Leave and overtime need both dates; the hours in integrateEdit may stay
					// empty.
					if (approvalTypeText.getText().toString().equals(getString(R.string.leave_approval)) && (startTime.getText().toString() == null || "".equals(startTime.getText().toString()) || endTime.getText().toString() == null || "".equals(endTime.getText().toString()))) {
						Toast.makeText(NewApprovalActivity.this, "起止时间为必填内容", Toast.LENGTH_SHORT).show();
						return;
					}
					if (approvalTypeText.getText().toString().equals(getString(R.string.overtime_approval)) && (startTime.getText().toString() == null || "".equals(startTime.getText().toString()) || endTime.getText().toString() == null || "".equals(endTime.getText().toString()))) {
						Toast.makeText(NewApprovalActivity.this, "起止时间为必填内容", Toast.LENGTH_SHORT).show();
						return;
					}
					// Quote and offer requests keep their amount in integrateEdit, labelled as the
					// expected amount, not in amountEdit.
					if (approvalTypeText.getText().toString().equals(getString(R.string.quote_approval)) && (integrateEdit.getText().toString() == null || "".equals(integrateEdit.getText().toString()))) {
						Toast.makeText(NewApprovalActivity.this, "预计金额为必填内容", Toast.LENGTH_SHORT).show();
						return;
					}
					if (approvalTypeText.getText().toString().equals(getString(R.string.offer_approval)) && (integrateEdit.getText().toString() == null || "".equals(integrateEdit.getText().toString()))) {
						Toast.makeText(NewApprovalActivity.this, "预计金额为必填内容", Toast.LENGTH_SHORT).show();
						return;
					}

					// 去掉末尾的分隔符
					if (photoUrls.length() > 0) {
						removeTrailingSeparator(photoUrls);
					} else if (attachUrls.length() > 0) {
						removeTrailingSeparator(attachUrls);
					} else if (voiceUrls.length() > 0) {
						removeTrailingSeparator(voiceUrls);
					}
					// Cleared before the network chain starts, so a second tap gets the
					// please-wait toast instead of sending a duplicate request.
					NewApprovalActivity.this.canSave = false;
					submitApproval();
				}else{
					ToastUtils.show(NewApprovalActivity.this, R.string.please_just_wait);
				}
			}
		});
	}

	/**
	 * Checks one detail row in this order: name present, amount present, amount made of digits
	 * only. On the first failure it shows a toast and returns false. On success it refreshes the
	 * total and, when flag is true, appends a new blank row. Example: a filled name with amount
	 * 12a fails the digit rule, while amount 120 passes.
	 */
	private boolean checkAmountDetail(View view, boolean flag) {
		EditText amountNumber = (EditText) view.findViewById(R.id.approval_amount_detail_content_item_amount_count);
		EditText amountName = (EditText) view.findViewById(R.id.approval_amount_detail_content_item_amount_project);
		String number = amountNumber.getText().toString();
		if (TextUtils.isEmpty(amountName.getText().toString().trim())) {
			Toast.makeText(NewApprovalActivity.this, "项目名称不能为空", Toast.LENGTH_SHORT).show();
		} else if (number == null || "".equals(number)) {
			Toast.makeText(NewApprovalActivity.this, "请先填写金额", Toast.LENGTH_SHORT).show();
		} else {
			if (isDigits(number)) {
				updateTotalAmount();
				if (flag) addAmountDetailItem(amountDetailContainer);
				return true;
			} else {
				Toast.makeText(NewApprovalActivity.this, "金额只能包含数字", Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	/**
	 * Fetches the contact and account linked to a related record and shows them. The two try
	 * blocks are separate so that a record with a contact but no account keeps the contact. The
	 * finally shows whatever was parsed, and setContactDisplay leaves the row unchanged when both
	 * names are null.
	 */
	private void loadRelateRecord(final String relateId) {
		RequestParams params = new RequestParams();
		params.put("relateId", relateId);
		params.put("module", "Approval");
		HttpUtils.post("mobileApp/getRelateRecordContentById",
				params, new TextResponseHandler() {

					@Override
					public void onSuccess(String resultJson) {
						if (!JsonUtils.isError(resultJson)) {
							JSONObject resultObject = null;
							String contactName = null;
							try {
								resultObject = new JSONObject(resultJson);
								NewApprovalActivity.this.relateId =relateId;
								contactId = resultObject.getString("contactId");
								contactName = resultObject.getString("contactName");
							}catch (JSONException e) {
								e.printStackTrace();
								Log.e("NewApprovalActivity","无关联联系人");
							}
							String accountName = null;
							try {
								accountId = resultObject.getString("accountId");
								accountName = resultObject.getString("accountName");
							}catch (JSONException ex){
								ex.printStackTrace();
								Log.e("NewApprovalActivity","无关联客户");
							}finally {
								setContactDisplay(contactId, contactName, accountId, accountName);
							}
						} else {
							ToastUtils.show(NewApprovalActivity.this, "未获取到关联记录内容");
						}
					}
				});
	}

	/**
	 * Asks the server for the related records and opens the search screen only when the list is
	 * not empty. The raw JSON goes to that screen through the intent, and the pick comes back as
	 * request 4001 with result 4002.
	 */
	private void showRelateRecordSearch() {
		RequestParams params = new RequestParams();
		params.put("entityName", "Approval");

		HttpUtils.post("mobileApp/getRelateRecordList",
				params, new TextResponseHandler() {

					@Override
					public void onSuccess(String relateRecordListJson) {
						if (!JsonUtils.isError(relateRecordListJson)) {
							List<RelateRecordEntity> list = JsonUtils
									.fromJson(relateRecordListJson, new TypeToken<List<RelateRecordEntity>>() {});
							if (list.size() < 1) {
								Toast.makeText(NewApprovalActivity.this,getString(R.string.request_relate_record_null),Toast.LENGTH_SHORT).show();
								return;
							}
							Intent i = new Intent(NewApprovalActivity.this,
									RelateRecordSearchActivity.class);
							i.putExtra("relateRecordList", relateRecordListJson);
							startActivityForResult(i, 4001);
							ActivityTransitions.enter(NewApprovalActivity.this);
						} else {
							Toast.makeText(NewApprovalActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Matches ASCII digits only, so 12.5 and -3 fail. The pattern also matches an empty string,
	 * but callers test for empty text before calling it.
	 */
	public static boolean isDigits(String amount) {
		return Pattern.compile("[0-9]*").matcher(amount) .matches();
	}

	/**
	 * Sums each row's amount with Integer.parseInt and skips empty ones. Example: rows 120, empty
	 * and 80 give 200, which is written into amountEdit. With no rows amountEdit keeps its typed
	 * value, which is why the row delete handler writes 0 itself.
	 */
	private void updateTotalAmount(){
		this.totalAmount = 0;
		for (int i = 0; i < amountDetailContainer.getChildCount(); i++) {
			View view = amountDetailContainer.getChildAt(i);
			EditText amount = (EditText) view.findViewById(R.id.approval_amount_detail_content_item_amount_count);
			String number = amount.getText().toString();
			if (number != null && !"".equals(number)) {
				totalAmount = totalAmount + Integer.parseInt(number);
			}
			LogUtils.log("total", totalAmount+"");
		}
		if (amountDetailContainer.getChildCount() > 0) {
			amountEdit.setText(totalAmount + "");
		}
	}

	/**
	 * Removes the last three characters of the buffer in place.
	 */
	private void removeTrailingSeparator(StringBuffer mediasPath) {
		mediasPath.delete(mediasPath.length() - 3, mediasPath.length());
	}

	/**
	 * Creates a new client on every call and registers the shared listener. It starts the client
	 * with GPS on, bd09ll coordinates, full address data and a 500 ms scan span, then asks for a
	 * fix right away. onDestroy stops the client held in the field.
	 */
	public void startLocation() {
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//是否打开gps进行定位
		option.setCoorType("bd09ll");// 设置返回值的坐标类型.
		option.setAddrType("all");// 设置地址信息
		option.setScanSpan(500); // 设置定位间隔
		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();
	}

	/**
	 * Static entry point for location results; an instance must have run initViews, because it
	 * writes to the static views. The shown text follows every non-empty address, but location and
	 * locationData are filled only while empty, so the first fix is the one saved until they are
	 * nulled. Example: longitude 116.4 and latitude 39.9 give locationData 116.4,39.9.
	 */
	public static void setPosition(String address, String longitude,String latitude) {
		if (address != null && !address.equals("")) {
			positionText1.setText(address);
			positionLayout1.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(location)) {
			location = address;
		}
		if (TextUtils.isEmpty(locationData)) {
			locationData = longitude + "," + latitude;
		}
	}
	/**
	 * Every voice note and attachment must already have an uploaded URL in its map, keyed by its
	 * local path. One missing entry shows a toast, resets canSave and stops before any request is
	 * sent. Photos are not checked here. The finished map becomes the entityData JSON sent by
	 * createAndShare.
	 */
	private void submitApproval() {
		voiceUrls = new StringBuffer();
		for (HashMap<String, String> audio : voiceList) {
			if (voiceUrlMap.containsKey(audio.get("voicePath"))) {
				voiceUrls.append(voiceUrlMap.get(audio.get("voicePath")) + FileDownloader.SEPARATOR);
			} else {
				ToastUtils.show(NewApprovalActivity.this, "还有未上传成功的语音文件，请稍后保存！");
				canSave = true;
				return;
			}
		}
		attachUrls = new StringBuffer();
		for (HashMap<String, String> attachGridItem : attachList) {
			if (attachUrlMap.containsKey(attachGridItem.get("attachPath"))) {
				attachUrls.append(attachUrlMap.get(attachGridItem.get("attachPath")) + FileDownloader.SEPARATOR);
			} else {
				ToastUtils.show(NewApprovalActivity.this,
						"还有未上传成功的附件，请稍后保存！");
				canSave = true;
				return;
			}
		}

		// Dismissed only in the failure paths of createAndShare or in the reply handler of
		// createApprovalHistory.
		DialogUtils.createLoadingDialog(NewApprovalActivity.this).show();

		RequestParams params = new RequestParams();

		params.add("entityName", "Approval");
		Map<String, String> map = new HashMap<String, String>();
		map.put("accountId", accountId);
		map.put("contactId", contactId);
		map.put("approverId", approverId);
		map.put("content", descriptionEdit.getText().toString());
		// location and locationData are put again further down. HashMap keeps the later value, so
		// the static fields are what get sent.
		map.put("location", positionText1.getText().toString());
		map.put("locationData", "null");
		map.put("voiceFileUrl", voiceUrls.toString());
		map.put("photoFileUrl", photoUrls.toString());
		map.put("attachmentFileUrl", attachUrls.toString());
		// Both date texts are always passed to DateUtils2.format, even empty ones from types that
		// hide the date fields.
		map.put("beginTime", DateUtils2.format(startTime.getText().toString()));
		map.put("endTime", DateUtils2.format(endTime.getText().toString()));
		// integrateEdit holds the travel place, the hours or the amount depending on the type, so
		// the key is chosen from the type label. For travel, approvalAmount comes from amountEdit
		// instead.
		if (approvalTypeText.getText().toString().equals(getString(R.string.travel_approval))) {
			map.put("travelCity", integrateEdit.getText().toString());
		}
		if (approvalTypeText.getText().toString().equals(getString(R.string.leave_approval))||approvalTypeText.getText().toString().equals(getString(R.string.overtime_approval))) {
			map.put("approvalHours", integrateEdit.getText().toString());
		}
		if (approvalTypeText.getText().toString().equals(getString(R.string.quote_approval))||approvalTypeText.getText().toString().equals(getString(R.string.offer_approval))) {
			map.put("approvalAmount", integrateEdit.getText().toString());
		}
		if (approvalTypeText.getText().toString().equals(getString(R.string.expense_approval))||approvalTypeText.getText().toString().equals(getString(R.string.travel_approval))) {
			map.put("approvalAmount", amountEdit.getText().toString());
		}
		map.put("finished", "0");
		map.put("tags", tags);
		map.put("relateId", relateId);
		map.put("relateRecordContent", relateRecordText);
		map.put("locationData", locationData);
		map.put("location", this.location);
		map.put("isPrivate", "0");
		map.put("systemTypeCode", String.valueOf(systemType));

		params.add("entityData", JsonUtils.toJson(map));
		// The sharing lists are inherited fields. A null list is sent as an empty string, and the
		// work team list is always an empty JSON array.
		params.add("sharedWorkTeamIds", "[]");
		params.add("sharedUserIds",
				sharedUserIds == null ? "" : JsonUtils
						.toJson(sharedUserIds));
		params.add("sharedBizUnitIds",
				sharedBizUnitIds == null ? "" : JsonUtils
						.toJson(sharedBizUnitIds));
		params.add("sharedRoleIds",
				sharedRoleIds == null ? "" : JsonUtils
						.toJson(sharedRoleIds));
		params.add("shareAll",shareAll == null ? "" : shareAll);
		createAndShare(params);
	}
	/**
	 * Posts the approval. On a non-error reply it reads entityId, then chains the history record
	 * and one ExpenseItem create per detail row. The item posts run side by side, and their
	 * replies are not acted on. canSave is reset as soon as any reply arrives.
	 */
	private void createAndShare(RequestParams params) {
		HttpUtils.post("mobileApp/createAndShare", params,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String response) {
						canSave = true;
						if (JsonUtils.isError(response)) {
							DialogUtils.dismissLoadingDialog();
							ToastUtils.show(NewApprovalActivity.this, "新建审批失败");
						} else {
							LogUtils.log("create", response);
							Map<String, String> map = JsonUtils
									.toMap(response);
							String enityId = map.get("entityId");
							// Records the submit action with type 0, pointed at the chosen
							// approver. Its reply closes the loading dialog and ends the screen.
							createApprovalHistory("提交", approverId, "0", enityId);
							for (int i = 0; i < amountDetailContainer.getChildCount(); i++) {
								View view = amountDetailContainer.getChildAt(i);
								EditText amountName = (EditText) view.findViewById(R.id.approval_amount_detail_content_item_amount_project);
								EditText amountNumber = (EditText) view.findViewById(R.id.approval_amount_detail_content_item_amount_count);
								EditText amountDescribe = (EditText) view.findViewById(R.id.approval_amount_detail_content_item_amount_describe);
								String approvalDetailName = amountName.getText().toString();
								String approvalDetailNumber = amountNumber.getText().toString();
								String approvalDetailDescribe = amountDescribe.getText().toString();
								final RequestParams param = new RequestParams();
								Map<String, String> map1 = new HashMap<String, String>();
								param.add("entityName", "ExpenseItem");
								// Each item carries the new approval id, which is why rows are
								// posted only after the approval exists.
								map1.put("approvalId", enityId);
								map1.put("itemName", approvalDetailName);
								map1.put("itemAmount", approvalDetailNumber);
								map1.put("description", approvalDetailDescribe);
								param.add("entityData", JsonUtils.toJson(map1));

								HttpUtils.post("mobileApp/create", param, new TextResponseHandler() {
									@Override
									public void onSuccess(String text) {
										if (JsonUtils.isError(text)) {

										}
									}
								});
							}
						}
					}

					// Network or HTTP failure: closes the dialog, allows saving again and asks the
					// user to retry.
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						DialogUtils.dismissLoadingDialog();
						canSave = true;
						ToastUtils.show(NewApprovalActivity.this, R.string.please_try_again);

					}
				});

	}

	/**
	 * Writes the history row that goes with a new approval. On success, pageTransParam picks the
	 * result. addApprovalParam returns 1106 with either the new id, systemType and description
	 * (rongMessage), or a criteria string whose %s is left unfilled; homePage returns 4010. Any
	 * other value leaves the screen open. An error reply only closes the dialog.
	 */
	private void createApprovalHistory(final String actionType, final String nextApproverId, final String approvalType,final String approvalId) {
		RequestParams params = new RequestParams();
		params.add("entityName", "ApprovalHistory");
		Map<String, String> map = new HashMap<String, String>();
		map.put("approvalId", approvalId);
		map.put("content", actionType);
		map.put("nextApproverId", nextApproverId);
		map.put("approvalType", approvalType);
		// The same WiseApplication.getCompanyId() value fills createdBy in the quick-word filter.
		map.put("createdBy", WiseApplication.getCompanyId());
		params.add("entityData", JsonUtils.toJson(map));

		HttpUtils.post("mobileApp/create", params,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String response) {
						DialogUtils.dismissLoadingDialog();
						if (!JsonUtils.isError(response)) {
							Toast.makeText(NewApprovalActivity.this, "申请创建成功", Toast.LENGTH_SHORT).show();
							if (pageTransParam.equals("addApprovalParam")) {
								if (rongChannel != null && rongChannel.equals("rongMessage")) {
									Intent intent = new Intent();
									intent.putExtra("entityId", approvalId);
									intent.putExtra("systemType", systemType);
									intent.putExtra("message", descriptionEdit.getText().toString());
									setResult(1106, intent);
								} else {
									Intent intent = new Intent();
									intent.putExtra("criteria", "createdBy = '%s' order by createdOn desc");
									setResult(1106, intent);
								}
								onBackPressed();
								ActivityTransitions.exit(NewApprovalActivity.this);
							} else if (pageTransParam.equals("homePage")) {
								Intent intent = new Intent();
								setResult(4010, intent);
								onBackPressed();
								ActivityTransitions.exit(NewApprovalActivity.this);
							}
						}
					}
				});
	}

	/**
	 * Inflates a row and appends it at the end. Its delete icon looks up the row's index at click
	 * time, so removal stays right after earlier rows are deleted. This needs the icon's direct
	 * parent to be the row root. Removing the last row hides the section and writes 0 into
	 * amountEdit.
	 */
	protected void addAmountDetailItem(FlowLayout amountDetailContainer) {
		View amountDetailItem = getLayoutInflater().inflate(R.layout.approval_amount_detail_content_item, null);
		GoogleIconTextView googleIconTextView = (GoogleIconTextView) amountDetailItem.findViewById(R.id.approval_amount_detail_content_item_amount_delete);
		amountDetailContainer.addView(amountDetailItem, amountDetailContainer.getChildCount());

		googleIconTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				View parent = (View) view.getParent();
				int position = NewApprovalActivity.this.amountDetailContainer.indexOfChild(parent);
				NewApprovalActivity.this.amountDetailContainer.removeViewAt(position);
				updateTotalAmount();
				if (NewApprovalActivity.this.amountDetailContainer.getChildCount() == 0) {
					amountDetailContentLayout.setVisibility(View.GONE);
					totalAmount = 0;
					amountEdit.setText(totalAmount + "");
				}
			}
		});
	}

	/**
	 * Maps the intent type to a layout and a systemType. 1 is normal, 2 leave, 3 overtime, 4
	 * travel (which also shows the toolbar's location action), 5 expense, 6 quote and 7 offer. Any
	 * other value shows no extra section and leaves systemType at 0.
	 */
	private void switchApprovalType(int type) {
		switch (type) {
		case 1:
			showNormalType();
			systemType = 1;
			break;
		case 2:
			showLeaveType();
			systemType = 2;
			break;
		case 3:
			showOvertimeType();
			systemType = 3;
			break;
		case 4:
			showTravelType();
			systemType = 4;
			toolBar.setShowLocation(true);
			break;
		case 5:
			showExpenseType();
			systemType = 5;
			break;
		case 6:
			showQuoteType();
			systemType = 6;
			break;
		case 7:
			showOfferType();
			systemType = 7;
			break;
		}
	}

	/**
	 * Normal requests only add the customer row to the default layout.
	 */
	private void showNormalType() {
		approvalTypeText.setText(getString(R.string.normal_approval));
		customerLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * integrateEdit becomes free text for the place, and the amount field and date range are
	 * shown. The travel check at save requires all four.
	 */
	private void showTravelType() {
		integrateIcon.setText("\ue905");
		approvalTypeText.setText(getString(R.string.travel_approval));
		integrateEdit.setVisibility(View.VISIBLE);
		integrateLayout.setVisibility(View.VISIBLE);
		integrateEdit.setHint("地点");
		integrateEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		integrateLabel.setText("出差地点");
		amountEdit.setVisibility(View.VISIBLE);
		amountUnit.setVisibility(View.VISIBLE);
		amountLayout.setVisibility(View.VISIBLE);
		startEndLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * No integrate field here. The amount can be typed or summed from detail rows, and the
	 * customer row is shown.
	 */
	private void showExpenseType() {
		approvalTypeText.setText(getString(R.string.expense_approval));
		amountEdit.setVisibility(View.VISIBLE);
		amountLayout.setVisibility(View.VISIBLE);
		amountUnit.setVisibility(View.VISIBLE);
		amountDetailLayout.setVisibility(View.VISIBLE);
		customerLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * integrateEdit takes decimal hours and is saved as approvalHours. The save check requires
	 * only the dates.
	 */
	private void showLeaveType() {
		integrateIcon.setText("\ue88b");
		approvalTypeText.setText(getString(R.string.leave_approval));
		integrateEdit.setVisibility(View.VISIBLE);
		integrateLayout.setVisibility(View.VISIBLE);
		integrateUnit.setVisibility(View.VISIBLE);
		integrateLabel.setText("共计工时");
		integrateEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		integrateEdit.setHint("工时数");
		integrateUnit.setText("小时");
		startEndLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Same fields as leave; only the label resource that identifies the type at save differs.
	 */
	private void showOvertimeType() {
		integrateIcon.setText("\ue88b");
		approvalTypeText.setText(getString(R.string.overtime_approval));
		integrateEdit.setVisibility(View.VISIBLE);
		integrateLayout.setVisibility(View.VISIBLE);
		integrateUnit.setVisibility(View.VISIBLE);
		integrateLabel.setText("共计工时");
		integrateEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		integrateEdit.setHint("工时数");
		integrateUnit.setText("小时");
		startEndLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * The amount goes in integrateEdit as a decimal number and is saved as approvalAmount. It is
	 * required at save.
	 */
	private void showOfferType() {
		integrateIcon.setText("\ue227");
		approvalTypeText.setText(getString(R.string.offer_approval));
		integrateEdit.setVisibility(View.VISIBLE);
		integrateLayout.setVisibility(View.VISIBLE);
		integrateUnit.setVisibility(View.VISIBLE);
		integrateLabel.setText("预计金额");
		integrateEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		integrateEdit.setHint("金额");
		integrateUnit.setText("元");
		customerLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Same fields as the offer type; only the label resource that identifies it at save differs.
	 */
	private void showQuoteType() {
		integrateIcon.setText("\ue227");
		approvalTypeText.setText(getString(R.string.quote_approval));
		integrateEdit.setVisibility(View.VISIBLE);
		integrateEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		integrateLayout.setVisibility(View.VISIBLE);
		integrateUnit.setVisibility(View.VISIBLE);
		integrateLabel.setText("预计金额");
		integrateEdit.setHint("金额");
		integrateUnit.setText("元");
		customerLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Binds every view, including the static position views shared with setPosition, and gives the
	 * description box and this activity to the toolbar. It must run before any listener or
	 * switchApprovalType touches a view.
	 */
	private void initViews() {

		backButton = (ImageView) findViewById(R.id.new_approval_activity_back_btn);
		approvalTypeText = (TextView) findViewById(R.id.new_approval_activity_approval_type_tv);
		saveButton = (Button) findViewById(R.id.new_approval_activity_save_btn);
		descriptionEdit = (EditText) findViewById(R.id.new_approval_activity_approval_describe);
		quickWordLayout = (RelativeLayout) findViewById(R.id.new_approval_activity_quick_word_lay);
		photoGrid = (PhotoDragGridView) findViewById(R.id.new_approval_activity_photo_container_layout);
		attachGrid =  (PhotoDragGridView) findViewById(R.id.new_approval_activity_attach_container_layout);
		voiceGrid = (PhotoDragGridView) findViewById(R.id.new_approval_activity_voice_container_layout);
		approverLayout = (RelativeLayout) findViewById(R.id.new_approval_activity_approver_layout);
		approverContentLayout =  (LinearLayout) findViewById(R.id.new_approval_activity_approver_content_layout);
		approverContent = (TextView) findViewById(R.id.new_approval_activity_approver_content_tv);
		approverClose = (GoogleIconTextView) findViewById(R.id.new_approval_activity_approver_content_close);
		approverNoValue = (GoogleIconTextView) findViewById(R.id.new_approval_activity_approver_content_no_value);
		integrateEdit = (EditText) findViewById(R.id.new_approval_activity_approval_integrate);
		integrateIcon = (GoogleIconTextView) findViewById(R.id.new_approval_activity_approval_integrate_icon);
		integrateLayout = (RelativeLayout) findViewById(R.id.new_approval_activity_approval_integrate_layout);
		integrateUnit = (TextView) findViewById(R.id.new_approval_activity_approval_integrate_unit);
		integrateLabel = (TextView) findViewById(R.id.new_approval_activity_approval_integrate_label);
		amountUnit = (TextView) findViewById(R.id.new_approval_activity_approval_amount_unit);
		customerLayout = (RelativeLayout) findViewById(R.id.new_approval_activity_approval_customer_layout);
		customerClose = (GoogleIconTextView) findViewById(R.id.new_approval_activity_customer_content_close);
		customerNoValue = (GoogleIconTextView) findViewById(R.id.new_approval_activity_customer_content_no_value);
		customerContact = (TextView) findViewById(R.id.new_approval_activity_customer_content_contact);
		amountLayout = (RelativeLayout) findViewById(R.id.new_approval_activity_approval_amount_layout);
		amountEdit = (EditText) findViewById(R.id.new_approval_activity_approval_amount);
		amountDetailLayout = (LinearLayout) findViewById(R.id.new_approval_activity_approval_amount_detail_layout);
		amountDetailIcon = (GoogleIconTextView) findViewById(R.id.new_approval_activity_approval_amount_detail_img);
		amountDetailContentLayout = (LinearLayout) findViewById(R.id.new_approval_activity_approval_amount_detail_content_layout);
		amountDetailContainer = (FlowLayout) findViewById(R.id.new_approval_activity_amount_detail_container);
		startEndLayout = (LinearLayout) findViewById(R.id.new_approval_activity_approval_startenddate_layout);
		startTime = (TextView) findViewById(R.id.new_approval_activity_approval_start_tv);
		startLayout = (RelativeLayout) findViewById(R.id.new_approval_activity_approval_start_laytou);
		endTime = (TextView) findViewById(R.id.new_approval_activity_approval_end_tv);
		endLayout = (RelativeLayout) findViewById(R.id.new_approval_activity_approval_end_laytou);
		positionLayout1 = (LinearLayout) findViewById(R.id.new_approval_activity_position_layout);
		positionText1 = (TextView) findViewById(R.id.new_approval_activity_position_tv);
		positionClose = (GoogleIconTextView) findViewById(R.id.new_approval_activity_position_close);
		relateRecordLayout = (RelativeLayout) findViewById(R.id.new_approval_activity_relate_record_layout);
		relateRecordContent = (TextView) findViewById(R.id.new_approval_activity_relate_record_content);
		relateRecordClose = (GoogleIconTextView) findViewById(R.id.new_approval_activity_relate_record_close);
		relateRecordNoValue = (GoogleIconTextView) findViewById(R.id.new_approval_activity_relate_record_no_value);
		progressBar = (ProgressBar) findViewById(R.id.new_approval_activity_progressbar);

		tagsSplit =  findViewById(R.id.new_approval_activty_tag_split);
		tagsLayout = (LinearLayout) findViewById(R.id.new_approval_activity_tags_layout);
		tagContent = (TextView) findViewById(R.id.new_approval_activity_tag_content);
		tagsClose = (GoogleIconTextView) findViewById(R.id.new_approval_activity_tags_close);


		toolBar = (WorkToolbar) findViewById(R.id.new_approval_activity_bottom_tool_bar);

		toolBar.setInputEditText(descriptionEdit);
		toolBar.setOnWorkToolBarListeners(this);
	}

	/**
	 * Back opens the confirmation dialog instead of closing the screen. super is never called, and
	 * the method returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
		}
		return false;
	}

	/**
	 * Handles picker results by request code: 1018 approver, 1001 contact or account (result
	 * RESULT_OK or 200), 2004 tags (result 2005), 4001 related record (result 4002). Other
	 * combinations are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1018 && resultCode == RESULT_OK) {
			handleApproverResult(data);
		}

		if (requestCode == 1001 && resultCode == RESULT_OK) {
			handleContactResult(data);
		} else if (requestCode == 1001 && resultCode == 200) {
			handleContactResult(data);

		}
		if (requestCode == 2004 && resultCode == 2005) {
			// An empty tag string hides the tag row instead of showing an empty one.
			tags = data.getStringExtra("tags");
			if (tags != null && !"".equals(tags)) {
				tagContent.setText(tags);
				tagsLayout.setVisibility(View.VISIBLE);
				tagsSplit.setVisibility(View.VISIBLE);
			} else {
				tagsLayout.setVisibility(View.GONE);
				tagsSplit.setVisibility(View.GONE);
			}

		}
		if (requestCode == 4001 && resultCode == 4002) {
			String relateRecordContent = data.getStringExtra("relateRecordContent");
			String module = data.getStringExtra("relateRecordEntityLabel");
			// The saved form joins label and content with three colons, while the shown form joins
			// them with a dash. Example: label Account and content X are saved as Account:::X and
			// shown as Account - X.
			this.relateRecordText = module+":::"+relateRecordContent;
			this.relateId = data.getStringExtra("relateRecordId");
			if (relateRecordText != null && !"".equals(relateRecordText)) {
				relateRecordClose.setVisibility(View.VISIBLE);
				relateRecordNoValue.setVisibility(View.GONE);
				relateRecordContent = module+" - "+relateRecordContent;
				this.relateRecordContent.setText(relateRecordContent);
				// Types 2, 3 and 4 skip fetching the record's contact and account; these are the
				// types that do not show the customer row.
				if (approvalType!=2&&approvalType!=3&&approvalType!=4) {
					loadRelateRecord(relateId);
				}
			} else {
				relateRecordClose.setVisibility(View.GONE);
				relateRecordNoValue.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Parses the picker's list JSON of ContactBean. If it holds several entries the last one wins,
	 * and an empty list leaves approverId unchanged while the shown name is empty.
	 */
	private void handleApproverResult(Intent data) {
		String jsonData = data.getStringExtra("list");
		Gson gson = new Gson();
		Type listType = new TypeToken<List<ContactBean>>() {
		}.getType();
		List<ContactBean> list = gson.fromJson(jsonData, listType);
		approverName = new String();
		for (ContactBean contactBean : list) {
			approverId = contactBean.getUserId();
			approverName = contactBean.getDisplayName();
		}
		approverContentLayout.setVisibility(View.VISIBLE);
		approverContent.setText(approverName);
		approverClose.setVisibility(View.VISIBLE);
		approverNoValue.setVisibility(View.GONE);
	}

	/**
	 * With pageStatus onlyAccount only the account name is shown, though both ids are still taken
	 * from the result. Otherwise setContactDisplay chooses the text.
	 */
	private void handleContactResult(Intent data) {
		String pageStatus = data.getStringExtra("pageStatus");
		contactId = data.getStringExtra("contactId");
		String contactName = data.getStringExtra("contactName");
		accountId = data.getStringExtra("accountId");
		String accountName = data.getStringExtra("accountName");
		if (pageStatus.equals("onlyAccount")) {
			customerClose.setVisibility(View.VISIBLE);
			customerNoValue.setVisibility(View.GONE);
			customerContact.setText(accountName);
		} else {
			setContactDisplay(contactId, contactName, accountId, accountName);

		}
	}

	/**
	 * Shows account - contact when both names are present, otherwise whichever one exists. With
	 * neither name the row is left as it was. The id parameters are not used.
	 */
	private void setContactDisplay(String contactId, String contactName, String accountId, String accountName){
		if (accountName != null && !"".equals(accountName) && contactName != null && !"".equals(contactName)) {
			customerContact.setText(accountName+" - "+contactName);
			customerClose.setVisibility(View.VISIBLE);
			customerNoValue.setVisibility(View.GONE);
		}else if (accountName != null && !"".equals(accountName)){
			customerContact.setText(accountName);
			customerClose.setVisibility(View.VISIBLE);
			customerNoValue.setVisibility(View.GONE);
		}
		else if(contactName != null && !"".equals(contactName)){
			customerClose.setVisibility(View.VISIBLE);
			customerNoValue.setVisibility(View.GONE);
			customerContact.setText(contactName);
		}
	}

	/**
	 * Places only the inner exit layout in a new Dialog. Confirming finishes the activity without
	 * saving; cancelling or touching outside only closes the dialog.
	 */
	private void showExitDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.app_exit_dialog, null);
		TextView warnText = (TextView) view.findViewById(R.id.app_eixt_warn_tv);
		LinearLayout exitLayout = (LinearLayout) view.findViewById(R.id.app_exit_lay);
		TextView cancelText = (TextView) view.findViewById(R.id.app_exit_cancle);
		TextView sureText = (TextView) view.findViewById(R.id.app_exit_sure);
		warnText.setText(getString(R.string.event_activity_sure_cancel_edit));
		final Dialog dialog = new Dialog(this, R.style.exit_dialog_style);
		dialog.setCanceledOnTouchOutside(true);
		sureText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				NewApprovalActivity.this.finish();
			}
		});
		cancelText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.addContentView(exitLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		setDialogWidth(dialog, this);
		dialog.show();
	}

	/**
	 * Sets the dialog window to 80 percent of the display width; for example, 1080 px gives 864.
	 * The context must be an Activity for the cast.
	 */
	private static void setDialogWidth(Dialog dialog, Context context) {
		Window dialogWindow = dialog.getWindow();
		android.view.WindowManager m = ((Activity) context).getWindowManager();
		android.view.Display d = m.getDefaultDisplay();
		android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes();
		p.width = (int) (d.getWidth() * 0.8);
		dialogWindow.setAttributes(p);
	}

	/**
	 * Clears the static location strings so that a later instance does not inherit this one's
	 * position, then stops the location client.
	 */
	@Override
	protected void onDestroy() {
		locationData = null;
		location = null;
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onDestroy();
	}

	/**
	 * These getters are the hooks through which the base class reaches this screen's views.
	 */
	@Override
	protected EditText getContentEditText() {
		return descriptionEdit;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	protected PhotoDragGridView getAttachGrid() {
		return  attachGrid;
	}

	@Override
	protected PhotoDragGridView getVoiceGrid() {
		return  voiceGrid;
	}

	@Override
	protected WorkToolbar getToolBar() {
		return toolBar;
	}


	@Override
	protected PhotoDragGridView getPhotoGrid() {
		return	photoGrid;
	}

	/**
	 * Passes the current tag text to the picker; the result comes back as request 2004 with result
	 * 2005.
	 */
	@Override
	protected void openTagSelect() {
		super.openTagSelect();
		Intent i = new Intent(NewApprovalActivity.this,
				SelectTagActivity.class);
		i.putExtra("entityName", "Approval");
		i.putExtra("tags", tagContent.getText().toString());
		startActivityForResult(i, 2004);
		ActivityTransitions.enter(NewApprovalActivity.this);
	}

	@Override
	protected void onTagsSelected(String tag) {
		// Same show or hide rule as the 2004 result, for tags delivered through the base class.
		super.onTagsSelected(tag);
		if (tag != null && !"".equals(tag)) {
			tagContent.setText(tag);
			tagsLayout.setVisibility(View.VISIBLE);
			tagsSplit.setVisibility(View.VISIBLE);
		} else {
			tagsLayout.setVisibility(View.GONE);
			tagsSplit.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the position row and its clear icon before starting location, so setPosition has a
	 * visible row to fill.
	 */
	@Override
	protected void showPositionAndLocate() {
		super.showPositionAndLocate();
		positionClose.setVisibility(View.VISIBLE);
		positionLayout1.setVisibility(View.VISIBLE);
		startLocation();
	}

	private void showQuickWords(final View vi) {
		// The filter picks Approval quick words that apply to everyone or whose createdBy matches
		// the getCompanyId value, newest first. At most 100 are fetched.
		String filter = " entityName = '" + "Approval"
				+ "' and (applyToAll = 1 or createdBy='%s') order by createdOn desc ";
		final String criteria = String.format(filter,
				WiseApplication.getCompanyId());

		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 100);
		params.put("entityName", "QuickWord");
		params.put("fieldNames", "content");
		params.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView",
				params, new TextResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							ToastUtils.show(NewApprovalActivity.this,
									getString(R.string.request_data_wrong));
							return;
						}
						List<Map<String, String>> rawDatas = JsonUtils.toDynamicListViewEntity(response).getData();
						quickWords = new ArrayList<String>();
						final List<String> originalQuickWords = new ArrayList<String>();
						if (rawDatas.size() > 0) {
							// The saved order is a list of ids joined by $$$. Those ids come
							// first, in saved order, then the unlisted words in server order.
							// Example: saved b$$$a with server words a, c, b gives b, a, c, then
							// the settings entry. An id listed twice is added twice.
							final SharedPreferences sp = NewApprovalActivity.this.getSharedPreferences("ApprovalQuickWordSort", Activity.MODE_PRIVATE);
							String sharedData = sp.getString("quickword", "");
							if (sharedData != null && sharedData.length() > 0){
								String[] quickwordSp = sharedData.split("\\$\\$\\$");
								for (int i = 0;i < quickwordSp.length ;i++){
									for (Map<String, String> item : rawDatas) {
										String quickWordId = item.get("quickWordId");
										if (quickwordSp[i].equals(quickWordId)) {
											// The shown text is cut to 16 characters, while
											// originalQuickWords keeps the full text at the same
											// index.
											if(item.get("content").length()>16) {
												quickWords.add(item.get("content").substring(0, 16));
											}else{
												quickWords.add(item.get("content"));
											}
											originalQuickWords.add(item.get("content"));
										}
									}
								}
								for (Map<String, String> item : rawDatas) {
									String quickWordId = item.get("quickWordId");
									String content = item.get("content");
									if(!Arrays.asList(quickwordSp).contains(quickWordId)){
										if(content.length()>16) {
											quickWords.add(content.substring(0, 16));
										}else{
											quickWords.add(content);
										}
										originalQuickWords.add(content);
									}
								}
							}else {
								for (Map<String, String> item : rawDatas) {
									if(item.get("content").length()>16) {
										quickWords.add(item.get("content").substring(0, 16));
									}else{
										quickWords.add(item.get("content"));
									}
									originalQuickWords.add(item.get("content"));
								}
							}
							// The settings entry is always last, also when no quick words exist.
							quickWords.add(getString(R.string.event_activity_quick_word_setting));
							originalQuickWords.add(getString(R.string.event_activity_quick_word_setting));
						} else {
							quickWords.add(getString(R.string.event_activity_quick_word_setting));
							originalQuickWords.add(getString(R.string.event_activity_quick_word_setting));
						}
						QuickActionPopup.show(vi.getContext(), vi, quickWords, "请选择快捷短语", new ItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
								String str = quickWords.get(position);
								String comment = descriptionEdit.getText().toString();
								// The choice is made by text, so a quick word whose text equals
								// the settings label would open the settings screen.
								if (!str.equals(getString(R.string.event_activity_quick_word_setting))) {
									// 显示的短语可能被截断，插入对应位置的完整内容
									comment = comment + originalQuickWords.get(position);
									descriptionEdit.setText(comment);
									descriptionEdit.setSelection(comment.length());
								} else {
									Intent intent = new Intent(NewApprovalActivity.this, NewManageQuickWordActivity.class);
									intent.putExtra("entityName", "Approval");
									startActivity(intent);
									ActivityTransitions.enter(NewApprovalActivity.this);
								}
							}
						});

					}
				});
	}
}
