/*
 * Lets the user reorder and choose home tiles in a drag-sort list. The launching intent supplies
 * the chosen menus ("searchFieldsList") and the others ("noSearchFieldsList"), shown with a
 * divider row between them. The adapter is told how many chosen menus come first; a drop moves an
 * item, and a remove hands the item to addAndremove. Saving returns
 * adapter.getSelectedFieldsList() under "backFieldsList" with RESULT_OK, which HomePageFragment
 * reads. Back finishes with no result.
 */
package com.lordetor.android.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.mobeta.android.dslv.DragSortListView;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.adapter.HomePagerAddMenuAdapter;
import com.lordetor.android.model.MobileNavMenu;
import com.lordetor.android.utils.listener.SafeClickListener;

import java.util.ArrayList;

public class HomePagerSettingActivity extends BaseActivity {

	private DragSortListView dragListView;
	private HomePagerAddMenuAdapter menuAdapter;
	private ArrayList<MobileNavMenu> menuItems;
	/**
	 * Number of chosen menus, which is also the index of the divider row in menuItems.
	 */
	private int searchCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.am_rate_drag);
		bindViews();
		// Must run before the adapter is built, since it sets menuItems and searchCount.
		buildMenuItems();
		menuAdapter = new HomePagerAddMenuAdapter(this, menuItems, searchCount);
		dragListView.setAdapter(menuAdapter);

		dragListView.setDropListener(dropListener);
		dragListView.setRemoveListener(removeListener);
		menuAdapter.notifyDataSetChanged();

		dragListView.setDragEnabled(true);
		ImageView back = (ImageView) findViewById(R.id.custom_add_filter_items_back_btn);
		Button posBtn = (Button) findViewById(R.id.custom_add_filter_items_activity_save_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		posBtn.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View v) {
				ArrayList<MobileNavMenu> chooseFields = menuAdapter
						.getSelectedFieldsList();
				Intent intent = new Intent();
				intent.putExtra("backFieldsList", chooseFields);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	private void buildMenuItems() {
		Bundle bd = getIntent().getExtras();
		// Both list extras must be present; a missing one makes its loop throw
		// NullPointerException.
		ArrayList<MobileNavMenu> searchFieldsList = (ArrayList<MobileNavMenu>) bd
				.get("searchFieldsList");
		ArrayList<MobileNavMenu> noSearchFieldsList = (ArrayList<MobileNavMenu>) bd
				.get("noSearchFieldsList");
		menuItems = new ArrayList<MobileNavMenu>();
		for (MobileNavMenu field : searchFieldsList) {
			menuItems.add(field);
		}
		MobileNavMenu dividingBar = new MobileNavMenu("noAdded", "未添加", "", "",
				false);
		menuItems.add(dividingBar);
		for (MobileNavMenu field : noSearchFieldsList) {
			menuItems.add(field);
		}
		searchCount = searchFieldsList.size();
	}

	private void bindViews() {
		dragListView = (DragSortListView) findViewById(R.id.dslvList);
	}

	// drop listener
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop at the same position is ignored; otherwise the adapter moves the item from
			// index from to index to.
			if (from != to) {
				MobileNavMenu item = menuAdapter.getItem(from);
				menuAdapter.insert(item, from, to);
			}
		}
	};

	// remove listener
	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int position) {
			MobileNavMenu item = menuAdapter.getItem(position);
			menuAdapter.addAndremove(item, position);
			menuAdapter.notifyDataSetChanged();
		}
	};
}
