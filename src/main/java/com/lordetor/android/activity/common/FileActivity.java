/*
 * Hosts a new FileFragment in the file_fl container of its layout, replacing whatever fragment was
 * there.
 */
package com.lordetor.android.activity.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseFragmentActivity;

public class FileActivity  extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file);
		replaceFragment();
	}
	
	private void replaceFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction =fragmentManager.beginTransaction();
		FileFragment  fileFragment = new  FileFragment();
		fragmentTransaction.replace(R.id.file_fl, fileFragment);
		// Commits even after the activity state has been saved, at the cost that this transaction
		// can be lost when that state is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}
}
