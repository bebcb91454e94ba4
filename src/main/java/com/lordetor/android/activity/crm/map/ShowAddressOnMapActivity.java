/*
 * Shows one location on a Baidu map as a marker with an info bubble titled with the account name.
 * onCreate reads the "searchType" extra and starts either a forward geocode of the "address" extra
 * or a reverse geocode of the "longitude"/"latitude" extras. The GeoCoder answers asynchronously
 * through this activity's listener methods. Each listener method clears the map, centers it on the
 * result and calls showMarker. The map view and geocoder follow the activity's pause, resume and
 * destroy calls.
 */
package com.lordetor.android.activity.crm.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;

@SuppressWarnings("deprecation")
public class ShowAddressOnMapActivity extends BaseActivity implements OnGetGeoCoderResultListener {
	Button confirmButton = null;
	/**
	 * The bubble content built by the latest showMarker call; it is replaced on each successful
	 * result.
	 */
	View infoView = null;
	MapView mapView = null;
	BaiduMap baiduMap = null;
	GeoCoder geoCoder = null;
	private InfoWindow infoWindow;    // 用于显示定位信息的气泡
	ImageView backButton;
	/**
	 * Taken from the "accountName" extra and used as the bubble title; when it is null or empty
	 * the title row is hidden.
	 */
	private String accountName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_address_on_map_activity_layout);
		mapView = (MapView) findViewById(R.id.show_address_on_map_activity_bmapView);
		baiduMap = mapView.getMap();
		backButton = (ImageView) findViewById(R.id.show_address_on_map_activity_back_btn);
		// 初始化搜索模块，注册事件监听
		geoCoder = GeoCoder.newInstance();
		// The listener is registered before any request is issued, so every result reaches this
		// activity.
		geoCoder.setOnGetGeoCodeResultListener(this);
		Intent intent = getIntent();
		accountName = intent.getStringExtra("accountName");
		// 地址搜索
		String searchType = intent.getStringExtra("searchType");
		// When searchType is missing or any other value, no search starts and the map keeps its
		// default view.
		if (searchType != null && searchType.equals("AddressSearch")) {
			String address = intent.getStringExtra("address");
			// The result arrives later in onGetGeoCodeResult, not from this call.
			geoCoder.geocode(new GeoCodeOption().city("").address(address));
		} else if(searchType != null && searchType.equals("CoordinateSearch")){
			// 坐标搜索
			float longitude = intent.getFloatExtra("longitude", 116.40388f);
			float latitude = intent.getFloatExtra("latitude", 39.91501f);
			// LatLng takes latitude first, the reverse of the order in which the extras are read.
			LatLng latLng = new LatLng(latitude, longitude);
			geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
		}
	}
	
	private View createPopView(String name, String address)
	{
		View pView = getLayoutInflater().inflate(R.layout.common_map_location_popview, null);
		TextView nameLabel = (TextView) pView.findViewById(R.id.marker_title);
		TextView addressLabel = (TextView) pView.findViewById(R.id.marker_text);
		// The title is hidden, not left blank, so the bubble shrinks to the address line.
		if(name != null && !"".equals(name)){
			nameLabel.setText(name);
		}else{
			nameLabel.setVisibility(View.GONE);
		}
		addressLabel.setText(address);
		return pView;
	}
	
	
	@Override
	protected void onPause() {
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
		// The geocoder is destroyed so that no search result comes back after the activity is
		// gone.
		geoCoder.destroy();
		super.onDestroy();
	}

	public void back(View view) {
		// The exit transition is applied after onBackPressed has started closing the activity.
		onBackPressed();
		ActivityTransitions.exit(this);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// A null result and any SDK error code both fall through to the "not found" toast.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Clearing first removes any earlier marker and bubble, so only one location is ever
			// on the map.
			baiduMap.clear();
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result
					.getLocation()));
			showMarker(result.getLocation(), result.getAddress());
			String strInfo = String.format("纬度：%f 经度：%f", result.getLocation().latitude, result.getLocation().longitude);
		} else {
			Toast.makeText(ShowAddressOnMapActivity.this, "抱歉，未能找到结果", Toast.LENGTH_LONG)
			.show();
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			baiduMap.clear();
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result
					.getLocation()));
			showMarker(result.getLocation(), result.getAddress());
			// Unlike the forward search, a reverse result also shows the resolved address as a
			// toast.
			Toast.makeText(this, result.getAddress(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
		}
	}
	
	private void showMarker(LatLng latLng, String address){
		// The marker sits at zIndex 9 and is draggable, but the bubble stays anchored at the
		// original latLng.
		MarkerOptions ooA = new MarkerOptions().position(new LatLng(latLng.latitude, latLng.longitude))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)).zIndex(9).draggable(true);
		baiduMap.addOverlay(ooA);
		
		infoView = createPopView(accountName, address);
		// The -47 vertical offset positions the bubble relative to the marker point, and no click
		// listener is attached.
		infoWindow = new InfoWindow(
				BitmapDescriptorFactory.fromView(infoView), latLng, -47,
				null);
		baiduMap.showInfoWindow(infoWindow);
	}
}
