/*
 * Shows a user's profile, filled in from the extras of the starting intent, and lets the user edit
 * some fields, choose a gender and birthday, and replace the avatar before posting the changes to
 * the server. To change the avatar, the user taps it and picks a gallery image (request 1) or
 * takes a photo into a new media-store URI (request 0). Either image goes to a crop activity
 * (request 2), and the cropped bitmap is written to faceImage.png under the storage root. That
 * file is then uploaded, and the name the server returns is kept in headPortraitUrl. Saving posts
 * the fields as JSON, hands the values back to the caller in a result intent, refreshes the RongIM
 * user cache and closes the screen. headPortraitUrl ties the upload to the save, and
 * cameraImageUri ties the camera launch to its result.
 */
package com.lordetor.android.activity.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.popup.menu.listener.ItemClickListener;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.layout.components.MaskFloatMenuBuilder;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.download.UploadSuccessListener;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 编辑个人信息
 */
public class EditPersonalInformationActivity extends BaseActivity {

	/*** 取消按钮 */
	private ImageView cancelButton;
	/*** 保存按钮 */
	private Button saveButton;
	/*** 头像按钮 */
	private ImageView headPortraitView;
	/*** 姓名*/
	private EditText nameEdit;
	/*** 所属部门 */
	private TextView departmentView;
	/*** 职务 */
	private TextView positionView;
	/*** 电话 */
	private EditText phoneEdit;
	/*** 邮箱号 */
	private TextView emailView;
	/*** 性别 */
	private TextView genderView;
	/*** 生日 */
	private TextView birthdayView;
	/*** QQ号 */
	private EditText qqEdit;
	/*** weibo */
	private EditText weiboEdit;
	/*** 自我介绍 */
	private EditText introductionEdit;
	/*** 手机号 */
	private TextView mobilePhoneView;

	/**
	 * Server name of the avatar image: it starts as the "head_portraitBtn" extra, is replaced by
	 * the imageNamePrefix from a successful upload, and is sent as myAvatar when saving.
	 */
	private String headPortraitUrl;

	/*** 进度条 */
	private ProgressBar progressBar;
	/**
	 * Byte length of the cropped avatar file, measured just before upload and passed to the
	 * uploader as an int.
	 */
	private long avatarFileLength;

	/**
	 * Path of the PNG written by saveCroppedImage, which uploadAvatar then reads.
	 */
	private String avatarFilePath;

	/**
	 * Media-store URI created before the camera is launched; for request 0, onActivityResult crops
	 * from this field rather than from the returned intent.
	 */
	private Uri cameraImageUri;

	private int selectedGender = -1;

	/**
	 * Gender choices, rebuilt on each tap of the gender view; the popup callback indexes them by
	 * the tapped position.
	 */
	private ArrayList<String> genderOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_personal_information);
		cancelButton = (ImageView) findViewById(R.id.edit_personal_information_canclebtn);
		saveButton = (Button) findViewById(R.id.edit_personal_information_savebtn);
		headPortraitView = (ImageView) findViewById(R.id.edit_personal_information_head_portrait);
		nameEdit = (EditText) findViewById(R.id.edit_personal_information_name);
		departmentView = (TextView) findViewById(R.id.edit_personal_information_department);
		positionView = (TextView) findViewById(R.id.edit_personal_information_position);
		phoneEdit = (EditText) findViewById(R.id.edit_personal_information_phone);
		emailView = (TextView) findViewById(R.id.edit_personal_information_email);
		genderView = (TextView) findViewById(R.id.edit_personal_information_gender);
		birthdayView = (TextView) findViewById(R.id.edit_personal_information_birthday);
		qqEdit = (EditText) findViewById(R.id.edit_personal_information_qq);
		weiboEdit = (EditText) findViewById(R.id.edit_personal_information_weibo);
		mobilePhoneView = (TextView) findViewById(R.id.edit_personal_information_mobile_phone);
		introductionEdit = (EditText) findViewById(R.id.edit_personal_information_self_introduction);
		progressBar = (ProgressBar) findViewById(R.id.edit_personal_information_progressbar);
		// Every field below is read from these extras, so the caller must supply them; a missing
		// key makes getString return null.
		Bundle extras = getIntent().getExtras();

		//姓名
		String name = extras.getString("name");
		nameEdit.setText(name);
		//性别
		String gender = extras.getString("gender");
		genderView.setText(gender);
		//生日
		String birthday = extras.getString("birthday");
		birthdayView.setText(birthday);
		//QQ
		String qq = extras.getString("qq");
		qqEdit.setText(qq);
		//微博
		String weibo = extras.getString("weibo");
		weiboEdit.setText(weibo);
		//部门
		String department = extras.getString("department");
		departmentView.setText(department);
		//职务
		String position = extras.getString("position");
		positionView.setText(position);
		//电话
		String phone = extras.getString("phone");
		phoneEdit.setText(phone);
		//邮箱
		String email = extras.getString("email");
		emailView.setText(email);
		//自我介绍
		String selfIntroduction = extras.getString("self_introduction");
		introductionEdit.setText(selfIntroduction);
		//手机号
		String mobilePhone = extras.getString("mobile_phone");
		mobilePhoneView.setText(mobilePhone);
		//头像
		headPortraitUrl = extras.getString("head_portraitBtn");
		// With a null or empty name no image is requested, and the view keeps the image set in the
		// layout.
		if (headPortraitUrl != null && !headPortraitUrl.equals("")) {
			loadHeadPortrait(headPortraitUrl);
		}

		/*** 头像点击监听器 */
		headPortraitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LinkedHashMap keeps insertion order, so the menu lists the local-picture item
				// before the take-picture item; each key equals its label, and the click handler
				// below compares the tag with that label.
				LinkedHashMap<String, String> maskMenuItems = new LinkedHashMap<String, String>() {
					{
						put(getString(R.string.event_activity_upload_localpic), getString(R.string.event_activity_upload_localpic));
						put(getString(R.string.event_activity_upload_take_pic), getString(R.string.event_activity_upload_take_pic));
					}
				};
				MaskFloatMenuBuilder.showBottomMaskFloatMenu((ViewGroup) findViewById(R.id.edit_personal_information_lay), 42, maskMenuItems, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clicked item's tag equals its label: the local-picture label starts
						// a gallery pick with request 1, and the take-picture label starts the
						// camera with request 0.
						if (v.getTag().equals(getString(R.string.event_activity_upload_localpic))) {//选择本地图片
							Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent, 1);
						} else if (v.getTag().equals(getString(R.string.event_activity_upload_take_pic))) {//拍照
							// Inserting an empty ContentValues row creates a new image entry, and
							// its URI is given to the camera as EXTRA_OUTPUT so the photo is
							// written there.
							cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
							startActivityForResult(intent, 0);
						}
						MaskFloatMenuBuilder.hideMaskFloatMenu((ViewGroup) findViewById(R.id.event_activity_mask_lay));
					}
				});

			}
		});

		//生日
		birthdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chosen date string is written into the view as it is;
				// savePersonalInformation later passes it through DateUtils2.formatDate.
				DatePickerUtils.show(view.getContext(), false, new DatePickerUtils.DateSelectListener() {
					@Override
					public void onDateSelected(String selectedDate) {
						birthdayView.setText(selectedDate);
					}
				});
			}
		});

		genderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				genderOptions = new ArrayList<String>();
				genderOptions.add("男");
				genderOptions.add("女");
				QuickActionPopup.show(EditPersonalInformationActivity.this, view, genderOptions, "请选择性别", new ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// position indexes genderOptions, so 0 shows 男 and 1 shows 女;
						// savePersonalInformation maps these back to codes by suffix.
						String selectedGenderStr = genderOptions.get(position);
						genderView.setText(selectedGenderStr);
					}
				});
			}
		});

		emailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Email, mobile phone, department and position cannot be edited; tapping them
				// shows only this notice.
				ToastUtils.show(EditPersonalInformationActivity.this, "当前内容不可编辑修改");
			}
		});

		mobilePhoneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ToastUtils.show(EditPersonalInformationActivity.this, "当前内容不可编辑修改");
			}
		});

		departmentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ToastUtils.show(EditPersonalInformationActivity.this, "当前内容不可编辑修改");
			}
		});
		positionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ToastUtils.show(EditPersonalInformationActivity.this, "当前内容不可编辑修改");
			}
		});
		//点击取消监听器
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 动画效果 */
				finish();
				// The exit transition is applied after finish() so this screen animates out.
				ActivityTransitions.exit(EditPersonalInformationActivity.this);
			}
		});
		//点击保存监听
		saveButton.setOnClickListener(new SafeClickListener(){

			@Override
			protected void onSafeClick(View v) {
				// The loading dialog opened here is dismissed by either callback in
				// savePersonalInformation.
				DialogUtils.createLoadingDialog(EditPersonalInformationActivity.this).show();
				savePersonalInformation();
			}
		});
	}

	@SuppressLint("SdCardPath")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera results (0) crop the URI stored at launch, and gallery results (1) crop the URI
		// returned in data.
		if (requestCode == 0 && resultCode == RESULT_OK) {//拍摄图片
			cropImage(cameraImageUri);
		} else if (requestCode == 1 && resultCode == RESULT_OK) {//选择本地图片
			cropImage(data.getData());
		}else if (requestCode == 2 && data != null)  {// 裁剪图片
			saveCroppedImage(data);
			// This path must match the one saveCroppedImage writes to.
			avatarFilePath = StorageUtils.getRootPath() + "/faceImage.png";
			avatarFileLength = new File(avatarFilePath).length();
			DialogUtils.createLoadingDialog(this).show();
			uploadAvatar(avatarFilePath, "photo", true);
		}
	}

	/**
	 * Uploads the file. On success the dialog closes, and for type "photo" the progress bar is
	 * hidden and the returned prefix becomes headPortraitUrl, so the next save sends the new
	 * avatar. On failure the dialog and bar are hidden and a failure toast is shown.
	 */
	private void uploadAvatar(String avatarFilePath, final String type, boolean isPublic) {
		FileDownloader.upload(this, avatarFilePath, new UploadSuccessListener() {
			@Override
			public void onSuccess(String filename, String imageNamePrefix) {
				DialogUtils.dismissLoadingDialog();
				if (type.equals("photo")) {
					progressBar.setVisibility(View.GONE);
					headPortraitUrl = imageNamePrefix;
				}
				ToastUtils.show(EditPersonalInformationActivity.this, getString(R.string.upload_success));

			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils.dismissLoadingDialog();
				progressBar.setVisibility(View.GONE);
				ToastUtils.show(EditPersonalInformationActivity.this, getString(R.string.upload_fail));
			}
		}, new UploadProgressListener() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Converts bytes to a percentage; for example, 5000 bytes written of 20000 gives
				// (5000*100)/20000 = 25.
				int progress = (bytesWritten * 100) / totalSize;
				updateProgress(progress, totalSize);
			}
		}, isPublic, (int) avatarFileLength, -1);
	}

	public void updateProgress(int progress, int totalSize) {
		// progress is a 0–100 percentage checked against the total byte count; with totalSize
		// 20000 and progress 25 the bar is shown at 25 of max 100.
		if (progress < totalSize) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
	}

	private void loadHeadPortrait(String imageName) {
		if (!"".equals(imageName) && imageName != null) {
			// Builds the image URL from the access token, the company name, the image name and the
			// "w100h100" spec; default_avatar is shown while loading and on error.
			String imageUrl = FileDownloader.buildImageUrl(WiseApplication.getAccessToken(), WiseApplication.getCompanyName(), imageName, "w100h100");
			ImageLoader.loadImage(this, headPortraitView,imageUrl,R.drawable.default_avatar,R.drawable.default_avatar);
		}
	}

	/**
	 * 剪切图片
	 */
	public void cropImage(Uri uri) {
		// Asks for a 1:1 crop with 320x320 output; return-data true puts the bitmap in the result
		// extras under "data", where saveCroppedImage reads it, and the result comes back as
		// request 2.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	/**
	 * 保存裁剪之后的图片数据
	 */
	private void saveCroppedImage(Intent picdata) {
		// With no extras nothing is written, yet onActivityResult still measures and uploads
		// whatever is already at the path.
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap bitmap = (Bitmap) bundle.getParcelable("data");
			// The cropped bitmap is shown in the avatar view at once, before the upload finishes.
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			headPortraitView.setImageDrawable(drawable);
			// Any earlier faceImage.png is deleted first so the new PNG replaces it.
			File file = new File(StorageUtils.getRootPath() + "/faceImage.png");
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(file);
				// PNG is lossless, so the quality value 90 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);// 把数据写入文件
				stream.flush();
				stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 提交个人信息
	 */
	protected void savePersonalInformation() {
		// The request carries entityName "User" and entityData, the JSON form of the map built
		// below.
		RequestParams params = new RequestParams();
		params.add("entityName", "User");
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", WiseApplication.getCompanyId());
		map.put("userName", nameEdit.getText().toString());
		// Gender is coded by suffix: text ending in 男 sends "1", text ending in 女 sends "2", and
		// any other text sends no gender key.
		if (genderView.getText().toString().endsWith("男")) {
			map.put("gender", "1");
		} else if (genderView.getText().toString().endsWith("女")) {
			map.put("gender", "2");
		}
		map.put("birthday", DateUtils2.formatDate(birthdayView.getText().toString()));
		map.put("workPhone", phoneEdit.getText().toString());
		map.put("QQ", qqEdit.getText().toString());
		map.put("weibo", weiboEdit.getText().toString());
		map.put("description", introductionEdit.getText().toString());
		// The latest uploaded avatar name, or the one passed in when the screen opened.
		map.put("myAvatar", headPortraitUrl);
		params.add("entityData", JsonUtils.toJson(map));
		HttpUtils.post("mobileApp/update", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				DialogUtils.dismissLoadingDialog();
				// When JsonUtils.isError reports an error, the dialog closes and the screen stays
				// open without a message.
				if (!JsonUtils.isError(response)) {
					LogUtils.log("update", response);
					Toast.makeText(EditPersonalInformationActivity.this, "信息保存成功", Toast.LENGTH_SHORT).show();
					// The result intent returns the saved values to the caller; gender is sent
					// only if it ends in 男 or 女, otherwise as an empty string.
					Intent intent = new Intent();
					intent.putExtra("userName", nameEdit.getText().toString());
					if (genderView.getText().toString().endsWith("男") || genderView.getText().toString().endsWith("女")) {
						intent.putExtra("gender", genderView.getText().toString());
					} else {
						intent.putExtra("gender", "");
					}
					intent.putExtra("birthday", birthdayView.getText().toString());
					intent.putExtra("workPhone", phoneEdit.getText().toString());
					intent.putExtra("QQ", qqEdit.getText().toString());
					intent.putExtra("weibo", weiboEdit.getText().toString());
					intent.putExtra("description", introductionEdit.getText().toString());
					intent.putExtra("myAvatar", headPortraitUrl);
					WiseApplication.setAppKey(headPortraitUrl);
					// The avatar URL is rebuilt with the same "w100h100" spec, and RongIM's cache
					// is refreshed under the company id with its "027-" prefix removed, so
					// "027-123" becomes "123".
					String portraitUri = FileDownloader.buildImageUrl(WiseApplication.getAccessToken(), WiseApplication.getCompanyName(), headPortraitUrl, "w100h100");
					RongIM.getInstance().refreshUserInfoCache(new UserInfo(WiseApplication.getCompanyId().replace("027-", ""), nameEdit.getText().toString(), Uri.parse(portraitUri)));
					setResult(RESULT_OK, intent);
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure the base handler runs first, then the loading dialog is dismissed;
				// the screen stays open.
				super.onFailure(statusCode, headers, responseBody, error);
				DialogUtils.dismissLoadingDialog();
			}
		});
	}
}
