/*
 * Runs an attendance sign-in or sign-out screen: it waits for a Baidu location fix, asks the
 * server whether and where the user may sign, then posts the sign together with a note that is
 * optional or required. Control runs onCreate → startLocation → LocationListener.onReceiveLocation
 * → loadSignInStatus, which may fall back to loadSignInStatusFallback; these set the shared flags
 * hasRuleError, hasStatusError, errorType, statusErrorMessage and useMobileAppApi. The sign button
 * reads those flags to block the user, warn them or open showNoteDialog, whose confirm button
 * calls submitAttendance or submitAttendanceMobileApp. On success openSignComplete starts the
 * completion screen, sign-ins also store their time through saveSignInTime, and the activity
 * finishes.
 */
package com.lordetor.android.activity.crm.signin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SignFragmentSignInActivity extends BaseActivity {

	private Button cancelButton;
	private Button signButton;
	private TextView signerLabel;
	private TextView signerName;
	private TextView signerDepartment;
	private TextView locationText;
	private TextView signPointLabel;
	private TextView signPointText;
	private TextView signState;

	/**
	 * Error text from the mobileAttendance/initView error branch; the sign button toasts it when
	 * errorType is neither "privilege" nor "NoRules".
	 */
	private String ruleErrorMessage;

	BaiduMap map;
	LocationClient locationClient;
	MapView mapView = null;
	public LocationListener locationListener = new LocationListener(); // 定位监听
	private View popView = null;
	private InfoWindow infoWindow;
	// 定位相关信息
	private String city;
	private String addressName;
	private String address;
	/**
	 * Latitude and longitude of the latest fix; they are sent to the status check and joined as
	 * "lat,lng" in the submit calls, so they stay 0.0 until the listener runs.
	 */
	private double latitude;
	private double longitude;

	private LatLng latLng;

	/**
	 * Read from the launching intent in initViews; every request and label branches on "signIn" or
	 * "signOut", and the code calls equals on it, so the extra must be present.
	 */
	private String signType;

	/**
	 * Set when a status check returns an error; the sign button then makes a note mandatory unless
	 * the message says the user has already signed.
	 */
	private boolean hasStatusError = false;

	/**
	 * Set when the server reports an errorType or a schedule-level error; while true the sign
	 * button only shows a toast and never submits.
	 */
	private boolean hasRuleError = false;

	/**
	 * Server error category; "privilege" and "NoRules" map to fixed toasts, and any other value
	 * falls back to ruleErrorMessage or a generic message.
	 */
	private String errorType = "";

	private String statusErrorMessage;

	/**
	 * Filled from the "attendanceSchedule" key of the initView response and sent with
	 * submitAttendance; it stays empty when that key is absent.
	 */
	private String attendanceScheduleId = "";//规则id

	/**
	 * Chosen by the status check: true after mobileAttendance/initView returns a class name, false
	 * when it falls back, so the submit call matches the endpoint that answered.
	 */
	private boolean useMobileAppApi = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_activity);
		cancelButton = (Button) findViewById(R.id.sign_in_activity_cancel_btn);
		signButton = (Button) findViewById(R.id.sign_in_activity_signBtn);
		signerLabel = (TextView) findViewById(R.id.sign_in_activity_signer_text);
		signerName = (TextView) findViewById(R.id.sign_in_activity_signer_name);
		locationText = (TextView) findViewById(R.id.sign_in_activity_location);
		signerDepartment = (TextView) findViewById(R.id.sign_in_activity_signer_department);
		signPointText = (TextView) findViewById(R.id.sign_in_activity_sign_point);
		signPointLabel = (TextView) findViewById(R.id.sign_in_activity_sign_point_text);
		signState = (TextView) findViewById(R.id.sign_in_activity_sign_state);
		mapView = (MapView) findViewById(R.id.sign_in_activity_bmapView);
		// The map is taken before startLocation and hideZoomControls, both of which use it or its
		// view.
		map = mapView.getMap();

		initViews();
		// Starting location here also shows a loading dialog that stays up until the first
		// non-null fix arrives.
		startLocation();
		hideZoomControls();

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		signButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rule errors take priority: even when a status error is also set, the user gets
				// only a toast and no note dialog.
				if (hasRuleError) {
					if ("privilege".equals(errorType)) {
						Toast.makeText(SignFragmentSignInActivity.this, "没有权限", Toast.LENGTH_SHORT).show();
					} else if ("NoRules".equals(errorType)) {
						Toast.makeText(SignFragmentSignInActivity.this, "未设置规则不能签到/签退", Toast.LENGTH_SHORT).show();
					} else if (ruleErrorMessage != null && !"".equals(ruleErrorMessage)) {
						Toast.makeText(SignFragmentSignInActivity.this, ruleErrorMessage,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SignFragmentSignInActivity.this, "不能重复签到/签退",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (hasStatusError) {
						// An error containing "已经签到" means a repeated sign, so only the message is
						// shown; any other status error opens the dialog with the note made
						// mandatory.
						if (statusErrorMessage.contains("已经签到")) {
							Toast.makeText(SignFragmentSignInActivity.this, statusErrorMessage, Toast.LENGTH_SHORT)
									.show();
						} else {
							showNoteDialog(true);
						}
					} else {
						showNoteDialog(false);
					}
				}
			}
		});
	}

	/**
	 * Kept as a field so the confirm listener reads the field of the most recently inflated
	 * dialog.
	 */
	private EditText noteEditText;

	/**
	 * Builds a custom dialog for the sign note; isAbnormal is true when the status check reported
	 * an error, and then an empty note is rejected with a toast and the dialog stays open.
	 */
	private void showNoteDialog(final boolean isAbnormal) {
		View view = LayoutInflater.from(this).inflate(R.layout.add_sign_notes_dialog_view, null);
		TextView title = (TextView) view.findViewById(R.id.add_sign_notes_dialog_title);
		noteEditText = (EditText) view.findViewById(R.id.add_sign_notes_dialog_view_edt);
		TextView cancleTextView = (TextView) view.findViewById(R.id.add_sign_notes_dialog_view_cancle);
		TextView sureTextView = (TextView) view.findViewById(R.id.add_sign_notes_dialog_view_sure);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.add_sign_notes_dialog_layout);
		title.setText("添加备注信息");
		// Only the inner layout is added to the dialog below, not the inflated root view.
		final Dialog dialog = new Dialog(this, R.style.exit_dialog_style);// 创建自定义样式dialog
		// 触摸对话框外部可取消
		dialog.setCanceledOnTouchOutside(true);
		cancleTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		sureTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String noteContent = noteEditText.getText().toString();
				// A non-empty note always submits; an empty one submits only when isAbnormal is
				// false, so both branches dismiss the dialog before posting.
				if (!"".equals(noteContent)) {
					dialog.dismiss();
					// useMobileAppApi true sends the sign to mobileAttendance/attendance, false
					// sends it straight to mobileApp/mobileAttendance.
					if (useMobileAppApi) {
						submitAttendance(noteContent);
					}else{
						submitAttendanceMobileApp(noteContent);
					}
					
				} else if (isAbnormal) {
					Toast.makeText(SignFragmentSignInActivity.this, "当前考勤异常，必须填写备注信息", Toast.LENGTH_SHORT).show();
				} else {
					dialog.dismiss();
					if (useMobileAppApi) {
						submitAttendance(noteContent);
					}else{
						submitAttendanceMobileApp(noteContent);
					}
				}
			}
		});
		// Replaces the cancel listener set above with one that does the same dismiss.
		cancleTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 为对话框设置内容
		dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		// Width is set after the content is added and before show; for a 1080-pixel-wide display
		// the dialog becomes 864 pixels.
		setDialogWidth(dialog, this);

		dialog.show();
	}

	/**
	 * 设置dialog的宽度
	 */
	private static void setDialogWidth(Dialog dialog, Context context) {
		Window dialogWindow = dialog.getWindow();
		// Casts the context to Activity, so callers must pass an activity; this class passes
		// itself.
		int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// The fraction is truncated to int, so 0.80 × 1079 = 863.2 gives 863.
		p.width = (int) (width * 0.80);
		dialogWindow.setAttributes(p);
	}

	/**
	 * 提交签到
	 */
	private void submitAttendance(final String noteContent) {
		RequestParams params = new RequestParams();
		params.put("attendanceScheduleId", attendanceScheduleId);
		// When signType is neither value, only the schedule id is sent.
		if (signType.equals("signIn")) {
			params.put("type", "0");
			params.put("onPosition", address);
			params.put("onLngLat", (latitude) + "," + (longitude));
			params.put("workOnDesc", noteContent);
		} else if (signType.equals("signOut")) {
			params.put("type", "1");
			params.put("offPosition", address);
			params.put("offLngLat", (latitude) + "," + (longitude));
			params.put("workOffDesc", noteContent);
		}

		HttpUtils.post("mobileAttendance/attendance", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				if (!JsonUtils.isValid(responseString)) {
					Toast.makeText(SignFragmentSignInActivity.this, "签到/签退失败", Toast.LENGTH_SHORT).show();
				} else {
					if (JsonUtils.isError(responseString)) {
						JSONTokener jsonTokener = new JSONTokener(responseString);
						try {
							JSONObject json = (JSONObject) jsonTokener.nextValue();
							String error = json.getString("error");
							Toast.makeText(SignFragmentSignInActivity.this, error, Toast.LENGTH_SHORT).show();
						} catch (JSONException e1) {
							e1.printStackTrace();

						}
					} else if ("".equals(responseString) || "{}".equals(responseString)) {
						submitAttendanceMobileApp(noteContent);
					} else {
						if (JsonUtils.hasKey(responseString, "success")) {

							// The stored sign-in time comes from the device clock at the moment
							// the reply arrives, not from the server.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date curDate = new Date();
							final String startWorkTime = formatter.format(curDate);
							// The completion screen starts before this activity finishes, so the
							// user lands on it after the toast.
							openSignComplete(responseString);
							if (signType.equals("signIn")) {

								Toast.makeText(SignFragmentSignInActivity.this, "签到成功", Toast.LENGTH_SHORT).show();
								saveSignInTime(startWorkTime);
								finish();
							} else if (signType.equals("signOut")) {
								Toast.makeText(SignFragmentSignInActivity.this, "签退成功", Toast.LENGTH_SHORT).show();
								finish();
							}
						} else {
							Toast.makeText(SignFragmentSignInActivity.this, "签到/签退失败", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

		});

	}

	/**
	 * 提交签到(mobileApp接口)
	 */
	private void submitAttendanceMobileApp(final String noteContent) {
		RequestParams params = new RequestParams();
		params.put("action", "attendance");
		if (signType.equals("signIn")) {
			params.put("type", "0");
			params.put("onPosition", address);
			params.put("onLngLat", (latitude) + "," + (longitude));
			params.put("workOnDesc", noteContent);
		} else if (signType.equals("signOut")) {
			params.put("type", "1");
			params.put("offPosition", address);
			params.put("offLngLat", (latitude) + "," + (longitude));
			params.put("workOffDesc", noteContent);
		}

		HttpUtils.post("mobileApp/mobileAttendance", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				if (JsonUtils.isError(responseString)) {
					JSONTokener jsonTokener = new JSONTokener(responseString);
					try {
						JSONObject json = (JSONObject) jsonTokener.nextValue();
						String error = json.getString("error");
						Toast.makeText(SignFragmentSignInActivity.this, error, Toast.LENGTH_SHORT).show();
					} catch (JSONException e1) {
						e1.printStackTrace();

					}
				} else {
					JSONTokener jsonTokener = new JSONTokener(responseString);
					try {
						JSONObject json = (JSONObject) jsonTokener.nextValue();
						// A reply without "sequence" throws here, which lands in the catch, so no
						// success toast is shown and the activity stays open.
						String sequence = json.getString("sequence");
						String startWorkTime = null;
						// The optional times are read only when the key exists, otherwise they
						// stay null; startWorkTime is passed on to saveSignInTime as received.
						if (JsonUtils.hasKey(responseString,"startWorkTime")) {
							startWorkTime = json.getString("startWorkTime");
						}
						String endWorkTime =null;
						if (JsonUtils.hasKey(responseString,"endWorkTime")) {
							endWorkTime = json.getString("endWorkTime");
						}
						String workTime =null;
						if (JsonUtils.hasKey(responseString,"workTime")) {
							workTime = json.getString("workTime");
						}
						openSignComplete(responseString);
						if (signType.equals("signIn")) {
							
							Toast.makeText(SignFragmentSignInActivity.this, "签到成功", Toast.LENGTH_SHORT).show();
							saveSignInTime(startWorkTime);
							finish();
						} else if (signType.equals("signOut")) {
							Toast.makeText(SignFragmentSignInActivity.this, "签退成功", Toast.LENGTH_SHORT).show();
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
	 * Opens the completion page with what the server answered for this sign.
	 */
	private void openSignComplete(String response) {
		Intent intent = new Intent(this, SignFragmentSignCompleteActivity.class);
		intent.putExtra("signType", signType);
		for (String key : new String[] {"attendanceId", "sequence", "startWorkTime", "endWorkTime", "workTime"}) {
			intent.putExtra(key, JsonUtils.getValue(response, key));
		}
		// The address goes under "signInPoint" for sign-ins and under "signOutPoint" for every
		// other signType.
		intent.putExtra(signType.equals("signIn") ? "signInPoint" : "signOutPoint", address);
		startActivity(intent);
	}

	/**
	 * 保存签到时间
	 */
	@SuppressWarnings("deprecation")
	private void saveSignInTime(String startWorkTime) {

		long signInLongTime;
		Date startDate = DateUtils2.parse(startWorkTime);

		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(System.currentTimeMillis());
		time.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// Hour and minute come from the deprecated Date getters, which read in the device's
		// default zone; a start time of 08:35:12 is stored as today 08:35:00.000.
		time.set(Calendar.MINUTE, startDate.getMinutes());
		time.set(Calendar.HOUR_OF_DAY, startDate.getHours());
		// Seconds and milliseconds are cleared so the stored value falls on a whole minute.
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		long date1 = time.getTimeInMillis();
		signInLongTime = date1;

		SharedPreferences sp = getSharedPreferences("noteSwitchDate", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isSave", true);
		editor.putLong("signInLongTime", signInLongTime);
		// commit writes synchronously, so the value is on disk before the activity finishes.
		editor.commit();
	}

	/**
	 * 判断是否已经签到过
	 */
	private void loadSignInStatus() {

		// Stopping the client means the 1000 ms scan leads to one status check, made with the
		// first fix.
		locationClient.stop();
		RequestParams params = new RequestParams();
		if (signType.equals("signIn")) {
			params.put("type", "0");
		} else if (signType.equals("signOut")) {
			params.put("type", "1");
		}
		params.put("locationLat", Double.valueOf(latitude));
		params.put("locationLng", Double.valueOf(longitude));

		HttpUtils.post("mobileAttendance/initView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				

				String className = "";
				boolean classNameFlag = false;
				boolean ruleScheduleFlag = false;
				ruleScheduleFlag = JsonUtils.hasKey(responseString, "attendanceSchedule");
				classNameFlag = JsonUtils.hasKey(responseString, "className");
				if (classNameFlag) {
					className = JsonUtils.getValue(responseString, "className");
				}

				if (ruleScheduleFlag) {
					attendanceScheduleId = JsonUtils.getValue(responseString, "attendanceSchedule");
				}

				
				// A non-empty "className" marks this endpoint as valid for the user; the reply is
				// then checked for an errorType and an error message.
				if (classNameFlag && !"".equals(className)) {
					// This tokener is consumed once, in whichever of the two branches below runs;
					// the errorType parse uses a separate tokener.
					JSONTokener jsonTokener = new JSONTokener(responseString);
					if (JsonUtils.hasKey(responseString, "errorType")) {
						hasRuleError = true;
						try {
							JSONObject json = (JSONObject) new JSONTokener(responseString).nextValue();
							errorType = json.getString("errorType");

						} catch (JSONException e1) {
							e1.printStackTrace();

						}
					}

					if (JsonUtils.isError(responseString)) {
						hasStatusError = true;
						try {
							JSONObject json = (JSONObject) jsonTokener.nextValue();
							statusErrorMessage = json.getString("error");
							boolean isAddressError = false;
							// Any non-empty error message counts as an address error unless the
							// reply has an explicit "address-error" boolean that overrides it.
							if (statusErrorMessage != null && !"".equals(statusErrorMessage)) {
								isAddressError = true;
							}
							if (JsonUtils.hasKey(responseString, "address-error")) {
								isAddressError = json.getBoolean("address-error");
							}
							Toast.makeText(SignFragmentSignInActivity.this, statusErrorMessage, Toast.LENGTH_SHORT)
							.show();
							// With an address error, or no "addressName" in the reply, the error
							// text replaces the sign point and the state shows as invalid in red
							// bold.
							if (isAddressError || !JsonUtils.hasKey(responseString, "addressName")) {
								signPointText.setText(statusErrorMessage);
								signState.setTextColor(Color.parseColor("#F54A26"));
								signState.getPaint().setFakeBoldText(true);
								signState.setText("无效");
								
							} else {
								addressName = json.getString("addressName");
								String lat = json.getString("attendancelat");
								String lng = json.getString("attendancelng");
								showSignPoint(addressName, lat, lng);
							}

						} catch (JSONException e1) {
							e1.printStackTrace();

						}
					} else {
						hasStatusError = false;
						try {
							JSONObject json = (JSONObject) jsonTokener.nextValue();
							addressName = json.getString("addressName");
							String lat = json.getString("attendancelat");
							String lng = json.getString("attendancelng");

							showSignPoint(addressName, lat, lng);

						} catch (JSONException e1) {
							e1.printStackTrace();

						}
					}
					useMobileAppApi = true;
				} else if(JsonUtils.isError(responseString)){
					hasRuleError = true;
					hasStatusError = true;
					ruleErrorMessage = JsonUtils.getValue(responseString, "error");

					boolean isAddressError = false;
					if (ruleErrorMessage != null && !"".equals(ruleErrorMessage)) {
						isAddressError = true;
					}
					if (JsonUtils.hasKey(responseString, "address-error")) {
						String addressError = "";
						addressError = JsonUtils.getValue(responseString, "address-error");
						// Here "address-error" is read as a string, and only the exact text "true"
						// keeps the address error on.
						isAddressError = addressError != null && "true".equals(addressError);
					}

					Toast.makeText(SignFragmentSignInActivity.this, ruleErrorMessage, Toast.LENGTH_SHORT).show();
					
					if(isAddressError || !JsonUtils.hasKey(responseString, "addressName")){
						signPointText.setText(ruleErrorMessage);
						signState.setTextColor(Color.parseColor("#F54A26"));
						signState.getPaint().setFakeBoldText(true);
						signState.setText("无效");
					}else{
						
						addressName =  JsonUtils.getValue(responseString, "addressName");
						String lat = JsonUtils.getValue(responseString, "attendancelat");
						String lng = JsonUtils.getValue(responseString, "attendancelng");
						showSignPoint(addressName, lat, lng);
					}
				} else{
					// 未返回班次信息时改用mobileApp接口
					useMobileAppApi = false;
					loadSignInStatusFallback();
				}
			}

		});
	}

	/**
	 * 判断是否已经签到过(mobileApp接口)
	 */
	private void loadSignInStatusFallback() {

		locationClient.stop();
		RequestParams params = new RequestParams();
		params.put("action", "initView");
		if (signType.equals("signIn")) {
			params.put("type", "0");
		} else if (signType.equals("signOut")) {
			params.put("type", "1");
		}
		params.put("locationLat", Double.valueOf(latitude));
		params.put("locationLng", Double.valueOf(longitude));

		HttpUtils.post("mobileApp/mobileAttendance", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				boolean addressError = false;
				JSONTokener jsonTokener = new JSONTokener(responseString);
					if (JsonUtils.hasKey(responseString, "errorType")) {
						hasRuleError = true;
						try {
							JSONObject json = (JSONObject) new JSONTokener(responseString).nextValue();
							errorType = json.getString("errorType");

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					
					

					if (JsonUtils.isError(responseString)) {
						hasStatusError = true;
						try {
							JSONObject json = (JSONObject) jsonTokener.nextValue();
							statusErrorMessage = json.getString("error");
							// The address error here is set only when the error text itself is
							// "true".
							if (statusErrorMessage != null && "true".equals(statusErrorMessage)) {
								addressError = true;
							}

							Toast.makeText(SignFragmentSignInActivity.this, statusErrorMessage,
									Toast.LENGTH_SHORT).show();
							
							// Without a "name" key the error text is shown as the sign point and
							// the state as invalid.
							if(addressError || !JsonUtils.hasKey(responseString, "name")){
								signPointText.setText(statusErrorMessage);
								signState.setTextColor(Color.parseColor("#F54A26"));
								signState.getPaint().setFakeBoldText(true);
								signState.setText("无效");
							} else {
								addressName = json.getString("name");
								String lat = json.getString("attendancelat");
								String lng = json.getString("attendancelng");
								showSignPoint(addressName, lat, lng);
							}
							
						
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					} else {
						// Clearing the flag matters because earlier replies may have set it;
						// hasRuleError is never cleared here.
						hasStatusError = false;
						try {
							JSONObject json = (JSONObject) jsonTokener.nextValue();
							addressName = json.getString("name");
							String lat = json.getString("attendancelat");
							String lng = json.getString("attendancelng");
							showSignPoint(addressName, lat, lng);
						} catch (JSONException e1) {
							e1.printStackTrace();

						}
					}
				}

		});
	}

	/**
	 * Looks through the map view's direct children for the first ZoomControls and hides it;
	 * nothing changes when none is found.
	 */
	private void hideZoomControls() {
		int count = mapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < count; i++) {
			View child = mapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		if (zoom != null) {
			zoom.setVisibility(View.GONE);
		}

	}

	/**
	 * The server sends the coordinates as strings, so parseDouble throws NumberFormatException on
	 * text that is not a number; the marker is added without removing earlier ones.
	 */
	private void showSignPoint(final String addressName, String lat, String lng) {
		Double latDouble = Double.parseDouble(lat);
		Double lngDouble = Double.parseDouble(lng);

		final LatLng point = new LatLng(latDouble, lngDouble);

		signPointText.setText(addressName);
		// The state is marked valid but its colour and bold set by an earlier invalid result are
		// not reset.
		signState.setText("有效");
		MarkerOptions markerOptions = new MarkerOptions().position(point).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding));
		map.addOverlay(markerOptions);
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(point));

		showInfoWindow(point, addressName);
	}

	private void showInfoWindow(final LatLng point, final String addressName) {
		popView = createPopView(addressName);
		// The pop view is drawn into a bitmap and shown above the point with a vertical offset of
		// -47, with no click listener.
		infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(popView), point, -47, null);
		map.showInfoWindow(infoWindow);
	}

	private View createPopView(final String text) {
		View view = getLayoutInflater().inflate(R.layout.common_map_location_popview, null);
		TextView btnColse = (TextView) view.findViewById(R.id.marker_title);
		btnColse.setVisibility(View.GONE);
		final TextView tvContent = (TextView) view.findViewById(R.id.marker_text);
		tvContent.setText(text);
		return view;
	}

	private void initViews() {
		// signType must be "signIn" or "signOut" for the labels to change; other values leave the
		// layout's defaults.
		signType = getIntent().getStringExtra("signType");
		if (signType.equals("signIn")) {
			signerLabel.setText("签到人:");
			signPointLabel.setText("签到点:");
			signButton.setText("我要签到");
		} else if (signType.equals("signOut")) {
			signerLabel.setText("签退人:");
			signPointLabel.setText("签退点:");
			signButton.setText("我要签退");
		}
		// The name field shows the current user id and the department field shows the user name in
		// parentheses.
		signerName.setText(WiseApplication.getCurrentUserId());
		signerDepartment.setText("(" + WiseApplication.getUserName() + ")");
	}

	private void startLocation() {
		map.setMyLocationEnabled(true);
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A 1000 ms scan span asks for repeated fixes; loadSignInStatus stops the client after the
		// first one it receives.
		option.setScanSpan(1000);
		option.setIsNeedAddress(true); // 地址信息
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		locationClient.setLocOption(option);
		locationClient.start();
		// The dialog is dismissed through DialogUtils.dismissLoadingDialog when a non-null fix
		// arrives.
		DialogUtils.createLoadingDialog(this).show();
	}

	public class LocationListener extends BDAbstractLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location is ignored, so the loading dialog stays open and no status check
			// runs.
			if (location != null) {
				city = location.getCity();
				address = location.getAddrStr();
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				// The direction is fixed at 100 degrees for the location marker, and the accuracy
				// circle uses the fix radius.
				MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(100)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude())
						.build();
				map.setMyLocationData(locData);
				latLng = new LatLng(location.getLatitude(), location.getLongitude());
				map.setMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
				locationText.setText(address);
				DialogUtils.dismissLoadingDialog();
				// The address, latitude and longitude fields are set above before this call reads
				// them.
				loadSignInStatus();

			}
		}
	}

	@Override
	protected void onDestroy() {
		// The client is stopped again here, which also covers leaving the screen before any fix
		// arrived.
		locationClient.stop();
		map.setMyLocationEnabled(false);
		mapView.onDestroy();
		// The map view reference is cleared after destroying it; other code must not use mapView
		// after onDestroy.
		mapView = null;
		super.onDestroy();
	}
}
