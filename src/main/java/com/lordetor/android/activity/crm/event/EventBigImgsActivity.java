/*
 * Pages through a set of photos full screen in one of three modes picked by the "state" extra. In
 * "local" mode each page shows a local file with a check mark and an original-size toggle, which
 * edit the shared selectedFiles, selectedPositions, isOriginal and currentPosition; back, confirm
 * and the back key return these under result code 1114. "newTake" shows only the first path with
 * no selection, and its back button just closes. Any other state treats entries as server paths,
 * shows "w720" URLs with page dots, and opens a download screen on long press. The pager's lock
 * flag survives recreation through the saved bundle.
 */
package com.lordetor.android.activity.crm.event;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.FileFragmentDownloadActivity;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class EventBigImgsActivity extends BaseActivity {

	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	private ImageView[] indicatorViews;
	private RelativeLayout titleBar2, bottomBar;
	private FrameLayout rootLayout;
	private ImageView backButton, originalCheckImage, choiceImage;
	private TextView originalSizeText, confirmButton;

	/**
	 * imageList holds what each page displays, local paths as given or built URLs in remote mode,
	 * while photoUrls keeps the raw extras used for sizes, selection and download names.
	 */
	private List<String> imageList = new ArrayList<String>();
	private List<PhotoView> photoViews = new ArrayList<PhotoView>();
	private String signKey, signSecret, state = "";
	private String[] photoUrls;
	private static String lastImagePath;
	/**
	 * Index of the shown page, taken from the "position" extra and updated on page change only in
	 * local mode.
	 */
	private int currentPosition;
	/**
	 * These two lists change in step: each check-mark tap adds or removes a path and its index
	 * together.
	 */
	private ArrayList<String> selectedFiles;
	private ArrayList<Integer> selectedPositions;
	private boolean isOriginal = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//设置背景颜色
		titleBar.setTintColor(getResources().getColor(R.color.black));
		setContentView(R.layout.event_bigimgs_activity);
		
		// The cast requires the layout's view_pager to be a HackyViewPager, which the lock save
		// and restore also rely on.
		viewPager = (HackyViewPager) findViewById(R.id.view_pager);
		indicatorLayout = (LinearLayout) findViewById(R.id.viewGroup);
		titleBar2 = (RelativeLayout) findViewById(R.id.event_bigimgs_title);
		bottomBar = (RelativeLayout) findViewById(R.id.event_bigimgs_bottom);
		rootLayout = (FrameLayout) findViewById(R.id.event_bigimgs_all);
		backButton = (ImageView) findViewById(R.id.event_photo_show_back);

		originalCheckImage = (ImageView) findViewById(R.id.img_select);
		originalSizeText = (TextView) findViewById(R.id.txt_select);
		confirmButton = (TextView) findViewById(R.id.compute);
		choiceImage = (ImageView) findViewById(R.id.img_choice);

		originalCheckImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOriginal) {
					originalCheckImage
							.setImageResource(R.drawable.icon_dot);
					isOriginal = false;
					originalSizeText.setText("原图");
					originalSizeText.setTextColor(getResources().getColor(
							R.color.light_gray));
				} else {
					originalCheckImage
							.setImageResource(R.drawable.icon_dot_selected);
					isOriginal = true;
					// The value is the file length in bytes (File.length gives 0 for a missing
					// file): 512 prints "0.50kb", 204800 gives kb 200 and "200kb", and 2097152
					// gives kb 2048 and "2.00M".
					int imageKB = Long.valueOf(
							new File(photoUrls[currentPosition]).length())
							.intValue();
					int kb = imageKB / 1024;
					if (imageKB < 1024) {
						DecimalFormat df = new DecimalFormat("0.00");
						String fileMKB = df.format(imageKB / 1024.0f);
						originalSizeText.setText("原图(" + fileMKB + "kb)");
					} else if (kb < 1000) {
						originalSizeText.setText("原图(" + kb + "kb)");
					} else {
						DecimalFormat df = new DecimalFormat("0.00");
						String fileMKB = df.format(kb / 1024.0f);
						originalSizeText.setText("原图(" + fileMKB + "M)");
					}
					originalSizeText.setTextColor(getResources().getColor(
							R.color.white));
				}
			}
		});

		// Back and confirm return the same result: both lists and the original flag under result
		// code 1114.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putStringArrayListExtra("filelist", selectedFiles);
				intent.putIntegerArrayListExtra("positionList",
						selectedPositions);
				intent.putExtra("isOriginal", isOriginal);
				setResult(1114, intent);
				finish();
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putStringArrayListExtra("filelist", selectedFiles);
				intent.putIntegerArrayListExtra("positionList",
						selectedPositions);
				intent.putExtra("isOriginal", isOriginal);
				setResult(1114, intent);
				finish();
			}
		});

		currentPosition = getIntent().getIntExtra("position", 0);
		photoUrls = getIntent().getStringArrayExtra("photoUrls");
		state = getIntent().getStringExtra("state");

		// Positions arrive under "selectedPositonList" but go back as "positionList"; local mode
		// reads and edits both lists, so the caller provides them there.
		selectedFiles = getIntent().getStringArrayListExtra("filelist");
		selectedPositions = getIntent().getIntegerArrayListExtra(
				"selectedPositonList");

		signKey = WiseApplication.getAccessToken();
		signSecret = WiseApplication.getCompanyName();

		if ("local".equals(state)) {
			
			//设置背景颜色
			titleBar.setTintColor(getResources().getColor(R.color.img_gray));
			for (int i = 0; i < photoUrls.length; i++) {
				imageList.add(photoUrls[i]);
			}

			if (savedInstanceState != null) {
				boolean isLocked = savedInstanceState.getBoolean("isLocked",
						false);
				((HackyViewPager) viewPager).setLocked(isLocked);
			}

			PhotoPageChangeListener pageListener = new PhotoPageChangeListener();
			viewPager.setOnPageChangeListener(pageListener);
			// Keeps one page on each side of the current one built.
			viewPager.setOffscreenPageLimit(1);

			viewPager.setAdapter(new LocalPhotoAdapter(imageList));
			// ViewPager raises onPageSelected only when the page changes, so starting on page 0
			// would leave the check mark and its listener unset; the direct call covers that case.
			if (currentPosition == 0) {
				pageListener.onPageSelected(0);
			}
		} else if ("newTake".equals(state)) {

			// No page listener is set here, so the check mark stays hidden; the new back listener
			// replaces the result-returning one, and onKeyDown also leaves back to default
			// handling in this mode.
			choiceImage.setVisibility(View.GONE);

			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			//设置背景颜色
			titleBar.setTintColor(getResources().getColor(R.color.img_gray));

			imageList.add(photoUrls[0]);

			viewPager.setAdapter(new LocalPhotoAdapter(imageList));

		} else {
			titleBar2.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			// Display URLs use "w720" with the token and company name; the adapter also gets the
			// raw paths for the long-press download.
			for (int i = 0; i < photoUrls.length; i++) {
				lastImagePath = FileDownloader.buildImageUrl(signKey, signSecret,
						photoUrls[i], "w720");
				imageList.add(lastImagePath);
			}

			if (savedInstanceState != null) {
				boolean isLocked = savedInstanceState.getBoolean("isLocked",
						false);
				((HackyViewPager) viewPager).setLocked(isLocked);
			}
			viewPager.setAdapter(new UrlPhotoAdapter(imageList, photoUrls));
			// The dots must exist before updateIndicator marks one; there is one per photoUrls
			// entry.
			initIndicators();
			updateIndicator(currentPosition);
			viewPager.setOnPageChangeListener(new IndicatorPageListener());

		}
		// In local mode at position 0 this does not fire the listener, which is why it was called
		// directly above.
		viewPager.setCurrentItem(currentPosition, true);
	}

	class PhotoPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Stored first, because the size label and the click handler read it through
			// getCurrentPosition.
			setCurrentPosition(position);

			if (isOriginal) {
				int imageKB = Long
						.valueOf(
								new File(photoUrls[getCurrentPosition()]).length())
						.intValue();
				int kb = imageKB / 1024;
				if (imageKB < 1024) {
					DecimalFormat df = new DecimalFormat("0.00");
					String fileMKB = df.format(imageKB / 1024.0f);
					originalSizeText.setText("原图(" + fileMKB + "kb)");
				} else if (kb < 1000) {
					originalSizeText.setText("原图(" + kb + "kb)");
				} else {
					DecimalFormat df = new DecimalFormat("0.00");
					String fileMKB = df.format(kb / 1024.0f);
					originalSizeText.setText("原图(" + fileMKB + "M)");
				}
				originalSizeText.setTextColor(getResources().getColor(
						R.color.white));
			}
			if (selectedPositions.contains(position)) {
				choiceImage.setImageResource(R.drawable.ic_hook_selected);
			} else {
				choiceImage.setImageResource(R.drawable.ic_hook);
			}

			// Re-registered on each page change; it reads the current position at click time, not
			// at registration.
			choiceImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (selectedPositions.contains(getCurrentPosition())) {
						choiceImage
								.setImageResource(R.drawable.ic_hook);
						// Boxing makes remove drop the matching value; remove(int) would treat it
						// as an index, so removing position 3 from the list [3] would fail as out
						// of range.
						selectedPositions.remove(Integer.valueOf(getCurrentPosition()));
						// Removes the first equal path string.
						selectedFiles.remove(photoUrls[getCurrentPosition()]);
					} else {
						choiceImage
								.setImageResource(R.drawable.ic_hook_selected);
						selectedPositions.add(getCurrentPosition());
						selectedFiles.add(photoUrls[getCurrentPosition()]);
					}
				}
			});
		}

	}

	class UrlPhotoAdapter extends PagerAdapter {

		List<String> photoList;
		String[] photoUrls;

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the page view itself, so identity is the match test and
			// destroyItem removes that same view.
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPhotoView(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public UrlPhotoAdapter(List<String> list, String[] urls) {
			photoList = list;
			photoUrls = urls;
		}

		public View createPhotoView(ViewGroup container, int position) {
			PhotoView view = new PhotoView(container.getContext());

			ImageLoader.loadImage(container.getContext(), view,
					photoList.get(position), R.drawable.choice_imgbg, R.drawable.choice_imgbg);
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Long press downloads the raw path, not the "w720" display URL.
			final String url = photoUrls[position];
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					Intent intent = new Intent(EventBigImgsActivity.this,
							FileFragmentDownloadActivity.class);
					intent.putExtra("downloadFileUrl", url);

					String fileName = getFileName(url);

					intent.putExtra("downloadFileName", fileName);
					intent.putExtra("type", "photo");
					startActivity(intent);
					return true;
				}
			});
			return view;
		}

		/**
		 * Takes the text after the last "/" up to "?_upt=", else up to "!w", else to the end:
		 * "a/b/pic.jpg?_upt=9" and "a/b/pic.jpg!w720" both give "pic.jpg"; a path without "/"
		 * comes back whole, and null or empty gives null.
		 */
		private String getFileName(String path) {
			String result = path;
			if (null == path || "".equals(path)) {
				return null;
			}

			if (path.indexOf("/") != -1) {
				if (path.indexOf("?_upt=") != -1) {
					result = path.substring(path.lastIndexOf("/") + 1,
							path.indexOf("?_upt="));
				} else if (path.indexOf("!w") != -1) {
					result = path.substring(path.lastIndexOf("/") + 1,
							path.indexOf("!w"));
				} else {

					result = path.substring(path.lastIndexOf("/") + 1);
				}
			}

			return result;
		}
	}

	class LocalPhotoAdapter extends PagerAdapter {

		List<String> photoPaths;

		@Override
		public int getCount() {
			return photoPaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPhotoView(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public LocalPhotoAdapter(List<String> list) {
			photoPaths = list;
		}

		public View createPhotoView(ViewGroup container, int position) {
			PhotoView view = new PhotoView(container.getContext());
			// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory at
			// the cost of alpha; the placeholder shows until the file loads.
			Picasso.with(container.getContext())
					.load(new File(photoPaths.get(position)))
					.config(Bitmap.Config.RGB_565)
					.placeholder(R.drawable.choice_imgbg).into(view);
			container.addView(view);
			return view;
		}
	}

	private void initIndicators() {
		// 初始化“点点点”图标组
		indicatorViews = new ImageView[photoUrls.length];
		for (int i = 0; i < photoUrls.length; i++) {
			// 初始化“点点点”图标
			ImageView imageView = new ImageView(this);
			indicatorViews[i] = imageView;
			/*
			 * LinearLayout通常用于将它的子节点们排成一个纵队或横排。布局的方式由
			 * android:orientation属性决定，拥有权重（android:layout_weight）
			 * 属性的子节点们按性比例占据了此LinearLayout的布所剩下的空间。
			 */
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// Margins are in pixels, giving 6 pixels between neighbouring dots.
			layoutParams.rightMargin = 3;
			layoutParams.leftMargin = 3;
			imageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
			indicatorLayout.addView(imageView, layoutParams);
		}
	}

	private void updateIndicator(int position) {
		// Exactly one dot is focused when position is within range; otherwise all stay unfocused.
		for (int i = 0; i < indicatorViews.length; i++) {
			if (i == position) {
				indicatorViews[i]
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				indicatorViews[i]
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	private boolean hasLockablePager() {

		// Guards the cast used when saving the lock flag.
		return viewPager != null && viewPager instanceof HackyViewPager;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (hasLockablePager()) {
			outState.putBoolean("isLocked",
					((HackyViewPager) (viewPager)).isLocked());
		}

		super.onSaveInstanceState(outState);
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int position) {
		this.currentPosition = position;
	}

	// 滑动监听
	private class IndicatorPageListener implements ViewPager.OnPageChangeListener {

		private int lastPage = 0;

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int index, float offset, int px) {
		}

		@Override
		public void onPageSelected(int position) {
			updateIndicator(position);
		}
	}

	/** 监听后退键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 当点击后退键时
		if (keyCode == KeyEvent.KEYCODE_BACK && !("newTake".equals(state))) {
			// Outside newTake, back returns the same result as the buttons and consumes the key;
			// in newTake it falls to default handling.
			Intent intent = new Intent();
			intent.putStringArrayListExtra("filelist", selectedFiles);
			intent.putIntegerArrayListExtra("positionList", selectedPositions);
			
			intent.putExtra("isOriginal", isOriginal);
			setResult(1114, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
