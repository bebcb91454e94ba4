/*
 * Shows the outcome of a sign-in or sign-out from intent extras and lets the user share it as an
 * activity post with a mood rating and a note. onCreate binds the views, and showSignResult copies
 * the extras into fields according to signType. The publish handler builds its message from those
 * fields, from moodIndex (kept current by RatingListener) and from the typed note. It sends the
 * message as JSON and closes the screen once the server reports success. The cancel and back
 * buttons just finish the activity.
 */
package com.lordetor.android.activity.crm.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class SignFragmentSignCompleteActivity extends BaseActivity {
	
	private ImageView backButton;
	private TextView typeText;
	private Button cancelButton;
	private TextView numberText;
	private TextView numberViewText;
	private TextView signTimeText;
	private TextView signTimeLabel;
	private LinearLayout workHoursView;
	private TextView workHoursText;
	private RatingBar ratingBar;
	private EditText contentEdit;
	private Button publishButton;
	
	/**
	 * Holds "signIn" or "signOut" and decides which time, place and label fields are filled. Any
	 * other value leaves the views at their layout defaults.
	 */
	private String signType;
	private String attendanceId;
	
	/**
	 * Only the fields for the current signType are assigned, so the fields for the other type stay
	 * null.
	 */
	private String signInTime;
    private String signOutTime;
	private String workTime;
	private String sequence;
	
	private String signInPoint;
	private String signOutPoint;
	
	//心情指数
	private int moodIndex = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sign_in_complete_activity);
		
		backButton = (ImageView) findViewById(R.id.sign_in_complete_activity_back_btn);
		typeText = (TextView)findViewById(R.id.sign_in_complete_activity_type);
		cancelButton = (Button) findViewById(R.id.sign_in_complete_activity_cancel_btn);
		numberText = (TextView)findViewById(R.id.sign_in_complete_activity_number);
		numberViewText = (TextView)findViewById(R.id.sign_in_complete_activity_number_view);
		signTimeText = (TextView)findViewById(R.id.sign_in_complete_activity_signtime);
		signTimeLabel = (TextView)findViewById(R.id.sign_in_complete_activity_signtime_text);
		workHoursView = (LinearLayout)findViewById(R.id.sign_in_complete_activity_work_hours_view);
		workHoursText = (TextView) findViewById(R.id.sign_in_complete_activity_work_hours);
		
		ratingBar = (RatingBar) findViewById(R.id.sign_in_complete_activity_ratingBar);
		// Registered before the result is shown. moodIndex keeps its initial value until the user
		// moves the bar.
		ratingBar.setOnRatingBarChangeListener(new RatingListener());
		
		contentEdit = (EditText) findViewById(R.id.sign_in_complete_activity_content);
		publishButton = (Button) findViewById(R.id.sign_in_complete_activity_publishBtn);
		
		showSignResult();
		
		// This runs after showSignResult, so the sign time view ends up showing the device's
		// current minute in place of the time passed in the intent. The posted content still uses
		// the intent's time.
		showCurrentTime();
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		publishButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				RequestParams params = new RequestParams();
				params.add("entityName", "Activity");
				Map<String, Object> map = new HashMap<String, Object>();

				// signType must be non-null here, since showSignResult already dereferenced it.
				// For any value other than the two handled, the map gets no "content" entry.
				if(signType.equals("signIn")){
					// The user's note is appended last, after a newline. An empty note leaves the
					// message ending right after the mood line.
					map.put("content", "恭喜 "+WiseApplication.getCurrentUserId()+" 成为今天第 " + sequence + " 个签到的童鞋！\n"+
							"签到时间: "+signInTime+"\n"
							+"签到地点: "+signInPoint+"\n"
							+"心情指数: "+moodIndex+"\n"
							+ contentEdit.getText().toString());
				}else if(signType.equals("signOut")){
					map.put("content", "恭喜 "+WiseApplication.getCurrentUserId()+" 成为今天第 " + sequence + " 个签退的童鞋！\n"+
							"签退时间: "+signOutTime+"\n"
							+"签退地点: "+signOutPoint+"\n"
							+"工作时长: "+workTime+"小时\n"
							+"心情指数: "+moodIndex+"\n"
							+ contentEdit.getText().toString());
				}
				// These two fixed entries go into every post, whatever the sign type.
				map.put("systemTypeCode", "6");
				map.put("finished", "1");

				// The map goes out as a JSON string in the entityData form field, next to
				// entityName.
				params.add("entityData", JsonUtils.toJson(map));
				// Only onSuccess is overridden, so the screen stays open unless the post succeeds.
				HttpUtils.post("mobileApp/createActivityAndShare", params, new TextResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Toast.makeText(SignFragmentSignCompleteActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
						finish();	
					}
				});
			}
		});
	}
	
	private void showSignResult(){
		Intent intent = getIntent();
		signType = intent.getStringExtra("signType");
		attendanceId = intent.getStringExtra("attendanceId");
		sequence = intent.getStringExtra("sequence");
		// A sign-in reads the startWorkTime extra and hides the work-hours row. A sign-out reads
		// endWorkTime and workTime and shows that row.
		if(signType.equals("signIn")){
			signInTime = intent.getStringExtra("startWorkTime");
			signInPoint = intent.getStringExtra("signInPoint");
			
			typeText.setText("签到成功");
			signTimeLabel.setText("签到时间:");
			numberViewText.setText("个签到的人！");
			signTimeText.setText(signInTime);
			numberText.setText(sequence);
			workHoursView.setVisibility(View.GONE);
		}else if(signType.equals("signOut")){
			signOutTime = intent.getStringExtra("endWorkTime");
			workTime = intent.getStringExtra("workTime");
			signOutPoint = intent.getStringExtra("signOutPoint");
			
			typeText.setText("签退成功");
			signTimeLabel.setText("签退时间:");
			numberViewText.setText("个签退的人！");
			signTimeText.setText(signOutTime);
			numberText.setText(sequence);
			workHoursText.setText(workTime);
			workHoursView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 显示当前的时间
	 */
    private void showCurrentTime()
    {
        // Formats to minute precision using the device's default locale and time zone.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String date = sDateFormat.format(new java.util.Date(System.currentTimeMillis()));
        signTimeText.setText(date);
    }
    
    /**
     * A non-static inner class, so it writes straight to the enclosing activity's moodIndex.
     */
    class RatingListener implements RatingBar.OnRatingBarChangeListener{

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			// Scales the star rating by ten. For example, 3.5 stars gives 35 and 5 stars gives 50.
			// The int cast drops any fraction left after scaling.
			moodIndex = (int)(rating*10);
		}
    	
    }
}
