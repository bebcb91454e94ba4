/*
 * Shows one event image full screen: the "imgPath" extra becomes a "w720" image URL signed with
 * the app's access token and company name, which is passed with the image view to the shared
 * static imageLoader. Tapping the back image finishes the activity and plays the exit transition.
 */
package com.lordetor.android.activity.crm.event;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.a.a.a.b.a.b;
import cn.a.a.a.c.a_2;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.download.FileDownloader;

/**
 * 活动图片详情
 * 
 */
public class EventBigImage extends BaseActivity {

	public static final b imageLoader = a_2.a();

	private ImageView bigImageView;
	private ImageView backImageView;

	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_big_img);
		
		initViews();
		backImageView.setOnClickListener(this);
		
	}
	private void initViews(){
		bigImageView = (ImageView) this.findViewById(R.id.big_img);
		backImageView = (ImageView) findViewById(R.id.back_img);
		
		imagePath = getIntent().getStringExtra("imgPath");
		loadImage(imagePath);
	}

	private void loadImage(String imgPath) {
		// A null or empty path skips loading; the URL is built from the imagePath field, which
		// initViews set to this same value.
		if(!"".equals(imgPath)&&null!=imgPath){
			String urlImage = FileDownloader.buildImageUrl(WiseApplication
					.getAccessToken(), WiseApplication.getCompanyName(), imagePath,
					"w720");
			String urlCommon=FileDownloader.getFileUrl(urlImage);
			imageLoader.a(urlCommon, bigImageView);
		}
	}

	@Override
	public void onClick(View v) {
		// Any click routed here closes the screen; the back image is the only view this class
		// registers.
		super.onClick(v);
		finish();
		ActivityTransitions.exit(EventBigImage.this);
	}
}
