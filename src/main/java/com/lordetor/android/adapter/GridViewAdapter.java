/*
 * Binds a list of MobileNavMenu entries to grid cells, each showing an icon and a label, and gives
 * each cell a click action. getView matches the menu label against a fixed set of built-in labels
 * to pick the icon colour and the activity to open; any other non-empty label gets a colour picked
 * from its hash code and opens CustomizeActivity with the menu name. The personalization entry
 * splits the application's menus into home-page and drawer lists using a saved preference string.
 * It starts HomePagerSettingActivity through the fragment so the result comes back there. setData
 * swaps the list and redraws the grid.
 */
package com.lordetor.android.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.CRMActivity;
import com.lordetor.android.activity.common.CustomizeActivity;
import com.lordetor.android.activity.common.FileActivity;
import com.lordetor.android.activity.common.FragmentsStorageActivity;
import com.lordetor.android.activity.common.HomePageFragment;
import com.lordetor.android.activity.common.HomePagerSettingActivity;
import com.lordetor.android.activity.common.MainWorkActivity;
import com.lordetor.android.activity.common.MyMessageActivity;
import com.lordetor.android.activity.crm.event.CalendarEventActivity;
import com.lordetor.android.activity.customizable.DraftRecordListActivity;
import com.lordetor.android.activity.statisticanalysis.StatisticAnalysisActivity;
import com.lordetor.android.activity.kf53.KF53MessageListActivity;
import com.lordetor.android.model.MobileNavMenu;
import com.lordetor.android.utils.ColorUtils;
import com.lordetor.android.widget.GoogleIconTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Item ids equal positions, so ids are not stable across setData calls.
 */
public class GridViewAdapter extends BaseAdapter {
	// 填充数据的list
	private List<MobileNavMenu> _dataList;
	private LayoutInflater layoutInflater;
	private FragmentActivity context;
	/**
	 * Kept as a field but reassigned on every getView call, so it only holds the current cell's
	 * holder during binding.
	 */
	GridItemViewHolder viewHolder;
	/**
	 * Read only when the personalization cell is clicked, so the preference value used is the one
	 * current at click time.
	 */
	private SharedPreferences savedFieldsListSP;
	/**
	 * Host fragment that receives the result of the home-page settings screen.
	 */
	private HomePageFragment fragment; 
	
	/**
	 * Cached on each inflated view through setTag, so findViewById runs once per view rather than
	 * once per bind.
	 */
	class GridItemViewHolder {
		GoogleIconTextView icon;
		TextView label;
	}

	/**
	 * The list is held by reference and not copied.
	 */
	public GridViewAdapter(FragmentActivity context, List<MobileNavMenu> list, SharedPreferences savedFieldsListSP, HomePageFragment fragment) {
		this.context = context;
		_dataList = list;
		this.savedFieldsListSP = savedFieldsListSP;
		this.fragment = fragment;
		layoutInflater = LayoutInflater.from(context);
	}

	// 将要绑定的数据设置到adapter中
	public void setData(List<MobileNavMenu> dataList) {
		// notifyDataSetChanged makes the grid call getCount and getView again with the new list.
		this._dataList = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return _dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A null convertView means no recycled view is available, so one is inflated. With a null
		// root the item layout's own layout params are not applied.
		if (convertView == null) {

			convertView = layoutInflater.inflate(
					R.layout.sliding_main_acticity_gridviewitem, null);
			
			viewHolder = new GridItemViewHolder();
			viewHolder.icon = (GoogleIconTextView) convertView
					.findViewById(R.id.sliding_main_gridview_pic);
			viewHolder.label = (TextView) convertView
					.findViewById(R.id.sliding_main_gridview_font);

			convertView.setTag(viewHolder);
		} else {
			// A recycled view must come from this adapter so that its tag is a GridItemViewHolder.
			viewHolder = (GridItemViewHolder) convertView.getTag();
		}

		// 根据position设置数据和事件
		
		MobileNavMenu mnm = _dataList.get(position);
		String menuLabel = mnm.getMenuLabel();
		String menuIcon = mnm.getMenuIcon();
		
		// Each branch below sets a fresh click listener, because a recycled view would otherwise
		// keep the action of the menu it showed before.
		final TextView label = viewHolder.label;
		final TextView icon = viewHolder.icon;
		// Checks run in order and the first exact label match wins. Each built-in branch sets the
		// text, a fixed colour and the target activity plus any extras it needs.
		if ("文件".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.wenjian));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 文件应用
					Intent dongtai = new Intent(context,
							FileActivity.class);
					context.startActivity(dongtai);
				}
			});
		} else if ("动态".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.dongtai));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 动态应用
					Intent dongtai = new Intent(context,
							MainWorkActivity.class);
					// MainWorkActivity reads the "fragment" extra, which differs per branch here
					// ("FeedList", "EventListInformation", "Approval", "Task").
					dongtai.putExtra("fragment", "FeedList");
					context.startActivity(dongtai);
				}
			});
		} else if ("跟进".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.genjin));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跟进应用
					Intent genjin = new Intent(context,
							MainWorkActivity.class);
					genjin.putExtra("fragment", "EventListInformation");
					context.startActivity(genjin);
				}
			});
		} else if ("客户".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.kehu));
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 客户应用
					Intent customer = new Intent(context,
							CRMActivity.class);
					customer.putExtra("flag", "client");
					context.startActivity(customer);
				}
			});
		} else if ("公海".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.kehu));
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent customer = new Intent(context,
							CRMActivity.class);
					// Same target as the branch above, but this one passes an "entityName" extra
					// instead of the "flag" extra.
					customer.putExtra("entityName", "AccountPool");
					context.startActivity(customer);
				}
			});
			
		} else if ("审批".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.shenpi));
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 审批应用
					Intent approval = new Intent(context,
							MainWorkActivity.class);
					approval.putExtra("fragment", "Approval");
					context.startActivity(approval);
				}
			});
		} else if ("考勤".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.home_blue));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 考勤
					Intent kaoqin = new Intent(context,
							FragmentsStorageActivity.class);
					// FragmentsStorageActivity is opened with a string flag: "2" in this branch
					// and "3" in the next one.
					kaoqin.putExtra("flag", "2");
					context.startActivity(kaoqin);
				}
			});
		} else if ("通讯录".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.tongxunlu));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 通讯录
					Intent tongxunlu = new Intent(context,
							FragmentsStorageActivity.class);
					tongxunlu.putExtra("flag", "3");
					context.startActivity(tongxunlu);
				}
			});
		} else if ("消息".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.xiaoxi));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 消息
					Intent myMessage = new Intent(context,
							MyMessageActivity.class);
					context.startActivity(myMessage);
				}
			});
		} else if ("留言".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.xiaoxi));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 留言
					Intent myMessage = new Intent(context,
							KF53MessageListActivity.class);
					context.startActivity(myMessage);
				}
			});
		} else if ("任务".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.renwu));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 任务
					Intent task = new Intent(context,
							MainWorkActivity.class);
					task.putExtra("fragment", "Task");
					context.startActivity(task);
				}
			});
		} else if ("统计".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.renwu));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, StatisticAnalysisActivity.class));
				}
			});
		} else if ("草稿箱".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.renwu));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, DraftRecordListActivity.class));
				}
			});
		} else if ("日历".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.renwu));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 日历
					Intent rili = new Intent(context, CalendarEventActivity.class);
					context.startActivity(rili);
				}
			});
		} else if ("个性化".equals(menuLabel)) {
			label.setText(menuLabel);
			icon.setTextColor(context.getResources().getColor(R.color.genjin));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 个性化
					List<MobileNavMenu> navMenus = WiseApplication.getNavMenus(); // 菜单列表
					
					// Holds menus whose names appear in the saved string, in saved order.
					List<MobileNavMenu> searchFieldsList = new ArrayList<MobileNavMenu>(); // 主页面菜单列表
					List<MobileNavMenu> noSearchFieldsList = new ArrayList<MobileNavMenu>(); // 抽屉菜单列表
					
					// 上次保存的值
					String savedFieldsListValue = savedFieldsListSP.getString(
							WiseApplication.getCompanyId() + "homePagerMenu",
							null);
					String[] split;
					// A null or empty saved value sends every menu to the drawer list (else
					// branch).
					if (savedFieldsListValue != null && savedFieldsListValue.length() > 0) {
						// Saved names are joined by the literal separator "$$$", escaped here
						// because split takes a regex.
						split = savedFieldsListValue.split("\\$\\$\\$");
						
						// Example: saved "A$$$C" with menus [A,B,C]. The first pass adds A to the
						// home list and B, C to the drawer. The second pass adds C to the home
						// list and A to the drawer, giving drawer [B,C,A]. A saved name repeated
						// in the string adds that menu to the home list twice.
						for (int j = 0; j < split.length; j++) {
							for (int m = 0; m < navMenus.size(); m++) {
								MobileNavMenu menu = navMenus.get(m);
								if (split[j].equals(menu.getMenuName())) {
									searchFieldsList.add(navMenus.get(m));
								} else {
									if (!noSearchFieldsList.contains(navMenus.get(m))) { // 如果抽屉里没有这个值，则把这个值放到抽屉列表里面
										noSearchFieldsList.add(navMenus.get(m));
									}
								}
							}
						}
						// With the example above, the drawer [B,C,A] minus the home list [A,C]
						// leaves [B]. Without this step, menus on the home page would also appear
						// in the drawer.
						noSearchFieldsList.removeAll(searchFieldsList); // 从抽屉列表中去掉已在主页面的菜单
					} else { // 第一次设置，或者没有设置
						for (int i = 0; i < WiseApplication.getNavMenus().size(); i++) {
							noSearchFieldsList.add(navMenus.get(i));
						}
					}
					
					Intent intent = new Intent();
					intent.setClass(context, HomePagerSettingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("noSearchFieldsList", (Serializable) noSearchFieldsList); // 抽屉菜单列表
					bundle.putSerializable("searchFieldsList", (Serializable) searchFieldsList); // 主页面菜单列表
					intent.putExtras(bundle);
					// Started from the fragment instead of the activity so the fragment's
					// onActivityResult gets request code 10001.
					fragment.startActivityForResult(intent, 10001);
				}
			});
		} else if ("".equals(menuLabel)) {
			// An empty label gives a blank cell. Its no-op listener replaces any action left on a
			// recycled view.
			label.setText("");
			icon.setText("");
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
		} else {
			final String menuName = mnm.getMenuName();
			
			// 根据菜单的hashCode从12种颜色中选一种
			Long intStr = Long.parseLong(mnm.hashCode()+"", 16);
			long abs = Math.abs(intStr);
			int i = 12;
			// Continuing the example, 18 % 12 = 6, so colorResIds[6] is used. The abs step keeps
			// the index within 0 to 11, so colorResIds needs at least 12 entries.
			long color_position = abs % i;
			label.setText(menuLabel);
			// menuName is captured as a final local so the click listener opens CustomizeActivity
			// with this cell's menu, not whichever menu the recycled view shows later.
			icon.setTextColor(context.getResources().getColor(ColorUtils.colorResIds[(int) color_position]));
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CustomizeActivity.class);
					intent.putExtra("entityName", menuName);
					context.startActivity(intent);
				}
			});
		}
		// Runs after every branch, so a non-empty icon value overrides the empty text set for
		// blank cells. setTextSize with a single float uses scaled-pixel units.
		if (menuIcon != null && !"".equals(menuIcon)) {
			viewHolder.icon.setIconValue(menuIcon);
			viewHolder.icon.setTextSize(30.0f);
		}
		return convertView;
	}
}
