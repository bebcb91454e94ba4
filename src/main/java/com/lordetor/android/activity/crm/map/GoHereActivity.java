/*
 * Plans a route between a start and an end coordinate passed in the launching intent, draws it on
 * a Baidu map, and offers turn-by-turn navigation or a handoff to other installed map apps.
 * onCreate reads the extras, wires the views, collects the external map intents, starts a driving
 * search, and initializes the navigation SDK when external storage is mounted. Each search
 * callback sets routeMode and passes its route lines to showRouteLines, which fills routeLines and
 * routeSummaries at matching indexes and shows the pager. showRouteAt then draws the chosen route
 * and resets stepIndex, and nodeClick walks the steps of currentRoute. routeMode must match the
 * type of the lines in routeLines, because showRouteAt casts them by that mode.
 */
package com.lordetor.android.activity.crm.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.map.adapter.RouteAdapter;
import com.lordetor.android.adapter.crm.map.RoutePagerAdapter;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.ChoiceDialogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.widget.GoHereRoutePlanListView;
import com.lordetor.android.widget.SlidingBottomDrawer;

import java.io.File;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered in onCreate as both the route search listener and the map click listener, and as the
 * click listener of the navigation and other-app layouts, which onClick handles.
 */
public class GoHereActivity extends BaseActivity implements
		OnGetRoutePlanResultListener, BaiduMap.OnMapClickListener {
	private EditText startAddressInput;
	private EditText endAddressInput;
	private GoHereRoutePlanListView routePlanListView;
	private RelativeLayout navigationLayout;
	private RelativeLayout otherMapAppLayout;
	private RouteAdapter routeAdapter;
	
	private SlidingBottomDrawer bottomDrawer;
	private RoutePagerAdapter routePagerAdapter;
	/**
	 * One map per route line, keyed "transitTime" and "transitDistance", kept in the same order as
	 * routeLines so pager page i describes route i.
	 */
	private List<Map<String, String>> routeSummaries;
	private ViewPager routeViewPager;
	private RelativeLayout routeContainer;

	/** 地图相关参数 */
	Button driveButton = null;
	Button busButton = null;
	Button walkButton = null;
	Button bikeRouteButton = null;
	Button unusedButton = null;

	ImageView previousStepButton = null;
	ImageView nextStepButton = null;
	/**
	 * -1 means no route has been drawn yet; showRouteAt resets it to 0 and nodeClick keeps it
	 * within 0 to steps-1.
	 */
	int stepIndex = -1;

	/**
	 * Set by showRouteAt and cleared by searchRoute; nodeClick does nothing while it is null.
	 */
	private RouteLine currentRoute = null;
	boolean routeReady = false;
	private TextView infoTextView = null;
	private String currentCity;
	// 行驶模式：0-驾车，1-步行，2-公交
	private int routeMode = 0;
	// 地图相关
	MapView mapView = null;
	BaiduMap baiduMap = null;
	// 搜索相关
	RoutePlanSearch routePlanSearch = null;
	// 缓存全局对象
	WiseApplication app3 = null;
	private ImageSpan locationSpan = null;
	// 百度导航相关
	private String authMessage;
	/**
	 * Filled by prepareNaviDirectory with the external storage root and handed to the navigation
	 * SDK init; it stays null when storage is not mounted.
	 */
	private String naviSdkDir = null;

	// 起点经纬度
	private double startLatitude;
	private double startLongitude;
	// 终点经纬度
	private double endLatitude;
	private double endLongitude;
	/**
	 * Used unchanged as node names for navigation and in the external map URIs, so any "$$" suffix
	 * is trimmed only for the destination input text.
	 */
	private String startAddress;
	private String endAddress;
	private String endCity;
	
	/**
	 * Parallel to mapAppNames: collectMapApps adds a name and its intent together, so a dialog
	 * choice index selects the matching intent.
	 */
	private List<Intent> mapAppIntents = new ArrayList<Intent>();
	private ArrayList<String> mapAppNames = new ArrayList<String>();

	/**
	 * Route lines of the latest successful search, reused across searches; the pager and
	 * showRouteAt index into it.
	 */
	private List<RouteLine> routeLines;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 缓存全局对象
		app3 = (WiseApplication) this.getApplication();

		setContentView(R.layout.go_here_route_plan_activity);
		Intent intent = this.getIntent();
		// Extra keys must match the caller exactly; the start coordinate keys are lowercase while
		// the end ones are camel case, and a missing double reads as 0.
		startAddress = intent.getStringExtra("startAddress");
		endAddress = intent.getStringExtra("endAddress");
		currentCity = intent.getStringExtra("currentCity");
		endCity = intent.getStringExtra("endCity");
		startLatitude = intent.getDoubleExtra("startlatitude", 0);
		startLongitude = intent.getDoubleExtra("startlongitude", 0);
		endLatitude = intent.getDoubleExtra("endLatitude", 0);
		endLongitude = intent.getDoubleExtra("endLongitude", 0);

		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		baiduMap.setOnMapClickListener(this);
		// 初始化搜索模块，注册事件监听
		routePlanSearch = RoutePlanSearch.newInstance();
		routePlanSearch.setOnGetRoutePlanResultListener(this);

		// Runs before any search, so routeMode still holds its initial 0 when the intents are
		// built; the "other map app" entry is shown only when at least one intent resolves.
		collectMapApps();
		otherMapAppLayout = (RelativeLayout) findViewById(R.id.other_map_app_layout);
		if(mapAppIntents != null && mapAppIntents.size() > 0){
			otherMapAppLayout.setVisibility(View.VISIBLE);
			otherMapAppLayout.setOnClickListener(this);
		}

		navigationLayout = (RelativeLayout) findViewById(R.id.navigation_layout);
		navigationLayout.setOnClickListener(this);
		// 地图初始化
		driveButton = (Button) findViewById(R.id.drive_routeplan);
		busButton = (Button) findViewById(R.id.bus_routeplan);
		walkButton = (Button) findViewById(R.id.walk_routeplan);
		previousStepButton = (ImageView) findViewById(R.id.pre);
		nextStepButton = (ImageView) findViewById(R.id.next);
		previousStepButton.setVisibility(View.INVISIBLE);
		nextStepButton.setVisibility(View.INVISIBLE);
		ImageView backButton = (ImageView) findViewById(R.id.back_routeplan);
		bottomDrawer = (SlidingBottomDrawer) findViewById(R.id.go_here_route_plan_sliding_bottom_drawer);
		//最底部滑动部分
		routeViewPager = (ViewPager) findViewById(R.id.go_here_viewpager);
		routePlanListView = (GoHereRoutePlanListView) findViewById(R.id.go_here_activity_route_plan_list_view);	
			
		routeContainer = (RelativeLayout) findViewById(R.id.go_here_rl);
		
		// Swiping the pager redraws the map with the route at the selected page, since page order
		// matches routeLines.
		routeViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				showRouteAt(index);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// 隐藏地图默认显示的缩放控件
		int count = mapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < count; i++) {
			View child = mapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		if (zoom != null) {
			zoom.setVisibility(View.GONE);
		}

		startAddressInput = (EditText) findViewById(R.id.start_address);
		// While the start field holds exactly the four-character location label, its text is
		// replaced by an image span covering all four characters, using the selected icon when
		// focused and the unselected icon otherwise.
		startAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				SpannableString spannableString = new SpannableString("我的位置");
				if (editText.getEditableText().toString().equals("我的位置")) {
					Drawable icon;
					if (hasFocus) {
						icon = getResources().getDrawable(
								R.drawable.mylocationselected);
					} else {
						icon = getResources().getDrawable(
								R.drawable.mylocationunselected);
					}
					icon.setBounds(0, 0, icon.getIntrinsicWidth(),
							icon.getIntrinsicHeight());
					locationSpan = new ImageSpan(icon);
					spannableString.setSpan(locationSpan, 0, 4,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					startAddressInput.setText(spannableString);
					startAddressInput.setMovementMethod(LinkMovementMethod
							.getInstance());
				}
			}
		});
		startAddressInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String ss = s.toString();
				if (ss.contains("我的位置") && ss.length() > "我的位置".length()) {
					SpannableString spannableString = new SpannableString(
							"我的位置");
					Drawable icon = getResources().getDrawable(
							R.drawable.mylocationselected);
					icon.setBounds(0, 0, icon.getIntrinsicWidth(),
							icon.getIntrinsicHeight());
					locationSpan = new ImageSpan(icon);
					spannableString.setSpan(locationSpan, 0, 4,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					startAddressInput.setText(spannableString);
					startAddressInput.setMovementMethod(LinkMovementMethod
							.getInstance());
				}
			}
		});

		endAddressInput = (EditText) findViewById(R.id.end_address);
		// Only the part before the first "$$" is shown, so "A$$B" displays "A"; a value without
		// the marker, including null, is set as is.
		if (endAddress != null && endAddress.contains("$$")) {
			String[] addressArray = endAddress.split("\\$\\$");
			endAddressInput.setText(addressArray[0]);
		} else {
			endAddressInput.setText(endAddress);
		}

		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				searchRoute(v);
			}

		};
		View.OnClickListener nodeClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				nodeClick(v);
			}
		};

		driveButton.setOnClickListener(clickListener);
		busButton.setOnClickListener(clickListener);
		walkButton.setOnClickListener(clickListener);
		previousStepButton.setOnClickListener(nodeClickListener);
		nextStepButton.setOnClickListener(nodeClickListener);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GoHereActivity.this.finish();
				ActivityTransitions.exit(GoHereActivity.this);
			}
		});
		// Starts the first search as if the drive button were tapped, so the screen opens with
		// driving routes and the drive icon highlighted.
		searchRoute(driveButton);

		// 百度导航初始化
		if (prepareNaviDirectory()) {
			initBaiduNavi();
		}
	}

	/**
	 * 发起路线规划搜索示例
	 * 
	 * @param v
	 */
	void searchRoute(View v) {
		currentRoute = null;
		previousStepButton.setVisibility(View.INVISIBLE);
		nextStepButton.setVisibility(View.INVISIBLE);
		baiduMap.clear();
		if (startAddressInput.getText().toString().equals("我的位置")) {
			planRoute(v, PlanNode.withLocation(new LatLng(startLatitude,
					startLongitude)), PlanNode.withLocation(new LatLng(
					endLatitude, endLongitude)));
		} else {
			planRoute(v, PlanNode.withLocation(new LatLng(startLatitude,
					startLongitude)), PlanNode.withLocation(new LatLng(
					endLatitude, endLongitude)));
		}
	}

	/**
	 * Picks the search type by which button was passed and highlights that button's icon; results
	 * arrive later in the matching onGet callback. A bus search needs currentCity; when it is
	 * null, a toast is shown, no search starts and the icons stay as they were.
	 */
	private void planRoute(View v, PlanNode startNode, PlanNode endNode) {
		if (driveButton.equals(v)) {
			routePlanSearch
					.drivingSearch(new DrivingRoutePlanOption().from(startNode)
							.to(endNode));
			driveButton
					.setBackgroundResource(R.drawable.icon_route_car_white);
			busButton.setBackgroundResource(R.drawable.icon_route_bus_gray);
			walkButton
					.setBackgroundResource(R.drawable.icon_route_foot_gray);
		} else if (busButton.equals(v)) {
			if (currentCity == null) {
				ToastUtils.show(this, "未获取到城市信息，无法搜索公交路线");
			} else {
				routePlanSearch
						.transitSearch(new TransitRoutePlanOption().from(
								startNode).city(currentCity).to(endNode));
				driveButton
						.setBackgroundResource(R.drawable.icon_route_car_gray);
				busButton
						.setBackgroundResource(R.drawable.icon_route_bus_white);
				walkButton
						.setBackgroundResource(R.drawable.icon_route_foot_gray);
			}
		} else if (walkButton.equals(v)) {
			routePlanSearch
					.walkingSearch(new WalkingRoutePlanOption().from(startNode)
							.to(endNode));
			driveButton
					.setBackgroundResource(R.drawable.icon_route_car_gray);
			busButton.setBackgroundResource(R.drawable.icon_route_bus_gray);
			walkButton
					.setBackgroundResource(R.drawable.icon_route_foot_white);
		}
	}

	/**
	 * 节点浏览示例
	 * 
	 * @param v
	 */
	public void nodeClick(View v) {
		LatLng nodeLocation = null;
		String nodeTitle = null;
		if (currentRoute == null || currentRoute.getAllStep() == null) {
			return;
		}
		// 上一步骤
		if (stepIndex == -1 && v.getId() == R.id.pre) {
			return;
		}
		if (v.getId() == R.id.next) {
			if (stepIndex < currentRoute.getAllStep().size() - 1) {
				stepIndex++;
			} else {
				return;
			}
		} else if (v.getId() == R.id.pre) {
			if (stepIndex > 0) {
				stepIndex--;
			} else {
				return;
			}
		}

		// The step class depends on the search type, so each branch reads the entrance location
		// and instruction text from its own step type; any other type leaves both null and the
		// method returns.
		Object step = currentRoute.getAllStep().get(stepIndex);
		if (step instanceof DrivingRouteLine.DrivingStep) {
			nodeLocation = ((DrivingRouteLine.DrivingStep) step).getEntrance()
					.getLocation();
			nodeTitle = ((DrivingRouteLine.DrivingStep) step).getInstructions();

		} else if (step instanceof WalkingRouteLine.WalkingStep) {
			nodeLocation = ((WalkingRouteLine.WalkingStep) step).getEntrance()
					.getLocation();
			nodeTitle = ((WalkingRouteLine.WalkingStep) step).getInstructions();
		} else if (step instanceof TransitRouteLine.TransitStep) {
			nodeLocation = ((TransitRouteLine.TransitStep) step).getEntrance()
					.getLocation();
			nodeTitle = ((TransitRouteLine.TransitStep) step).getInstructions();
		}

		if (nodeLocation == null || nodeTitle == null) {
			return;
		}

		// 移动节点至中心
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(nodeLocation));
		// show popup
		View popupView = createPopupView(nodeTitle, "");
		baiduMap.showInfoWindow(new InfoWindow(popupView, nodeLocation, 0));
	}

	/**
	 * Inflates the shared marker popup; the title is hidden when null or empty, and the text view
	 * is always hidden, so only the title can show.
	 */
	private View createPopupView(String title, String text) {
		LayoutInflater layoutInflater = getLayoutInflater();
		View popupView = layoutInflater.inflate(
				R.layout.common_map_location_popview, null);
		TextView titleView = (TextView) popupView
				.findViewById(R.id.marker_title);
		TextView textView = (TextView) popupView.findViewById(R.id.marker_text);
		if (title == null || "".equals(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}

		textView.setText(text);
		textView.setVisibility(View.GONE);

		return popupView;
	}

	@Override
	protected void onPause() {
		// MapView needs the activity lifecycle forwarded to it; onDestroy also releases the route
		// search instance created in onCreate.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		routePlanSearch.destroy();
		super.onDestroy();
	}

	public void back(View view) {
		this.finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onGetMassTransitRouteResult(MassTransitRouteResult result) {

	}

	@Override
	public void onGetIndoorRouteResult(IndoorRouteResult result) {

	}

	@Override
	public void onGetBikingRouteResult(BikingRouteResult arg0) {

	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// routeMode must be set before showRouteLines runs, because showRouteAt casts the route
		// lines according to it.
		routeMode = 0;
		bottomDrawer.collapse();
		// The drawer and pager are hidden first, so a failed search leaves no earlier routes on
		// screen.
		routeContainer.setVisibility(View.GONE);
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(GoHereActivity.this, "抱歉，未找到结果",
					Toast.LENGTH_SHORT).show();
		}

		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			List<RouteLine> routeLines = result.getRouteLines();
			if (routeLines.size() > 0) {
				// An empty route list shows nothing and gives no toast, since the error was
				// NO_ERROR.
				showRouteLines(new ArrayList<RouteLine>(routeLines));
			}
		}
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
		routeMode = 2;
		bottomDrawer.collapse();
		routeContainer.setVisibility(View.GONE);
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(GoHereActivity.this, "抱歉，未找到结果",
					Toast.LENGTH_SHORT).show();

		}
		if (result == null) {
			return;
		}
		// An ambiguous address gets this toast after the generic "not found" toast, because its
		// error code is not NO_ERROR.
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			Toast.makeText(GoHereActivity.this, "起终点或途经点地址有岐义",
					Toast.LENGTH_SHORT).show();
		} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			List<RouteLine> routeLines = result.getRouteLines();
			if (result.getRouteLines().size() > 0) {
				showRouteLines(new ArrayList<RouteLine>(routeLines));
			}
		}
	}

	/**
	 * Formats seconds for the route summary. For example, 3930 s gives hour 1, minute 5 and
	 * remainder 330, so "1小时5分"; 3600 s gives "1小时". 45 s gives 45/60+1 = 1, so "1分钟". Zero or
	 * negative input gives "".
	 */
	private String formatDuration(int secondDuration) {
		String duration = "";
		if (secondDuration >= 60) {
			int hour = secondDuration / 3600;
			int restDuration = secondDuration % 3600;
			int minute = (secondDuration - hour * 3600) / 60;
			if (restDuration != 0) {
				duration = hour + "小时" + minute + "分";
			} else {
				duration = hour + "小时";
			}
		} else if (secondDuration < 60 && secondDuration > 0) {
			duration = secondDuration / 60 + 1 + "分钟";
		}
		return duration;
	}
	
	/**
	 * Values above 999 are shown in kilometres with one decimal, rounded half up: 1234 gives
	 * "1.2公里", 1250 gives "1.3公里" and 1000 gives "1.0公里"; 999 and below stay in metres, such as
	 * "999米".
	 */
	private String formatDistance(int meterDistance) {
		BigDecimal distance = new BigDecimal(meterDistance);
		BigDecimal bigDecimal999 = new BigDecimal(999);
		String str = "";
		if (distance.compareTo(bigDecimal999) > 0) {
			distance = distance.divide(new BigDecimal(1000), 1,
					BigDecimal.ROUND_HALF_UP);
			str = distance.toString() + "公里";
		} else {
			str = distance + "米";
		}
		return str;
	}
	
	/**
	 * Rebuilds routeLines and routeSummaries in place from the given list, then installs a new
	 * pager adapter and draws route 0. Callers pass a fresh copy of the search result list, so
	 * clearing routeLines here cannot empty the list being read.
	 */
	private void showRouteLines(List<RouteLine> resultRouteLines){
		if(routeSummaries == null){
			routeSummaries = new ArrayList<Map<String, String>>();
		}else{
			routeSummaries.clear();
		}
		
		if(routeLines == null){
			routeLines = new ArrayList<RouteLine>();
		}else{
			routeLines.clear();
		}
		routeLines.addAll(resultRouteLines);
		
		int size = resultRouteLines.size();
		for(int i = 0 ; i < size; i ++){
			RouteLine rl = resultRouteLines.get(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("transitTime", formatDuration(rl.getDuration()));
			map.put("transitDistance", formatDistance(rl.getDistance()));
			
			routeSummaries.add(map);
		}
		
		routeContainer.setVisibility(View.VISIBLE);
		// A new adapter is made on every search so the pager resets to the new summaries.
		routePagerAdapter = new RoutePagerAdapter(GoHereActivity.this, routeSummaries);
		routeViewPager.setAdapter(routePagerAdapter);
		
		// Setting the adapter does not fire onPageSelected for page 0, so the first route is drawn
		// directly.
		showRouteAt(0);
	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		routeMode = 1;
		bottomDrawer.collapse();
		routeContainer.setVisibility(View.GONE);
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(GoHereActivity.this, "抱歉，未找到结果",
					Toast.LENGTH_SHORT).show();
		}
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			List<RouteLine> routeLines = result.getRouteLines();
			if (routeLines.size() > 0) {
				showRouteLines(new ArrayList<RouteLine>(routeLines));
			}
		}
	}

	@Override
	public void onMapClick(LatLng arg0) {

	}

	@Override
	public boolean onMapPoiClick(MapPoi arg0) {
		return false;
	}
	
	
	/**
	 * Builds the overlay that matches routeMode and casts the selected line to that mode's line
	 * type; an unknown mode builds no overlay and leaves the map and step state unchanged.
	 */
	private void showRouteAt(int index){
		OverlayManager routeOverlay = null;
		switch (routeMode) {
		case 0:
			routeOverlay = new DrivingRouteOverlay(baiduMap);
			((DrivingRouteOverlay)routeOverlay).setData((DrivingRouteLine)routeLines.get(index));
			break;
		case 1:
			routeOverlay = new WalkingRouteOverlay(baiduMap);
			((WalkingRouteOverlay)routeOverlay).setData((WalkingRouteLine)routeLines.get(index));
			break;
		case 2:
			routeOverlay = new TransitRouteOverlay(baiduMap);
			((TransitRouteOverlay)routeOverlay).setData((TransitRouteLine)routeLines.get(index));
			break;
		default:
			break;
		}
		if(routeOverlay != null){
			currentRoute = routeLines.get(index);
			// Removes the previous route and any info window before adding the new overlay, so
			// only one route is drawn.
			baiduMap.clear();
			
			routeOverlay.addToMap();
			routeOverlay.zoomToSpan();
			// After zoomToSpan fits the whole route, the map is re-centred on the route's starting
			// point, keeping the zoom it chose.
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(routeLines.get(index).getStarting().getLocation()));
			// The overlay receives marker clicks, so tapping its markers is handled by the overlay
			// rather than this activity.
			baiduMap.setOnMarkerClickListener(routeOverlay);
			
			stepIndex = 0;
			previousStepButton.setVisibility(View.VISIBLE);
			nextStepButton.setVisibility(View.VISIBLE);
			// The step list adapter is created once and then refilled with the new steps and mode
			// on later calls.
			if(routeAdapter == null){
				routeAdapter = new RouteAdapter(GoHereActivity.this, routeLines.get(index).getAllStep(), routeMode);
				routePlanListView.setAdapter(routeAdapter);
			}else{
				routeAdapter.setData(routeLines.get(index).getAllStep(), routeMode);
			}
		}
	}

	/**
	 * Does nothing until the navigation SDK reports it is initialized. Both nodes are built from
	 * the intent coordinates, longitude first, in the BD09LL coordinate type, and launched as a
	 * two-node list whose outcome goes to NaviRoutePlanCallback.
	 */
	private void startNavigation() {
		if (BaiduNaviManager.isNaviInited()) {
			BNRoutePlanNode sNode = new BNRoutePlanNode(startLongitude,
					startLatitude, startAddress, null,
					BNRoutePlanNode.CoordinateType.BD09LL);
			BNRoutePlanNode eNode = new BNRoutePlanNode(endLongitude,
					endLatitude, endAddress, null,
					BNRoutePlanNode.CoordinateType.BD09LL);
			if (sNode != null && eNode != null) {
				List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
				list.add(sNode);
				list.add(eNode);
				BaiduNaviManager.getInstance().launchNavigator(this, list, 1,
						true, new NaviRoutePlanCallback(sNode, eNode));
			}
		}
	}

	/**
	 * Keeps the two nodes so that, when route planning succeeds and the SDK jumps to guidance,
	 * they reach NavigationActivity as serializable extras named "sRoutePlanNode" and
	 * "eRoutePlanNode".
	 */
	public class NaviRoutePlanCallback implements BaiduNaviManager.RoutePlanListener {

		private BNRoutePlanNode startNode = null;
		private BNRoutePlanNode endNode = null;

		public NaviRoutePlanCallback(BNRoutePlanNode start, BNRoutePlanNode end) {
			this.startNode = start;
			this.endNode = end;
		}

		@Override
		public void onJumpToNavigator() {
			Intent intent = new Intent(GoHereActivity.this,
					NavigationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("sRoutePlanNode", startNode);
			bundle.putSerializable("eRoutePlanNode", endNode);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@Override
		public void onRoutePlanFailed() {
			Toast.makeText(GoHereActivity.this, "算路失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Registers the SDK under the prepared storage directory and app folder name. An auth status
	 * of 0 counts as success, and the result message is only logged; a failed init shows a toast,
	 * and the success and start callbacks do nothing.
	 */
	private void initBaiduNavi() {
		BaiduNaviManager.getInstance().init(this, naviSdkDir,
				"LordeTorNavigation", new BaiduNaviManager.NaviInitListener() {

					@Override
					public void onAuthResult(int status, String msg) {
						if (0 == status) {
							authMessage = "key校验成功!";
						} else {
							authMessage = "key校验失败, " + msg;
						}
						Log.i("TAG", authMessage);
					}

					@Override
					public void initSuccess() {
					}

					@Override
					public void initStart() {
					}

					@Override
					public void initFailed() {
						Toast.makeText(GoHereActivity.this,
								"百度导航引擎初始化失败", Toast.LENGTH_SHORT).show();
					}
				}, null, null, null);
	}

	/**
	 * Returns true when external storage is mounted and the app folder exists or mkdir did not
	 * throw; it returns false when storage is not mounted or mkdir threw.
	 */
	private boolean prepareNaviDirectory() {
		boolean result = false;
		naviSdkDir = getSdcardPath();
		if(naviSdkDir != null){
			File f = new File(naviSdkDir, "LordeTorNavigation");
			if (!f.exists()) {
				try {
					f.mkdir();
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
			}
			
			result = true;
		}
		return result;
	}

	/**
	 * Returns the external storage root only when its state is MEDIA_MOUNTED, compared
	 * case-insensitively, and null otherwise.
	 */
	private String getSdcardPath() {
		String sdcardState = Environment.getExternalStorageState();
		String sdcardPath = null;
		boolean sdcardExist = sdcardState.equalsIgnoreCase(Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			sdcardPath = Environment.getExternalStorageDirectory().toString();
		}
		return sdcardPath;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.navigation_layout:
			startNavigation();
			break;
		case R.id.other_map_app_layout:
			ChoiceDialogUtils.show(this, "选择一种打开方式", mapAppNames,
					new ChoiceDialogUtils.ChoiceCallback() {

						@Override
						public void onChoice(DialogInterface dialog, int which,
								CharSequence text) {
							// The choice index selects from the parallel intent list, and the
							// intent is checked again at tap time, since the target app could have
							// been removed after collectMapApps ran.
							final Intent intent = mapAppIntents.get(which);
							if (canResolve(intent)) {
								startActivity(intent);
							} else {
								ToastUtils.show(GoHereActivity.this, "打开失败");
							}

						}
					});
			break;

		default:
			break;
		}
	}


	/**
	 * Builds a direction URI from the stored coordinates, naming the origin with the fixed
	 * location label and the destination with endAddress, and choosing the mode by routeMode. The
	 * intent starts in a new task and is returned only if some activity can handle it, otherwise
	 * null.
	 */
	private Intent buildBaiduMapIntent() {
		String mode = null;
		switch (routeMode) {
		case 0:
			mode = "driving";
			break;
		case 1:
			mode = "transit";
			break;
		case 2:
			mode = "walking";
			break;
		}

		StringBuilder url = new StringBuilder();
		url.append("baidumap://map/direction?");

		// 起点
		url.append("origin=");
		url.append("name:").append("我的位置").append("|latlng:").append(startLatitude).append(",").append(startLongitude);
		// 终点
		url.append("&destination=");
		url.append("name:").append(endAddress).append("|latlng:").append(endLatitude).append(",").append(endLongitude);

		// 路线规划方式
		url.append("&mode=").append(mode);
		url.append("&target=").append("1");
		url.append("&src=").append(getPackageName());
		Uri uri = Uri.parse(url.toString());
		Intent i1 = new Intent("android.intent.action.VIEW", uri);
		i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return canResolve(i1) ? i1 : null;
	}

	/**
	 * Builds a route URI from the stored start and end coordinates, with the t parameter chosen by
	 * routeMode (0 gives 2, 1 gives 4, 2 gives 1). Because the intent is bound to one package via
	 * setPackage, it resolves only when that app is installed.
	 */
	private Intent buildAmapIntent() {
		int type = 0;// 路线规划的方式
		switch (routeMode) {
		case 0:
			type = 2;
			break;
		case 1:
			type = 4;
			break;
		case 2:
			type = 1;
			break;
		}
		StringBuffer str = new StringBuffer();
		str.append("androidamap://route?");
		str.append("sourceApplication=").append(getString(R.string.app_info_of_application_name));
		
		str.append("&slat=").append(startLatitude);// 起点纬度
		str.append("&slon=").append(startLongitude);// 起点经度
		str.append("&sname=").append("我的位置");
		
		str.append("&dlat=").append(endLatitude);// 目的地纬度
		str.append("&dlon=").append(endLongitude);// 目的地经度
		str.append("&dname=").append(endAddress);
		
		str.append("&dev=").append(0);
		str.append("&m=").append(0);
		str.append("&t=").append(type);
		
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri uri = Uri.parse(str.toString());
		intent.setData(uri);
		intent.setPackage("com.autonavi.minimap");
		
		return canResolve(intent) ? intent : null;
	}

	/**
	 * Builds a route-plan URI with the type chosen by routeMode and parses it with
	 * Intent.parseUri. If parsing throws, intent stays null, canResolve returns false and the
	 * method returns null.
	 */
	private Intent buildTencentMapIntent() {
		String type = null;
		switch (routeMode) {
		case 0:
			type = "drive";
			break;
		case 1:
			type = "bus";
			break;
		case 2:
			type = "walk";
			break;
		}

		StringBuffer str = new StringBuffer();
		str.append("qqmap://map/routeplan?");
		str.append("type=").append(type);

		str.append("&fromcoord=").append(startLatitude).append(",").append(startLongitude);
		str.append("我的位置");
		
		str.append("&dlat=");
		str.append("&tocoord=").append(endLatitude).append(",").append(endLongitude);
		str.append("&to=").append(endAddress);
		str.append("&policy=").append("1");
		str.append("&referer=").append("gth");

		Intent intent = null;
		try {
			intent = Intent.parseUri(str.toString(), 0);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return canResolve(intent) ? intent : null;
	}
	
	/**
	 * True only for a non-null intent that some installed activity can handle, so every builder
	 * returns null rather than an intent that would fail to start.
	 */
	private boolean canResolve(Intent i){
		return (i != null && i.resolveActivity(getPackageManager()) != null);
	}
	
	/**
	 * Tries the three builders in a fixed order and adds each intent that resolves, together with
	 * its display name, so the chooser lists only installed apps in that order.
	 */
	private void collectMapApps(){
		Intent intent = buildBaiduMapIntent();
		if(intent != null){
			mapAppNames.add("百度地图");
			mapAppIntents.add(intent);
		}
		
		intent = buildAmapIntent();
		if(intent != null){
			mapAppNames.add("高德地图");
			mapAppIntents.add(intent);
		}
		
		intent = buildTencentMapIntent();
		if(intent != null){
			mapAppNames.add("腾讯地图");
			mapAppIntents.add(intent);
		}
		
	}
}
