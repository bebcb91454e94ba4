/*
 * Settings screen fragment. It links each settings row to its own screen and links two switches to
 * push registration and to the push notification style. In onCreateView the views are found, both
 * switches are set on, any saved switch state is restored, and only then is this fragment attached
 * as the switch listener. onActivityCreated adds the row click handlers. Each switch change
 * updates push behaviour and then saves both switch states to the "noteSwitchDate" preferences.
 * onResume refreshes the gesture password label from preferences.
 */
package com.lordetor.android.activity.common;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.pushchat.client.util.ChatPushManager;
import com.lordetor.android.activity.pushchat.util.prefs.PreferenceStore;
import com.lordetor.android.layout.components.FlatSwitch;
import com.lordetor.android.setting.ClearCatchActivity;
import com.lordetor.android.setting.FlipScreenSettingActivity;
import com.lordetor.android.setting.OpenGesturePasswordActivity;
import com.lordetor.android.setting.ResetAndOpenGestureActivity;
import com.lordetor.android.setting.SettingAboutActivity;
import com.lordetor.android.setting.SettingSuggestionFeedbackAcyivity;
import com.lordetor.android.setting.UpdateActivity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import org.apache.http.Header;

/**
 * Implements the checked-change callback itself, so both switches share one onCheckedChanged that
 * tells them apart by view id.
 */
public class SettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private ImageView menuButton;
    private RelativeLayout updateButton,aboutButton,emptyCacheButton,logoffButton,feedbackButton,gesturePasswordButton,flipScreenButton;
	private FlatSwitch pushMessageSwitch,pushVoiceSwitch;
	private TextView gesturePasswordState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// Inflated with a null parent, so the view is not attached to the container here. The
		// returned view is what the fragment displays.
		View rootView=inflater.inflate(R.layout.setting_fragment, null);
		menuButton=(ImageView)rootView.findViewById(R.id.setting_activity_menubtn);
		updateButton=(RelativeLayout)rootView.findViewById(R.id.setting_activity_updatebtn);
		aboutButton=(RelativeLayout)rootView.findViewById(R.id.setting_activity_aboutbtn);
		emptyCacheButton=(RelativeLayout)rootView.findViewById(R.id.setting_activity_emptycatchbtn);
		logoffButton=(RelativeLayout)rootView.findViewById(R.id.setting_activity_logoffbtn);
		feedbackButton=(RelativeLayout)rootView.findViewById(R.id.setting_activity_feedbackbtn);
		pushMessageSwitch=(FlatSwitch)rootView.findViewById(R.id.setting_activity_push_messagebtn);
		pushVoiceSwitch=(FlatSwitch)rootView.findViewById(R.id.setting_activity_push_voicebtn);
		flipScreenButton=(RelativeLayout)rootView.findViewById(R.id.setting_activity_flipscreenbtn);
		gesturePasswordButton=(RelativeLayout) rootView.findViewById(R.id.setting_activity_gesture_password);
		gesturePasswordState=(TextView) rootView.findViewById(R.id.setting_activity_gesture_password_state);
		
		// Both switches start on. restoreSwitchState only overrides this when a save exists, so on
		// first launch both show on.
		pushMessageSwitch.setChecked(true);
		pushVoiceSwitch.setChecked(true);
		restoreSwitchState();
		// The listener is attached after restoring so that the setChecked calls above do not
		// trigger binding, notification changes or a save.
		pushMessageSwitch.setOnCheckedChangeListener(this);
		pushVoiceSwitch.setOnCheckedChangeListener(this);
		
		//true开启状态---显示已开启
		if(isGestureOpen()){
			gesturePasswordState.setText(getString(R.string.setting_activity_already_start_using));
		}else{
			gesturePasswordState.setText(getString(R.string.setting_activity_already_not_start_using));
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The menu button closes the host activity and then plays the exit transition on
				// it.
				getActivity().finish() ;
				ActivityTransitions.exit(getActivity());
			}
	
		});
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent i=new Intent();
				i.setClass(getActivity(),UpdateActivity.class);
				// Unlike the other rows, this starts its activity without calling
				// ActivityTransitions.enter.
				getActivity().startActivity(i);
			}
	
		});
		
		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(getActivity(),SettingAboutActivity.class);
				getActivity().startActivity(i);
				ActivityTransitions.enter(getActivity());
			}
	
		});
		
		emptyCacheButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(getActivity(),ClearCatchActivity.class);
				getActivity().startActivity(i);
				ActivityTransitions.enter(getActivity());
			}
	
		});
		
		logoffButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 // Logging off only shows a confirmation dialog here. What happens on confirm is
				 // decided inside DialogUtils using the "logoff" tag.
				 DialogUtils.createConfirmDialog(getActivity(), "是否要注销当前应用", "logoff", null).show();
			}
	
		});
		
		
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(getActivity(),SettingSuggestionFeedbackAcyivity.class);
				getActivity().startActivity(i);
				ActivityTransitions.enter(getActivity());
			}
	
		});
		
		flipScreenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(getActivity(), FlipScreenSettingActivity.class);
				getActivity().startActivity(i);
				ActivityTransitions.enter(getActivity());
			}
	
		});
		//手势解锁
		gesturePasswordButton.setOnClickListener(new View.OnClickListener() {  //手势密码开关
			@Override
			public void onClick(View v) {

				//true开启->重设和关闭
				if (isGestureOpen()||(!isGestureOpen()&&hasGestureState())) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ResetAndOpenGestureActivity.class);
					getActivity().startActivity(intent);
					ActivityTransitions.enter(getActivity());

				} else {  //false关闭->开启
					Intent intent = new Intent();
					intent.setClass(getActivity(), OpenGesturePasswordActivity.class);
					getActivity().startActivity(intent);
					ActivityTransitions.enter(getActivity());
				}
			}
		});

	}
	
	private boolean isGestureOpen(){	//true开启状态---显示已开启
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("OPEN_GESTRUE",Context.MODE_PRIVATE);
		// A missing key reads as false, so the gesture password counts as off until something
		// writes this flag.
		return sharedPreferences.getBoolean("OpenGesture", false);  //false关闭 true开启
	}

	private boolean hasGestureState(){  //判断当前手机是否已有手势状态	numState!=101(已有)
		SharedPreferences preferences = getActivity().getSharedPreferences("STATE_DATA", Context.MODE_PRIVATE);
		// When the key is absent, 101 comes back as a default marker, so any stored value other
		// than 101 counts as an existing state. A stored 101 is treated as none.
		int numState = preferences.getInt("state", 101);  //没数值时为101
		return numState!=101;
	}
	
	/**
	 * Writes both switch values together with the isSave marker. commit() writes synchronously
	 * before returning. It runs after every switch change.
	 */
	public void saveSwitchState() {
		//获取SharedPreferences对象
		SharedPreferences sharedPre=getActivity().getSharedPreferences("noteSwitchDate",Context.MODE_PRIVATE);
		//获取Editor对象
		SharedPreferences.Editor editor=sharedPre.edit();
		//设置参数
		editor.putBoolean("isSave", true);
		// Booleans are stored as the strings "true" or "false" through concatenation, and
		// restoreSwitchState compares against the text "false".
		editor.putString("note", pushMessageSwitch.isChecked()+"");
		editor.putString("noteVoice", pushVoiceSwitch.isChecked()+"");
		//提交
		editor.commit();
	}
	
	private void restoreSwitchState(){
		//获取SharedPreferences对象
		SharedPreferences sharedPre=getActivity().getSharedPreferences("noteSwitchDate",Context.MODE_PRIVATE);
		// Without the isSave marker the switches keep their defaults. With it, any stored value
		// other than "false", including a missing key that falls back to "true", turns the switch
		// on.
		if (sharedPre.getBoolean("isSave", false)) {
			if (sharedPre.getString("note", "true").equals("false")) {
				pushMessageSwitch.setChecked(false);
			} else {
				pushMessageSwitch.setChecked(true);
			}
			if (sharedPre.getString("noteVoice", "true").equals("false")) {
				pushVoiceSwitch.setChecked(false);
			} else {
				pushVoiceSwitch.setChecked(true);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// After the switch below, control always reaches saveSwitchState, so the new state is
		// persisted even when no bind happens.
		switch (buttonView.getId()) {
		case R.id.setting_activity_push_messagebtn: // 推送消息按钮
			if (isChecked) {
				String registrationID = JPushInterface
						.getRegistrationID(getActivity()
								.getApplicationContext());
				// When no registration ID is available, nothing is bound, but the switch is still
				// saved as on.
				if (registrationID != null) {
					bindPushUser(getActivity().getApplicationContext(),
							registrationID);
				}
			} else {
				// Logs the current push connection state before asking the server to unbind.
				Log.i("TAG",
						"pushState==="
								+ JPushInterface
										.getConnectionState(getActivity()
												.getApplicationContext()));
				unbindPushUser(getActivity().getApplicationContext());
			}
			break;
		case R.id.setting_activity_push_voicebtn: // 声音与震动
			if (isChecked) {
				setPushNotificationStyle(true);
			} else {
				setPushNotificationStyle(false);
			}
			break;
		}
		saveSwitchState();
	}
	
	/**
	 * The local bound flags and user ID are set before the request is sent, so they read as bound
	 * whatever the server answers. The server result only decides which toast is shown.
	 */
	private void bindPushUser(final Context context,String jPushUserId){
		final PreferenceStore prefs = WiseApplication.getInstance()
				.getPushMsgPrefs();
		ChatPushManager.setBind(WiseApplication.getInstance(), true);
		prefs.setUserId(jPushUserId);
		prefs.setBind(true);
		RequestParams params = new RequestParams();
		// Sends the ID just stored in the preferences, which is the registration ID passed in.
		params.put("jpushUserId", prefs.getUserId());
		HttpUtils.post("pushChat/bindUserId", params,
				new TextResponseHandler() {
					
					@Override
					public void onSuccess(String response) {
						LogUtils.log("baiduPushChat==", response);
						// JsonUtils.isError decides which of the two toasts appears. No local
						// state is rolled back on error.
						if(JsonUtils.isError(response)){
							Toast.makeText(context, "请求数据发生错误", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, "Jpush绑定成功", Toast.LENGTH_SHORT).show();
						}
					}
					
				});
	}
	
	
	/**
	 * Unbinds the user ID currently stored in the push preferences. The local bound flags are
	 * cleared only after a successful response that JsonUtils does not flag as an error.
	 */
	private void unbindPushUser(final Context context) {
		
		RequestParams params = new RequestParams();
		params.put("jpushUserId", WiseApplication.getInstance()
				.getPushMsgPrefs().getUserId());

		HttpUtils.post("pushChat/unbindUserId", params,
				new TextResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}

					@Override
					public void onSuccess(String response) {
						LogUtils.log("JPushChat==", response);
						if(JsonUtils.isError(response)){
							Toast.makeText(context, "请求数据发生错误", Toast.LENGTH_SHORT).show();
						}else{
							WiseApplication.getInstance()
							.getPushMsgPrefs().setBind(false);
							ChatPushManager.setBind(WiseApplication.getInstance(), false);
						}
					}

				});
	}
	
	/**
	 * Builds the notification style used for pushes. Tapping a notification always dismisses it.
	 * With isRemindVoice true it plays sound and vibrates. With false it uses only the indicator
	 * light.
	 */
	private void setPushNotificationStyle(boolean isRemindVoice) {
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(
				getActivity().getApplicationContext());
		builder.statusBarDrawable = R.drawable.gth_logo;
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL; // 设置为点击后自动消失
		if(isRemindVoice)
			builder.notificationDefaults = Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE; // 设置为声音与震动同时提醒
		else
			builder.notificationDefaults = Notification.DEFAULT_LIGHTS;  //静音 只用指示灯
		// Registers the builder with JPush under id 100.
		JPushInterface.setPushNotificationBuilder(100, builder);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(isGestureOpen()){
			gesturePasswordState.setText(getString(R.string.setting_activity_already_start_using));
		}else{
			gesturePasswordState.setText(getString(R.string.setting_activity_already_not_start_using));
		}
	}
	
}
