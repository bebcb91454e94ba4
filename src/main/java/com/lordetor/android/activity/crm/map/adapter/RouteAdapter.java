/*
 * Turns a route's step list into list rows: a start row first, an end row last, and step rows in
 * between. Each step row is built by search type (0 driving, 1 walking, 2 transit) after casting
 * the step to that line's step class. Direction icons come either from a driving step's turn count
 * or from a keyword scan of walking instructions, and setDirectionIcon maps both to drawables.
 * setData swaps the list and type together and refreshes. Each row is inflated anew on every
 * getView call.
 */
package com.lordetor.android.activity.crm.map.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.core.RouteStep;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.lordetor.android.R;

import java.util.List;

public class RouteAdapter extends BaseAdapter {
	
	/**
	 * May be null, in which case getCount returns 0 and no rows are built.
	 */
	private List<RouteStep> _routeStepList;
	private Context context;
	/**
	 * The type must match the actual step subclass in the list, or the casts in getView throw
	 * ClassCastException.
	 */
	private int _searchType;//0,驾车 1,步行 2，公交 
	public RouteAdapter(Context context,List<RouteStep> routeStepList,int searchType)
	{
		this.context = context;
		this._routeStepList = routeStepList;
		_searchType = searchType;
	}
	@Override
	public int getCount() {
		// Example: with 5 driving steps there are 6 rows, positions 1 to 4 show steps 0 to 3, and
		// position 5 is the end row. With 5 transit steps there are 7 rows, positions 1 to 5 show
		// steps 0 to 4, and position 6 is the end row.
		int count = 0;
		if(_searchType == 0 || _searchType == 1)
		{
			if(_routeStepList != null)
				count = _routeStepList.size() + 1;
		}
		else 
		{
			if(_routeStepList != null)
				count = _routeStepList.size() + 2;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The position itself is returned as the item, not the RouteStep at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setData(List<RouteStep> routeStepList,int searchType)
	{
		this._routeStepList = routeStepList;
		_searchType = searchType;
		// The list and the type change together before the refresh, so getCount and getView never
		// see a mismatched pair.
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// The start row uses the shared start/end layout exactly as inflated; only the end row
		// overrides its image and title.
		if(position == 0)
		{
			view =  mInflate(context, R.layout.route_start_or_end_item_layout);
		}
		else if(position == getCount() - 1)
		{
			view = mInflate(context, R.layout.route_start_or_end_item_layout);
			TextView titleTv = (TextView) view.findViewById(R.id.start_or_end_item_layout_title);
			ImageView imageView = (ImageView) view.findViewById(R.id.start_or_end_item_layout_img);
			imageView.setImageResource(R.drawable.coach_endpoint);
			titleTv.setText("终点");
		}
		else
		{
			// Subtracting 1 skips the start row at position 0.
			RouteStep step = _routeStepList.get(position - 1);
			switch (_searchType) {
			case 0:
				//驾车
				view = buildDrivingViewItem((DrivingRouteLine.DrivingStep)step,position);
				break;
			case 1://步行
				view = buildWalkViewItem((WalkingRouteLine.WalkingStep)step,position);
				break;
			case 2://公交
				view = bulidTransitViewItem((TransitRouteLine.TransitStep)step);
				break;
			default:
				// For an unknown type, convertView is returned as is and may be null.
				view = convertView;
				break;
			}
		}
		// A null row becomes an empty TextView. This happens for transit steps that are neither
		// bus, subway nor walking, and for a null convertView.
		if(view == null)
		view = new TextView(context);
		return view;
	}
	/**
	 * 构建公车线路詳情
	 * 
	 * @param transitStep
	 * @return
	 */
	private View bulidTransitViewItem(com.baidu.mapapi.search.route.TransitRouteLine.TransitStep transitStep) {
		View view = null;
		// The step type is matched by enum name strings, so bus and subway share the boarding
		// layout.
		String stepType =transitStep.getStepType().name();
		if(TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE.name().equals(stepType) || TransitRouteLine.TransitStep.TransitRouteStepType.SUBWAY.name().equals(stepType))
		{
			view = mInflate(context, R.layout.route_by_bus_item_layout);
			TextView startAddrTv = (TextView) view.findViewById(R.id.by_bus_item_layout_start);
			TextView endAddrTv = (TextView) view.findViewById(R.id.by_bus_item_layout_end);
			TextView contentTv = (TextView) view.findViewById(R.id.by_bus_item_layout_content);
			// Entrance and exit titles get the board and alight suffixes; the instruction text
			// goes into the content line.
			startAddrTv.setText(transitStep.getEntrance().getTitle() + "上车");
			endAddrTv.setText(transitStep.getExit().getTitle() + "下车");
			contentTv.setText(transitStep.getInstructions());
		}
		else if(TransitRouteLine.TransitStep.TransitRouteStepType.WAKLING.name().equals(stepType))
		{
			view = mInflate(context, R.layout.route_walk_item_layout);
			TextView contentTv = (TextView) view.findViewById(R.id.walk_item_layout_content);
			contentTv.setText(transitStep.getInstructions());
		}
		return view;
	}

	/**
	 * 构建步行item
	 * @param walkingStep
	 * @return
	 */
	private View buildWalkViewItem(WalkingRouteLine.WalkingStep walkingStep,int position) {
		// Walking rows reuse the driving layout and its view ids.
		View view = mInflate(context, R.layout.route_driving_item_layout);
		TextView drivingContentTv = (TextView) view.findViewById(R.id.driving_item_layout_content);
		RelativeLayout exit_rl = (RelativeLayout) view.findViewById(R.id.driving_item_layout_exit_rl);
		ImageView imageView = (ImageView) view.findViewById(R.id.driving_item_layout_exit_img);
		// Concatenating with an empty string turns a null instruction into the text "null" instead
		// of throwing.
		String content = ""+walkingStep.getExitInstructions();
		// On the first step, the text is kept from the first "-" onward, with every "-" replaced
		// by the walking word; for example "X-Y" becomes "行走Y". Its icon is always straight ahead.
		if(position == 1)
		{
			int indexCount = content.indexOf("-");
			if(indexCount > -1)
			{
				String contentStr = content.substring(indexCount,content.length());
				contentStr = contentStr.replace("-", "行走");
				drivingContentTv.setText(contentStr);
			}
			else
			{
				drivingContentTv.setText(content);
			}
			setDirectionIcon(1, imageView);
		}
		else
		{
			// Later steps keep the whole text, so "X-Y" becomes "X -  行走Y".
			content = content.replace("-", " -  "+"行走");
			drivingContentTv.setText(content);
			// The icon comes from a keyword scan of the raw instruction, not from any numeric
			// field of the step.
			setDirectionIcon(getDirectionCode(""+walkingStep.getExitInstructions()), imageView);
		}
		// getCount()-2 is the last step row shown, so its exit part is hidden right before the end
		// row.
		if(position == getCount() - 2)
		{
			exit_rl.setVisibility(View.GONE);
		}
		return view;
	}
	/**
	 * 获取方向码
	 * 
	 * @return 
	 * 1-直行
	 * 2-右前方
	 * 3-右转
	 * 5-调头
	 * 7-左转
	 * 8-左前方
	 */
	private int getDirectionCode(String instruction)
	{
		// The order decides ties. Full phrases are checked before the single characters "左" and
		// "右", and anything with no keyword gives 1. For example, "向右前方" matches no earlier phrase
		// and gives 2, but a text holding both "左前方" and "右转" gives 3.
		int direction = 7;
		if(checkHaveValue(instruction, "左转"))
		{
			direction = 7;
		}
		else if(checkHaveValue(instruction, "直走"))
		{
			direction = 1;
		}
		else if(checkHaveValue(instruction, "右转"))
		{
			direction = 3;
		}
		else if(checkHaveValue(instruction, "左前方"))
		{
			direction = 8;
		}
		else if(checkHaveValue(instruction, "右前方"))
		{
			direction = 2;
		}
		else if(checkHaveValue(instruction, "调头"))
		{
			direction = 5;
		}
		else if(checkHaveValue(instruction, "左"))
		{
			direction = 7;
		}
		else if(checkHaveValue(instruction, "右"))
		{
			direction = 3;
		}
		else
		{
			direction = 1;
		}
		return direction;
	}
	/**
	 * 判断是否有值
	 * @param str
	 * @param value
	 * @return
	 */
	private boolean checkHaveValue(String  str,String value)
	{
		// This is a plain substring test; callers here pass concatenated strings, so str is never
		// null.
		boolean result = false;
		int indexCount = str.indexOf(value);
		if(indexCount > -1)
			result = true;
		return result;
	}
	private View buildDrivingViewItem(DrivingRouteLine.DrivingStep drivingStep,int position) {
		Log.i("TAG", "getNumTurns()"+drivingStep.getNumTurns()+"/n"+"drivingStep.getExitInstructions()"+drivingStep.getExitInstructions());
		Log.i("TAG", "getDirection()"+drivingStep.getDirection());
		View view = mInflate(context, R.layout.route_driving_item_layout);
		TextView drivingContentTv = (TextView) view.findViewById(R.id.driving_item_layout_content);
		RelativeLayout exit_rl = (RelativeLayout) view.findViewById(R.id.driving_item_layout_exit_rl);
		ImageView imageView = (ImageView) view.findViewById(R.id.driving_item_layout_exit_img);
		String content = ""+drivingStep.getExitInstructions();
		if(position == 1)
		{
			int indexCount = content.indexOf("-");
			if(indexCount > -1)
			{
				String contentStr = content.substring(indexCount,content.length());
				contentStr = contentStr.replace("-", "行驶");
				drivingContentTv.setText(contentStr);
			}
			else
			{
				drivingContentTv.setText(content);
			}
			setDirectionIcon(1, imageView);
		}
		else
		{
			content = content.replace("-", " -  "+"行驶");
			drivingContentTv.setText(content);
			// The driving step's turn count is used directly as the direction code; values outside
			// 1 to 8 get the straight-ahead icon.
			setDirectionIcon(drivingStep.getNumTurns(), imageView);
		}
		if(position == getCount() - 2)
		{
			exit_rl.setVisibility(View.GONE);
		}
		return view;
	}
	/**
	 * 设置方向图标
	 */
	private void setDirectionIcon(int direction,ImageView imageView)
	{
		// Codes 4 and 6 are reached only through driving turn counts, since getDirectionCode never
		// returns them.
		switch (direction) {
		case 1:
			imageView.setImageResource(R.drawable.nsdk_drawable_rg_ic_turn_front_s);
			break;
		case 2:
			imageView.setImageResource(R.drawable.nsdk_drawable_rg_ic_turn_right_front_s);
			break;
		case 3:
			imageView.setImageResource(R.drawable.nsdk_drawable_rg_ic_turn_right_s);
			break;
		case 4:
			imageView.setImageResource(R.drawable.nsdk_drawable_rg_ic_turn_right_back_s);
			break;
		case 5:
			imageView.setImageResource(R.drawable.nsdk_drawable_rg_ic_turn_back_s);
			break;
		case 6:
			imageView.setImageResource(R.drawable.nsdk_drawable_rg_ic_turn_left_back_s);
			break;
		case 7:
			imageView.setImageResource(R.drawable.nsdk_drawable_rg_ic_turn_left_s);
			break;
		case 8:
			imageView.setImageResource(R.drawable.nsdk_drawable_rg_ic_turn_left_front_s);
			break;
		default:
			imageView.setImageResource(R.drawable.nsdk_drawable_rg_ic_turn_front_s);
			break;
		}
		
	}
	/**
	 * 加载布局
	 * @param context
	 * @param id
	 * @return
	 */
	private View mInflate(Context context,int id)
	{
		// With a null parent, the layout's root layout_ attributes are not applied until the list
		// attaches the row.
		return LayoutInflater.from(context).inflate(id, null);
	}
}
