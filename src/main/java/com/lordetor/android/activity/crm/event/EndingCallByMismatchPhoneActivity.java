/*
 * Collects account and contact details after a call whose number matched no existing record, then
 * saves a call activity on the server. `initViews` reads the call number, start time and back-key
 * flag from the intent and binds the form, so it must run before any click handler or `buildJson`.
 * On submit, `queryAccount` and `queryContact` search the server by the typed names and may ask
 * the user, through dialogs, whether to create new records or link to the ones found. Every path
 * ends in `createActivity`, which posts the ids or names plus three JSON strings that `buildJson`
 * reads from the form at that moment.
 */
package com.lordetor.android.activity.crm.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.phone.WiseCloudCRMCallReceiver;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.MaterialIcon;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ValidationUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One `onClick` handles all buttons by switching on the view id, so each clickable view registered
 * in `initViews` needs a matching case.
 */
public class EndingCallByMismatchPhoneActivity  extends BaseActivity implements View.OnClickListener{

	/**
	 * Taken from the "phonenumber" extra, and stays null if the intent lacks it. It decides which
	 * field is prefilled and which phone keys `buildJson` writes, and every submit path sends it
	 * as the `phoneNumber` parameter.
	 */
	private String phoneNumber;

	/**
	 * Sent unchanged as "startTime" in the activity JSON.
	 */
	private String beginTime;
	
	private EditText phoneContent;
	
	private ImageView submitButton;

	private ImageView returnButton;

	private EditText mobilePhone;

	private EditText contactName;

	private EditText companyName;

	/**
	 * Only the value "hideAppWindow" changes behaviour, in the return button and the back key.
	 */
	private String backKeyDownFlag = null;

	private ImageView alchemistButton;

	private ImageView addOtherTitleButton;

	private EditText addressEdit;

	private EditText phoneEdit;

	private EditText homePhoneEdit;

	private EditText qqEdit;

	private EditText weiboEdit;

	private EditText emailEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before `initViews`, because every `findViewById` there looks up
		// views in it.
		setContentView(R.layout.ending_call_bymismatchphone_activity);
		
		initViews();
	}

	/**
	 * Reads the intent extras and sets up the views.
	 */
	private void initViews() {
		Intent intent = getIntent();
		if (intent != null) {
			// If the intent carries no extras, these fields stay null and later reach
			// `ValidationUtils.isMobile` and the request parameters as null.
			backKeyDownFlag = getIntent().getStringExtra("onBackKeyDownFlag");
			phoneNumber = intent.getStringExtra("phonenumber");
			beginTime = intent.getStringExtra("beginTime");
		}

		phoneContent = (EditText) findViewById(R.id.ending_call_bymismatch_phone_activity_phone_content);

		mobilePhone = (EditText) findViewById(R.id.ending_call_bymismatch_phone_activity_mobilephone_number);
		contactName = (EditText) findViewById(R.id.ending_call_bymismatch_phone_activity_contact_name);
		companyName = (EditText) findViewById(R.id.ending_call_bymismatch_phone_activity_company_name);

		addressEdit = (EditText)findViewById(R.id.ending_call_bymismatch_phone_activity_address_name);
		phoneEdit = (EditText)findViewById(R.id.ending_call_bymismatch_phone_activity_phone_number);
		homePhoneEdit = (EditText)findViewById(R.id.ending_call_bymismatch_phone_activity_homephone_number);
		qqEdit = (EditText)findViewById(R.id.ending_call_bymismatch_phone_activity_QQ_number);
		weiboEdit = (EditText)findViewById(R.id.ending_call_bymismatch_phone_activity_weibo_name);
		emailEdit = (EditText)findViewById(R.id.ending_call_bymismatch_phone_activity_email_name);
		// A mobile number is shown in the mobile field, and any other number in the phone field.
		// `buildJson` makes the same test, so the two stay consistent.
		if(ValidationUtils.isMobile(phoneNumber)){
			mobilePhone.setText(phoneNumber);
		}else{
			phoneEdit.setText(phoneNumber);
		}

		alchemistButton = (ImageView) findViewById(R.id.ending_call_bymismatch_phone_activity_alchemist_iv);
		alchemistButton.setOnClickListener(this);
		addOtherTitleButton = (ImageView)findViewById(R.id.ending_call_bymismatch_phone_activity_add_other_title_iv);
		addOtherTitleButton.setOnClickListener(this);


		submitButton = (ImageView) findViewById(R.id.ending_call_bymismatchphone_activity_btn_submit);
		// Draws the white done icon at size 64 in place of a drawable from the layout.
		submitButton.setImageDrawable(MaterialIcon.getDrawable(this, "ic_done", Color.parseColor("#ffffff"), 64));
		submitButton.setOnClickListener(this);

		returnButton = (ImageView) findViewById(R.id.ending_call_bymismatch_phone_activity_btn_return);
		returnButton.setOnClickListener(this);
	}
	
	/**
	 * Creates the call activity on the server, together with the contact and account data.
	 */
	private void createActivity(String accountId,String accountName,String contactId,String contactName,String phoneNumber,String actityJsonObject,String contactJsonObject,String acountJsonObject){

		// In every call shown, each entity receives at most one of its id and its name. An id
		// links to an existing record, and a name asks the server to create one. For example, the
		// call `(accountId, null, null, contactName, …)` links the existing account and creates a
		// new contact.
		RequestParams params = new RequestParams();
		params.put("accountId", accountId);
		params.put("contactId", contactId);
		params.put("accountName", accountName);
		params.put("contactName", contactName);
		params.put("phoneNumber", phoneNumber);
		params.put("actityData", actityJsonObject);
		params.put("contactData", contactJsonObject);
		params.put("acountData", acountJsonObject);
		HttpUtils.post("mobileApp/createActivity", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String responseString) {
				String response = new String(responseString);
				LogUtils.info("AsyncHttpClient", response);
				// On an error reply the generic failure toast always shows. A second toast follows
				// only when the error JSON carries a "duplicateAccount" key.
				if (JsonUtils.isError(response)) {
					ToastUtils.show(EndingCallByMismatchPhoneActivity.this,R.string.backend_data_request_fail);
					try {
						JSONObject jsonObject = new JSONObject(response);
						if(jsonObject.has("duplicateAccount")){
							ToastUtils.show(EndingCallByMismatchPhoneActivity.this, "\u8be5\u5ba2\u6237\u5df2\u7ecf\u5b58\u5728\uff01\uff01\uff01");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// `getString` throws if "entityId" is absent. The exception is caught and
						// printed, and the screen stays open. It closes only after a non-empty id
						// comes back.
						String activityId = jsonObject.getString("entityId");
						if(activityId != null && !activityId.equals("")){
							ToastUtils.show(EndingCallByMismatchPhoneActivity.this, R.string.save_successful);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}
	/**
	 * Looks up an existing account by name before the activity is saved.
	 */
	private void queryAccount(final String accountName,final String contactName,final String phoneNumber){
		RequestParams params = new RequestParams();
		// Asks for one row starting at offset 0, so only the first match is ever considered.
		params.put("firstResult", "0");
		params.put("maxResults", "1");
		params.put("entityName", "Account");
		// Requested columns are joined with "@@@". The keys of each returned row map match these
		// names.
		params.put("fieldNames", "accountId@@@accountName@@@phone@@@phone2");
		// single quotes are doubled so the name cannot break out of the criteria literal
		String escapedAccountName = accountName.replace("'", "''");
		// `accountCriteria` has two `%s` slots, both filled with the same escaped name, matched
		// with LIKE against `accountName` and `shortName`. `%%` in the format yields a literal
		// `%`, so "Acme" becomes `like '%Acme%'` and also matches "Big Acme Ltd".
		params.put("criteria", String.format(accountCriteria, escapedAccountName,escapedAccountName) );
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.info("AsyncHttpClient",response);

				if(JsonUtils.isError(response)){
					ToastUtils.show(EndingCallByMismatchPhoneActivity.this,R.string.backend_data_request_fail);
				}else{
					// Because matching is by substring, the row found may differ from the typed
					// name. The dialog shows the server's `accountname`, while any new account is
					// created with the typed `accountName`.
					List<Map<String, String>> accountDataList = parseListView(response).getData();
					LogUtils.info("accountDataList", accountDataList.equals("")+"=="+(accountDataList.size()==0));
					if(accountDataList.size()>0){
						Map<String, String> data = accountDataList.get(0);
						final String accountname = data.get("accountName");
						final String accountId = data.get("accountId");
						String phone = data.get("phone");
						final String mobilePhone = data.get("phone2");
						final String contactNam = contactName;
						// `contactName` is null when the form was submitted with an empty contact
						// field, since `onClick` then passes null.
						if(contactNam != null){// contact name given
							// The reply arrives asynchronously, so the dialog is skipped if the
							// screen is already closing. Showing a dialog on a finishing activity
							// can throw.
							if(!isFinishing()){
								new AlertDialog.Builder(EndingCallByMismatchPhoneActivity.this).setTitle("\u63d0\u793a").setMessage("\u5ba2\u6237\uff1a"+"<"+accountname+">\u5df2\u7ecf\u5b58\u5728\uff0c\u662f\u5426\u9700\u8981\u65b0\u5efa\u8be5\u5ba2\u6237\u4fe1\u606f?")
								.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The positive button creates a new account with the typed
										// company and contact names. The negative button instead
										// looks for the contact inside the account that was found.
										createActivity(null, accountName, null, contactName, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));

									}
								}).setNegativeButton("\u5426", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										queryContact(contactNam, accountId, accountName,phoneNumber);

									}
								}).show();
							}
						}else{// no contact name
							if(!isFinishing()){
								new AlertDialog.Builder(EndingCallByMismatchPhoneActivity.this).setTitle("\u63d0\u793a").setMessage("\u5ba2\u6237\uff1a"+"<"+accountname+">\u5df2\u7ecf\u5b58\u5728\uff0c\u662f\u5426\u9700\u8981\u65b0\u5efa\u8be5\u5ba2\u6237\u4fe1\u606f?")
								.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Without a contact name, the positive button creates a
										// new account. The negative button links the activity to
										// the found `accountId` with no contact.
										createActivity(null, accountName, null, null, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));

									}
								}).setNegativeButton("\u5426", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										createActivity(accountId, null, null, null, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));

									}
								}).show();
							}
						}
					}else{// no matching account
						// With no matching account, a new account is always created, with the
						// contact name if one was typed.
						if(contactName!=null){// contact name given
							createActivity(null, accountName, null, contactName, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));
						}else{// no contact name
							createActivity(null, accountName, null, null, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));
						}
					}
				}
			}
		});
	}

	/**
	 * Looks up an existing contact by name, within the given account if there is one.
	 */
	private void queryContact(final String contactName,final String accountId,final String accountName,final String phoneNumber){
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "1");
		params.put("entityName", "Contact");
		params.put("fieldNames", "contactId@@@contactName@@@accountId@@@mobilePhone");
		// single quotes are doubled so the name cannot break out of the criteria literal
		String escapedContactName = contactName.replace("'", "''");
		// An `accountId` is present only when coming from the negative button in `queryAccount`.
		// The criteria then require the contact to belong to that account, and the id goes into
		// the quotes as returned by the server.
		if(accountId!=null){
			params.put("criteria", String.format(contactAccountCriteria, escapedContactName,accountId));
		}else{
			params.put("criteria", String.format(contactCriteria, escapedContactName));
		}
		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.info("AsyncHttpClient",response);

				if(JsonUtils.isError(response)){
					ToastUtils.show(EndingCallByMismatchPhoneActivity.this,R.string.backend_data_request_fail);
				}else{
					// Parsed the same way as the account reply, and only the first row is read.
					List<Map<String, String>> contactDataList = parseListView(response).getData();
					if(contactDataList.size()>0){
						Map<String, String> data = contactDataList.get(0);
						final String contactNam = data.get("contactName");
						final String contactId = data.get("contactId");
						// The row has both "accountId" and "accountId-value". Only the latter is
						// used, when linking the found contact's account below.
						final String accountIdLong = data.get("accountId");
						final String accountIdShort = data.get("accountId-value");
						final String mobilePhone = data.get("mobilePhone");

						// If the account is already known, the found contact and that account are
						// linked directly, with no dialog.
						if(accountId!=null){
							createActivity(accountId, null, contactId, null, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));
						}else{
							if(!isFinishing()){
								new AlertDialog.Builder(EndingCallByMismatchPhoneActivity.this).setTitle("\u63d0\u793a").setMessage("\u8054\u7cfb\u4eba\uff1a"+"<"+contactNam+"> \u5df2\u7ecf\u5b58\u5728\uff0c\u662f\u5426\u9700\u8981\u65b0\u5efa\u8be5\u8054\u7cfb\u4eba?")
								.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										// Positive creates a new contact with no account. Negative
										// links the existing contact and the account taken from
										// its row.
										createActivity(null, null, null, contactName, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));

									}
								}).setNegativeButton("\u5426", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										createActivity(accountIdShort, null, contactId, null, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));

									}
								}).show();
							}
						}

					}else{
						// The account exists but no contact matched. Positive creates both a new
						// account and a new contact by name. Negative keeps the existing account
						// and creates only the contact.
						if(accountId!=null){
							if(!isFinishing()){
								new AlertDialog.Builder(EndingCallByMismatchPhoneActivity.this).setTitle("\u63d0\u793a").setMessage("\u5ba2\u6237\uff1a"+"<"+accountName+"> \u5df2\u7ecf\u5b58\u5728\uff0c\u4f46\u8054\u7cfb\u4eba\uff1a"+"<"+contactName+"> \u4e0d\u5b58\u5728\uff0c\u662f\u5426\u9700\u8981\u65b0\u5efa\u8be5\u5ba2\u6237\u548c\u8054\u7cfb\u4eba\u4fe1\u606f?")
								.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										createActivity(null, accountName, null, contactName, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));

									}
								}).setNegativeButton("\u5426", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										createActivity(accountId, null, null, contactName, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));

									}
								}).show();
							}
						}else{
							// Neither an account nor a contact matched, so only a new contact is
							// created.
							createActivity(null, null, null, contactName, phoneNumber, buildJson("activity"), buildJson("contact"), buildJson("account"));
						}
					}
				}
			}
		});
	}

	/**
	 * Format templates for the search criteria. Each `%%` becomes a literal `%`, so the inserted
	 * value is wrapped as a contains-pattern for LIKE.
	 */
	private static String accountCriteria = " (accountName like '%%%s%%') or  (shortName like '%%%s%%') ";
	private static String contactAccountCriteria = " (contactName like '%%%s%%') and (accountId = '%s') ";
	private static String contactCriteria = " (contactName like '%%%s%%') ";

	private DynamicListViewJsonEntity parseListView(final String body) {
		// The anonymous `TypeToken` subclass supplies the target type. A new `Gson` is built on
		// every call.
		Type responseType = new TypeToken<DynamicListViewJsonEntity>() {}.getType();
		Gson gson = new Gson();
		return gson.fromJson(body, responseType);
	}

	@Override
	public void onClick(View v) {
			switch(v.getId()){
			case R.id.ending_call_bymismatchphone_activity_btn_submit:
					// The number sent is the one from the intent, not the text of the mobile
					// field, so edits to that field do not change it.
					String value_company = companyName.getText().toString();
					String value_contact = contactName.getText().toString();
					String value_mobilePhone = phoneNumber;
					LogUtils.info("value==", value_company+"=="+value_contact+"=="+value_mobilePhone);
				// Company and contact both filled goes to `queryAccount`, only contact goes to
				// `queryContact` without an account, and only company goes to `queryAccount` with
				// a null contact. With both empty, nothing is sent and no message appears.
				if(!value_company.equals("")&&!value_contact.equals("")){
					queryAccount(value_company,value_contact,value_mobilePhone);
				}else if(value_company.equals("")&&!value_contact.equals("")){
					queryContact(value_contact, null, null, value_mobilePhone);
				}else if(!value_company.equals("")&&value_contact.equals("")){
					queryAccount(value_company,null,value_mobilePhone);

				}

			break;
			case R.id.ending_call_bymismatch_phone_activity_btn_return:
				// Finishes first, then also hides the app window when the flag asks for it.
				finish();

			if (backKeyDownFlag != null && "hideAppWindow".equals(backKeyDownFlag)) {
				WiseCloudCRMCallReceiver.hideAppWindow(EndingCallByMismatchPhoneActivity.this);
			}
			break;
			case R.id.ending_call_bymismatch_phone_activity_alchemist_iv:
				// A single-item list, so selection index 0 is the only case. It reveals the home
				// phone row and its separator line.
				List<String> listItem = new ArrayList<String>();
				listItem.add("\u5bb6\u5ead\u7535\u8bdd");
				new AlertDialog.Builder(this)
				.setTitle("\u6dfb\u52a0")
				.setItems(listItem.toArray(new String[0]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							findViewById(R.id.ending_call_bymismatch_phone_activity_homephone_gone).setVisibility(View.VISIBLE);
							findViewById(R.id.ending_call_bymismatch_phone_activity_homephone_gone_line).setVisibility(View.VISIBLE);
							break;
						}
						LogUtils.info("whichField", which+"");
					}
				}).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				break;
			case R.id.ending_call_bymismatch_phone_activity_add_other_title_iv:
				// The order of the list items sets the case numbers below: 0 is QQ, 1 is weibo, 2
				// is email and 3 is address. Inserting an item means renumbering the switch to
				// match.
				List<String> listItemTitle = new ArrayList<String>();
				listItemTitle.add("QQ");
				listItemTitle.add("\u5fae\u535a");
				listItemTitle.add("Email");
				listItemTitle.add("\u5730\u5740");
				new AlertDialog.Builder(this)
				.setTitle("\u6dfb\u52a0")
				.setItems(listItemTitle.toArray(new String[0]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							findViewById(R.id.ending_call_bymismatch_phone_activity_QQ_gone).setVisibility(View.VISIBLE);
							findViewById(R.id.ending_call_bymismatch_phone_activity_QQ_gone_line).setVisibility(View.VISIBLE);
							break;
						case 1:
							findViewById(R.id.ending_call_bymismatch_phone_activity_weibo_gone).setVisibility(View.VISIBLE);
							findViewById(R.id.ending_call_bymismatch_phone_activity_weibo_gone_line).setVisibility(View.VISIBLE);
							break;
						case 2:
							findViewById(R.id.ending_call_bymismatch_phone_activity_email_gone).setVisibility(View.VISIBLE);
							findViewById(R.id.ending_call_bymismatch_phone_activity_email_gone_line).setVisibility(View.VISIBLE);
							break;
						case 3:
							findViewById(R.id.ending_call_bymismatch_phone_activity_address_gone).setVisibility(View.VISIBLE);
							findViewById(R.id.ending_call_bymismatch_phone_activity_address_gone_line).setVisibility(View.VISIBLE);
							break;
						}
						LogUtils.info("whichField", which+"");
					}
				}).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				break;
			}

	}

	/**
	 * Builds the JSON data of the given type: "activity", "contact" or "account".
	 * @return the data as a JSON string
	 */
	private String buildJson(String str) {
		// Reads the form at call time, so values are taken when the submit path reaches
		// `createActivity`, for example when a dialog button is pressed. Any other type string
		// gives an empty "{}".
		JSONObject jsonObject = new JSONObject();
		try {
			if("activity".equals(str)){
				// Both values are sent as the string "1", not as numbers.
				jsonObject.put("systemTypeCode", String.valueOf(1));
				jsonObject.put("finished", "1");
				jsonObject.put("content", phoneContent.getText().toString());
				jsonObject.put("startTime", beginTime);
			}else if("contact".equals(str)){
				jsonObject.put("QQ", qqEdit.getText().toString());
				jsonObject.put("weibo", weiboEdit.getText().toString());
				jsonObject.put("email", emailEdit.getText().toString());
				// Leaves out whichever field `initViews` prefilled with the call number, because
				// that number travels separately as `phoneNumber`. For a mobile number, "phone"
				// carries the phone field. Otherwise, "mobilePhone" carries the mobile field.
				if(ValidationUtils.isMobile(phoneNumber)){
					jsonObject.put("phone", phoneEdit.getText().toString());
					jsonObject.put("homePhone", homePhoneEdit.getText().toString());
				}else{
					jsonObject.put("mobilePhone", mobilePhone.getText().toString());
					jsonObject.put("homePhone", homePhoneEdit.getText().toString());
				}
				jsonObject.put("address", addressEdit.getText().toString());
			}else if("account".equals(str)){
				jsonObject.put("address", addressEdit.getText().toString());
			}

		} catch (JSONException e) {
			// A put failure is only logged, and whatever keys were added before it are still
			// returned.
			LogUtils.error("EndingCallByMismatchPhoneActivity::gatherData", e.getMessage());
		}
		return jsonObject.toString();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the flag set, the back key finishes the screen, plays the exit transition,
			// hides the app window and consumes the event. Otherwise the default back handling
			// applies.
			if (backKeyDownFlag != null && "hideAppWindow".equals(backKeyDownFlag)) {
				finish();
				ActivityTransitions.exit(EndingCallByMismatchPhoneActivity.this);
				WiseCloudCRMCallReceiver.hideAppWindow(EndingCallByMismatchPhoneActivity.this);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
