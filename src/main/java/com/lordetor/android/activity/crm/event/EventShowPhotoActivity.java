/*
 * Full-screen viewer that pages through the photo URLs passed in the launching intent, starting at
 * the given position. onCreate loads the first photo into an ImageSwitcher, whose child views come
 * from makeView, and builds one dot per URL in the indicator row. onTouch then turns a horizontal
 * swipe into a step back or forward: it loads the neighbouring photo with a slide animation and
 * moves the highlighted dot. currentPosition is the shared state, and both swipe branches keep it
 * within 0..length-1. updateIndicatorFocus may only run after indicators has been filled.
 */
package com.lordetor.android.activity.crm.event;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher.ViewFactory;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The type Show photo activity.
 */
public class EventShowPhotoActivity extends BaseActivity implements
		OnTouchListener, ViewFactory {
	/**
	 * Holds the zoom and pan attacher of the most recent view built by makeView; each call to
	 * makeView replaces it.
	 */
	private PhotoViewAttacher photoViewAttacher;
	private ImageSwitcher photoSwitcher;
	/**
	 * X coordinate of the last ACTION_DOWN, compared with the ACTION_UP x to decide the swipe
	 * direction.
	 */
	private float touchStartX;
	private String[] photoUrls;
	private int currentPosition;

	// 底部小点图片
	private ImageView[] indicators;
	// 指示点的容器
	private LinearLayout indicatorLayout;

	private String companyId;
	private String sessionKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_showphoto_activity);
		photoSwitcher = (ImageSwitcher) findViewById(R.id.event_list_photo_imageSwitcher);
		photoSwitcher.setFactory(this);
		photoSwitcher.setOnTouchListener(this);
		indicatorLayout = (LinearLayout) findViewById(R.id.viewGroup);
		// A missing "position" extra defaults to 0; photoUrls must be non-null and contain that
		// index, or the array access below throws.
		currentPosition = this.getIntent().getIntExtra("position", 0);
		photoUrls = this.getIntent().getStringArrayExtra("photoUrls");
		// 从Application静态属性中获取
		companyId = WiseApplication.getCompanyId();
		sessionKey = WiseApplication.getSessionKey();
		// The first photo is requested at size w720, while photos reached by swiping are loaded at
		// w360.
		String photoUrl = FileDownloader
				.buildImageUrl(companyId, sessionKey, photoUrls[currentPosition], "w720");
		ImageLoader.loadImage(this, photoSwitcher, photoUrl,
				R.drawable.default_avatar);

		// 配置indicator的数字,几个图片配置几个
		indicators = new ImageView[photoUrls.length];
		// One dot per URL, each starting unfocused with 3 px of margin on each side; the highlight
		// is applied afterwards by updateIndicatorFocus.
		for (int i = 0; i < photoUrls.length; i++) {
			ImageView imageView = new ImageView(this);
			indicators[i] = imageView;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
			params.rightMargin = 3;
			params.leftMargin = 3;
			imageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
			indicatorLayout.addView(imageView, params);
		}
		updateIndicatorFocus(currentPosition);
	}

	/**
	 * 高亮当前位置的指示点
	 */
	private void updateIndicatorFocus(int newFocusIndex) {
		// Exactly one dot ends up focused when the index is in range; e.g. with 4 dots and index
		// 2, dots 0, 1 and 3 are set unfocused. An out-of-range index leaves every dot unfocused.
		for (int i = 0; i < indicators.length; i++) {
			if (i == newFocusIndex) {
				indicators[i]
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				indicators[i]
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	@Override
	public View makeView() {
		// Called through the ImageSwitcher factory to build its child views: black background,
		// image fitted to the centre, filling the switcher.
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(0xff000000);
		imageView.setScaleType(ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		photoViewAttacher = new PhotoViewAttacher(imageView);
		return imageView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true below consumes every event, so this listener keeps receiving the rest of
		// the gesture up to ACTION_UP after an ACTION_DOWN.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.touchStartX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX();
			// 向右滑动，后退
			if (dx > touchStartX) {
				// A right swipe steps back only when not on the first photo; the left-in/right-out
				// pair makes the new image enter from the left. currentPosition is already in
				// range here, so the modulo leaves it unchanged.
				if (currentPosition > 0) {
					photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(
							getApplication(), R.anim.photo_left_in));
					photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
							getApplication(), R.anim.photo_right_out));
					currentPosition--;
					String photoUrl = FileDownloader.buildImageUrl(companyId, sessionKey,
							photoUrls[currentPosition % photoUrls.length], "w360");
					ImageLoader.loadImage(this, photoSwitcher, photoUrl,
							R.drawable.default_avatar);
					updateIndicatorFocus(currentPosition);
				} else {
					Toast.makeText(getApplication(), "已经是第一张", Toast.LENGTH_SHORT)
							.show();
				}
			}
			// 向左滑动，前进
			if (dx < touchStartX) {
				// A left swipe steps forward until the last index; e.g. with 3 URLs at position 2
				// it only shows the toast. An ACTION_UP at exactly the start x matches neither
				// branch and changes nothing.
				if (currentPosition < photoUrls.length - 1) {
					photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(
							getApplication(), R.anim.photo_right_in));
					photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
							getApplication(), R.anim.photo_left_out));
					currentPosition++;
					String photoUrl = FileDownloader.buildImageUrl(companyId, sessionKey,
							photoUrls[currentPosition], "w360");
					ImageLoader.loadImage(this, photoSwitcher, photoUrl,
							R.drawable.default_avatar);
					updateIndicatorFocus(currentPosition);
				} else {
					Toast.makeText(getApplication(), "到了最后一张", Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
