/*
 * Shows a single sign-in or sign-out location on a Baidu map. onCreate binds the views and calls
 * showSignPosition, which reads the coordinates, type and place name from the launching intent. It
 * then sets the title and hands off to addMarker, which drops a marker, centers the map on it and
 * opens an info window with the place name.
 */
package com.lordetor.android.activity.crm.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;

public class SignPositionMapActivity extends BaseActivity {

	private ImageView backButton;
	private TextView typeText;
	private String lngLat;
	private String pointType;
	private String pointName;
	private double latitude;
	private double longitude;
	private LatLng latLng;
	private InfoWindow infoWindow;

	/**
	 * Both map fields are set in onCreate before showSignPosition uses them.
	 */
	MapView mapView = null;
	BaiduMap baiduMap;

	private View popView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_position_map_activity);

		backButton = (ImageView) findViewById(R.id.sign_position_map_activity_back_btn);
		typeText = (TextView) findViewById(R.id.sign_position_map_activity_type);
		mapView = (MapView) findViewById(R.id.sign_position_map_activity_bmapView);
		baiduMap = mapView.getMap();
		showSignPosition();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed together with the activity, before the superclass call.
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * 地图初始化
	 */
	private void showSignPosition() {
		Intent mIntent = getIntent();
		lngLat = mIntent.getStringExtra("lngLat");
		pointType = mIntent.getStringExtra("pointType");
		pointName = mIntent.getStringExtra("pointName");

		// Any pointType other than "signIn" is labelled as a sign-out place.
		if (pointType.equals("signIn")) {
			typeText.setText("签到地点");
		} else {
			typeText.setText("签退地点");
		}

		// Whatever the extra's name suggests, the first comma-separated part is taken as latitude
		// and the second as longitude: "31.23,121.47" gives latitude 31.23 and longitude 121.47.
		String lngLatStr[] = lngLat.split(",");
		latitude = Double.parseDouble(lngLatStr[0]);
		longitude = Double.parseDouble(lngLatStr[1]);
		latLng = new LatLng(latitude, longitude);

		addMarker();
	}

	/**
	 * 添加标记点
	 */
	private void addMarker() {
		OverlayOptions options = new MarkerOptions()
				.position(latLng)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_gcoding));
		baiduMap.addOverlay(options);

		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
		baiduMap.setMapStatus(u);

		showInfoWindow(latLng, pointName);
	}

	private void showInfoWindow(LatLng l, String addrName) {
		popView = createPopView(addrName);
		// The pop view is turned into a bitmap; the y offset of -47 lifts it above the marker
		// point, and with the null listener, taps on it do nothing.
		infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(popView),
				l, -47, null);
		baiduMap.showInfoWindow(infoWindow);
	}

	private View createPopView(String title) {
		View view = getLayoutInflater().inflate(
				R.layout.common_map_location_popview, null);

		TextView tvTitle = (TextView) view.findViewById(R.id.marker_title);
		// The title row is hidden, so only the place name is shown.
		tvTitle.setVisibility(View.GONE);

		TextView tvText = (TextView) view.findViewById(R.id.marker_text);
		tvText.setText(title);

		return view;
	}
}
