/*
 * Collects a gold reward amount and a reason, checks the amount against the gold pool and the
 * account balance, and then either posts it to the server or hands the amounts back to the calling
 * page. The "fromPager" extra picks the mode. "GoldAwardSendProvider" loads balance and pool over
 * the network and rewards toUser, "FreshActivity" returns the amounts without a request, and any
 * other caller posts against an activityId. payMethodType is shared by the click handler, the text
 * watcher and the bottom pay-method popup, and it decides which amount fields show and what total
 * is displayed.
 */
package com.lordetor.android.activity.common;

import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.widget.GoogleIconTextView;

/**
 * Serves as its own click listener, as the text watcher for both amount fields and as the dismiss
 * listener for the pay-method popup, so every screen button and popup option is routed into the
 * single onClick switch.
 */
public class GoldRewardActivity extends BaseActivity implements TextWatcher,OnDismissListener {

	private RelativeLayout rootLayout;
	private TextView userView;
	private TextView accountBalanceDescribe;
	private TextView goldPoolDescribe;
	private EditText goldPoolEdit;
	private EditText accountBalanceEdit;
	private EditText contentEdit;
	private TextView goldNumShow;
	private TextView rewardButton;

	private String toUser;
	/**
	 * Coins available in the pool. It stays -1 when the extra is absent, and Integer.MAX_VALUE
	 * marks an uncapped pool, which means the pool-limit check in onClick can never fail.
	 */
	private int goldPool;
	private int accountBalance;
	private boolean uncapped;
	private boolean poolIsAvailable;
	private String activityId;

	private RelativeLayout userLayout,goldPoolLayout,accountBalanceLayout;

	/**
	 * 0 is gold pool, 1 is account balance and 2 is both. It starts at 0 from the field default,
	 * and bindUserName moves it to 1 when the pool can't be used.
	 */
	private int payMethodType;

	private String fromPager;

	/**
	 * Filled before the server call in GoldAwardSendProvider mode and kept in a field so the
	 * asynchronous success callback can return it with code 5002.
	 */
	private Intent resultIntent;
	private TextView paymentMethodText;
	private TextView paymentMethodChange;
	private PopupWindow payMethodPopup;
	private ImageView backButton;

	private RelativeLayout goldPoolOption;
	private RelativeLayout accountBalanceOption;
	private RelativeLayout mixtureOption;
	private GoogleIconTextView goldPoolDone;
	private GoogleIconTextView accountBalanceDone;
	private GoogleIconTextView mixtureDone;
	private GoogleIconTextView titleCloseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gold_reward_activity_layout);
		// The view lookups must run first, because bindListeners and loadIntentData dereference
		// the fields they fill.
		findViews();
		bindListeners();
		loadIntentData();
	}

	private void loadIntentData() {
		// Which page opened this activity
		fromPager = getIntent().getStringExtra("fromPager");

		String userName = getIntent().getStringExtra("userName");
		// In this mode the balance and pool come from two chained requests, so bindUserName runs
		// only after both responses. In the other mode every value comes from extras and the
		// labels are bound at once.
		if ("GoldAwardSendProvider".equals(fromPager)) {
			toUser = getIntent().getStringExtra("toUser");
			fetchUserGoldValue(userName);
		} else {
			activityId = getIntent().getStringExtra("activityId");
			uncapped = getIntent().getBooleanExtra("uncapped",false);
			// The -1 defaults apply when the caller omits these extras.
			goldPool = getIntent().getIntExtra("goldPool", -1);
			accountBalance = getIntent().getIntExtra("accountBalance", -1);
			poolIsAvailable = getIntent().getBooleanExtra("poolIsAvailable", false);
			goldNumShow.setText(String.format(getResources().getString(R.string.gold_reward_value),0));
			bindUserName(userName);
		}
	}

	private void bindUserName(String userName) {
		// The pool is offered only when it is available and non-zero. Otherwise the screen
		// switches to balance-only and shows just the balance field.
		if (poolIsAvailable && goldPool != 0) {
			setPayMethodLabel(R.string.gold_pool);
		} else {
			payMethodType = 1;
			setPayMethodLabel(R.string.account_balance);
			goldPoolLayout.setVisibility(View.GONE);
			accountBalanceLayout.setVisibility(View.VISIBLE);
		}
		// FreshActivity hides the recipient and reason fields. That mode never calls
		// submitGoldReward, so no reason is ever required there.
		if (!"FreshActivity".equals(fromPager)) {
			userView.setText(userName);
		} else  {
			userLayout.setVisibility(View.GONE);
			contentEdit.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {
		rewardButton.setOnClickListener(this);
		goldPoolEdit.addTextChangedListener(this);
		accountBalanceEdit.addTextChangedListener(this);
		paymentMethodChange.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	private void findViews() {
		userView = (TextView) findViewById(R.id.gold_reward_activity_user);
		goldPoolEdit = (EditText) findViewById(R.id.gold_reward_activity_gold_pool_edit_text);
		accountBalanceEdit = (EditText) findViewById(R.id.gold_reward_activity_account_balance_edit_text);
		contentEdit = (EditText) findViewById(R.id.gold_reward_activity_content);
		goldNumShow = (TextView) findViewById(R.id.gold_reward_activity_gold_num_show);
		rewardButton = (TextView) findViewById(R.id.gold_reward_activity_gold_reward_tv);
		paymentMethodChange = (TextView) findViewById(R.id.gold_reward_activity_payment_method_change);
		rootLayout = (RelativeLayout) findViewById(R.id.gold_reward_activity_layout);
		goldPoolLayout = (RelativeLayout) findViewById(R.id.gold_reward_activity_gold_pool);
		accountBalanceLayout = (RelativeLayout) findViewById(R.id.gold_reward_activity_account_balance);
		paymentMethodText = (TextView) findViewById(R.id.gold_reward_activity_payment_method);
		backButton = (ImageView) findViewById(R.id.gold_reward_activity_title_back_btn);
		userLayout = (RelativeLayout) findViewById(R.id.gold_reward_activity_user_layout);
	}

	@Override
	public void onClick(View v) {
		// Lets BaseActivity handle the click before the ids handled here.
		super.onClick(v);
		switch (v.getId()) {

		case R.id.gold_reward_activity_title_back_btn:
			finish();
			break;

		case R.id.gold_reward_activity_gold_reward_tv:
			// Both fields are read whatever the method is. Switching to a single method clears the
			// hidden field, so a stale hidden amount is not counted.
			int costPoolValue = parseAmount(goldPoolEdit);
			int costUserValue = parseAmount(accountBalanceEdit);
			// The checks run in order: pool limit, then balance limit, then a positive total. With
			// goldPool 50, a pool input of 60 and an empty balance field, the first check fails.
			// With both fields empty the total is 0, so the third check reports it.
			if (costPoolValue > goldPool) {
				ToastUtils.show(this, R.string.gold_pool_balance_is_insufficient);
			} else if (costUserValue > accountBalance) {
				ToastUtils.show(this, R.string.account_balance_is_insufficient);
			} else if (costPoolValue + costUserValue <= 0) {
				ToastUtils.show(this, R.string.not_less_than_1);
			} else {
				// Hides the soft keyboard before the request and its loading dialog.
				if ("GoldAwardSendProvider".equals(fromPager)) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
					resultIntent = new Intent();
					resultIntent.putExtra("goldValue",costPoolValue + costUserValue);
					resultIntent.putExtra("costPoolValue",costPoolValue);
					resultIntent.putExtra("costUserValue",costUserValue);
					resultIntent.putExtra("rewardInfo", contentEdit.getText().toString());
					// submitGoldReward also demands a non-empty reason, and it sets this intent as
					// the result only when the server reports success.
					submitGoldReward(costPoolValue + costUserValue,costPoolValue,costUserValue,true);
				} else if ("FreshActivity".equals(fromPager)) {
					Intent intent = new Intent();
					intent.putExtra("goldValue",costPoolValue + costUserValue);
					intent.putExtra("costPoolValue",costPoolValue);
					intent.putExtra("costUserValue",costUserValue);
					// Returns the amounts to the caller with code 5002 without contacting the
					// server.
					setResult(5002, intent);
					finish();
				} else {
					submitGoldReward(costPoolValue + costUserValue,costPoolValue,costUserValue,false);
				}
			}
			break;

		case R.id.gold_reward_activity_payment_method_change:
			showPayMethodPopup();
			break;

		// Popup ids arrive here because bindPopupListeners registers this activity on the popup's
		// views.
		case R.id.pay_methods_popup_layout_title_close:
			if (payMethodPopup != null && payMethodPopup.isShowing()) {
				payMethodPopup.dismiss();
			}
			break;

		case R.id.pay_methods_gold_pool:
			// Dismissing fires onDismiss, which restores the window opacity.
			payMethodPopup.dismiss();
			payMethodType = 0;
			goldPoolLayout.setVisibility(View.VISIBLE);
			accountBalanceLayout.setVisibility(View.GONE);
			setPayMethodLabel(R.string.gold_pool);
			// Clearing the hidden balance field keeps its old amount out of both the displayed
			// total and the onClick limit checks.
			accountBalanceEdit.setText(null);
			refreshGoldTotal();
			break;

		case R.id.pay_methods_account_balance:
			payMethodPopup.dismiss();
			payMethodType = 1;
			goldPoolLayout.setVisibility(View.GONE);
			accountBalanceLayout.setVisibility(View.VISIBLE);
			setPayMethodLabel(R.string.account_balance);
			goldPoolEdit.setText(null);
			refreshGoldTotal();
			break;

		case R.id.pay_methods_mixture:
			payMethodPopup.dismiss();
			payMethodType = 2;
			goldPoolLayout.setVisibility(View.VISIBLE);
			accountBalanceLayout.setVisibility(View.VISIBLE);
			// Mixture keeps the text in both fields and shows a fixed description instead of the
			// "use X" label.
			paymentMethodText.setText(R.string.mixture_pay_describe);
			refreshGoldTotal();
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the use_what_payment format with the chosen method's name.
	 */
	private void setPayMethodLabel(int methodResId) {
		paymentMethodText.setText(String.format(getResources().getString(R.string.use_what_payment),getResources().getString(methodResId)));
	}

	/**
	 * Adds only the inputs the current method uses. For example, with a pool input of 3 and a
	 * balance input of 4, mixture shows 7 while the pool method shows 3. An unknown type shows 0.
	 */
	private int refreshGoldTotal() {
		int costPoolValue = parseAmount(goldPoolEdit);
		int costUserValue = parseAmount(accountBalanceEdit);
		int totalValue = 0;
		switch (payMethodType) {
		case 0:
			totalValue = costPoolValue;
			break;
		case 1:
			totalValue = costUserValue;
			break;
		case 2:
			totalValue = costPoolValue + costUserValue;
			break;
		default:
			totalValue = 0;
			break;
		}
		goldNumShow.setText(String.format(getResources().getString(R.string.gold_reward_value),totalValue));
		return totalValue;
	}

	/**
	 * Empty text counts as 0. Text that is not a valid int, including values beyond the int range,
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private int parseAmount(EditText amountEdit) {
		String amountStr = amountEdit.getText().toString();
		return !TextUtils.isEmpty(amountStr) ? Integer.parseInt(amountStr) : 0;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Fires for edits in either amount field, keeping the displayed total current.
		refreshGoldTotal();
	}

	private void showPayMethodPopup() {
		// Closes any open popup before building a new one, so two never stack.
		if (payMethodPopup != null && payMethodPopup.isShowing()) {
			payMethodPopup.dismiss();
		}
		payMethodPopup = new PopupWindow(this);
		payMethodPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		payMethodPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		// A non-null background together with outside-touchable lets a touch outside close the
		// popup, and focusable lets the back key close it.
		payMethodPopup.setBackgroundDrawable(new BitmapDrawable());
		payMethodPopup.setOutsideTouchable(true);
		payMethodPopup.setTouchable(true);
		payMethodPopup.setFocusable(true);
		payMethodPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		payMethodPopup.setAnimationStyle(R.style.pay_methods_popup_anim_style);
		View contentView = LayoutInflater.from(this).inflate(R.layout.pay_methods_popup_layout, null);
		// Views are rebound on every show because a fresh layout is inflated each time.
		bindPopupViews(contentView);
		bindPopupListeners();
		refreshPopupTexts();
		payMethodPopup.setContentView(contentView);
		// Dim the activity while the popup is shown
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims the activity to 30% opacity. The onDismiss listener registered below restores full
		// opacity however the popup closes.
		params.alpha = 0.3f;
		getWindow().setAttributes(params);
		payMethodPopup.showAtLocation(rootLayout,Gravity.BOTTOM | Gravity.CLIP_HORIZONTAL,0,0);
		payMethodPopup.setOnDismissListener(this);
	}

	private void bindPopupViews(View contentView) {

		titleCloseButton = (GoogleIconTextView)contentView.findViewById(R.id.pay_methods_popup_layout_title_close);

		goldPoolOption = (RelativeLayout) contentView.findViewById(R.id.pay_methods_gold_pool);
		accountBalanceOption = (RelativeLayout) contentView.findViewById(R.id.pay_methods_account_balance);
		mixtureOption = (RelativeLayout) contentView.findViewById(R.id.pay_methods_mixture);

		goldPoolDone = (GoogleIconTextView) contentView.findViewById(R.id.pay_methods_gold_pool_done);
		accountBalanceDone = (GoogleIconTextView) contentView.findViewById(R.id.pay_methods_account_balance_done);
		mixtureDone = (GoogleIconTextView) contentView.findViewById(R.id.pay_methods_mixture_done);

		goldPoolDescribe = (TextView) contentView.findViewById(R.id.pay_methods_gold_pool_describe);
		accountBalanceDescribe = (TextView) contentView.findViewById(R.id.pay_methods_account_balance_describe);

		// Shows the check icon beside the currently selected method.
		switch (payMethodType) {
		case 0:
			goldPoolDone.setVisibility(View.VISIBLE);
			break;
		case 1:
			accountBalanceDone.setVisibility(View.VISIBLE);
			break;
		case 2:
			mixtureDone.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		// can't change to pay method of gold pool and mixture if gold pool is not available
		if (!poolIsAvailable) {
			goldPoolOption.setVisibility(View.GONE);
			mixtureOption.setVisibility(View.GONE);
		}
	}

	private void bindPopupListeners() {
		titleCloseButton.setOnClickListener(this);
		goldPoolOption.setOnClickListener(this);
		accountBalanceOption.setOnClickListener(this);
		mixtureOption.setOnClickListener(this);
	}

	private void refreshPopupTexts() {
		// An uncapped pool shows a label instead of the Integer.MAX_VALUE count.
		if (uncapped) {
			goldPoolDescribe.setText(R.string.un_capped);
		} else {
			goldPoolDescribe.setText(String.format(getResources().getString(R.string.available_gold_COINS),goldPool));
		}
		accountBalanceDescribe.setText(String.format(getResources().getString(R.string.available_balance),accountBalance));
	}

	/**
	 * Submit the gold reward
	 *
	 * @param value	Total gold value
	 * @param costPoolValue	Cost of gold pool
	 * @param costUserValue	Cost of account balance
	 * @param isGoldAward	Whether is GoldAward
	 */
	private void submitGoldReward(int value,int costPoolValue,int costUserValue,boolean isGoldAward) {
		// An empty reason stops here, before any dialog or request is made.
		String reason = contentEdit.getText().toString();
		if (TextUtils.isEmpty(reason)) {
			ToastUtils.show(this, R.string.gold_reward_reason_not_null);
			return;
		}
		String url = "mobileApp/createGoldReward";
		RequestParams params = new RequestParams();
		// GoldAward rewards go to a user through a separate endpoint. Other rewards are tied to
		// the activityId taken from the extras.
		if (isGoldAward) {
			url = "mobileGold/createGoldReward";
			params.put("toUser", toUser);
		} else {
			params.put("activityId", activityId);
		}
		params.put("goldValue", value);
		params.put("costPoolValue", costPoolValue);
		params.put("costUserValue", costUserValue);
		params.put("content", reason);

		// This loading dialog is dismissed inside onSuccess.
		DialogUtils.createLoadingDialog(this).show();
		HttpUtils.post(url, params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);
				DialogUtils.dismissLoadingDialog();
				// There are three outcomes. An error message is shown as it is, a "success" key
				// shows its value and closes the screen with a result, and any other response
				// shows a generic error and leaves the screen open.
				if (JsonUtils.isError(response)) {
					Toast.makeText(GoldRewardActivity.this, JsonUtils.getErrorMessage(response), Toast.LENGTH_SHORT).show();
				} else if (JsonUtils.hasKey(response, "success")) {
					Toast.makeText(GoldRewardActivity.this, JsonUtils.getValue(response, "success"), Toast.LENGTH_SHORT).show();
					if ("GoldAwardSendProvider".equals(fromPager)) {
						// resultIntent was filled in onClick before this request was sent.
						setResult(5002, resultIntent);
					} else {
						setResult(Activity.RESULT_OK);
					}
					GoldRewardActivity.this.finish();
				} else {
					Toast.makeText(GoldRewardActivity.this,getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onDismiss() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Restores the full opacity that showPayMethodPopup lowered to 0.3.
		params.alpha = 1f;
		getWindow().setAttributes(params);
	}


	/**
	 * Get the account balance
	 */
	private void fetchUserGoldValue(final String userName) {
		// On an error response the chain stops here, so the pool is never fetched and bindUserName
		// never runs.
		HttpUtils.post("mobileApp/getUserGoldValue", null, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(GoldRewardActivity.this, JsonUtils.getErrorMessage(response));
					return;
				}
				Map<?, ?> map = JsonUtils.toMap(response);
				// The balance arrives as a string in the map and is parsed to an int.
				accountBalance = Integer.parseInt((String) map.get("userGoldValue"));
				fetchUserGoldPool(userName);
			}
		});
	}

	/**
	 * Get the gold pool; an empty value marks the pool as not available
	 */
	private void fetchUserGoldPool(final String userName) {
		HttpUtils.post("mobileApp/getUserGoldPool", null, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// An empty or missing userGoldPool marks the pool unavailable, and bindUserName
				// then falls back to balance-only.
				if (TextUtils.isEmpty((CharSequence) JsonUtils.toMap(response).get("userGoldPool"))) {
					poolIsAvailable = false;
					goldPool = 0;
					uncapped = false;
				} else {
					poolIsAvailable = true;
					goldPool = Integer.parseInt(JsonUtils.toMap(response).get("userGoldPool"));
					// Integer.MAX_VALUE is the marker for an uncapped pool, which also disables
					// the pool-limit check in onClick.
					if (goldPool == Integer.MAX_VALUE) {
						uncapped = true;
					}
				}
				bindUserName(userName);
			}
		});
	}
}
