/*
 * Creates a folder under a given parent, taking the parent id from the launching intent. The
 * create button hides the soft keyboard, posts a create request for a Folder entity with the typed
 * name and that parent, then clears the name box. A successful reply is logged and toasted. The
 * screen stays open for further folders until back is tapped.
 */
package com.lordetor.android.activity.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.HashMap;
import java.util.Map;

public class FileFragmentCreatFileActivity extends BaseActivity{
	private EditText nameEdit;
	private Button createButton;
	private ImageView backButton;
	private String parentFolderId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_fragment_creat_file_activity);
		nameEdit=(EditText)findViewById(R.id.file_fragment_creat_file_name_edt);
		backButton=(ImageView)findViewById(R.id.file_fragment_creat_file_back_btn);
		createButton=(Button)findViewById(R.id.file_fragment_creat_file_creatfile_btn);
		// getExtras() returns null when the intent carries no extras, so the launcher must supply
		// "parentFolderId" or onCreate throws.
		parentFolderId=getIntent().getExtras().getString("parentFolderId"); 	
		
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//隐藏软键盘
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				
				// Order matters here. createFolder reads the name box before posting, so clearing
				// it afterwards does not empty the request, while clearing it first would send an
				// empty name.
				createFolder(parentFolderId);
				nameEdit.setText("");
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileFragmentCreatFileActivity.this.finish();
			}
		});

	} 	
	
	public void createFolder(String parentId){
		RequestParams params = new RequestParams();
		params.add("entityName", "Folder");
		Map<String, Object> childFolderParamsMap = new HashMap<String, Object>();
		childFolderParamsMap.put("folderName", nameEdit.getText().toString());
		childFolderParamsMap.put("parentFolderId", parentId);
		// The folder fields go as one JSON object string under entityData, next to entityName
		// "Folder".
		params.add("entityData", JsonUtils.toJson(childFolderParamsMap));
		HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String resposeText) {
				if(!JsonUtils.isError(resposeText)){
					LogUtils.log("create", resposeText.toString());
					Toast.makeText(FileFragmentCreatFileActivity.this,"文件夹创建成功",Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
