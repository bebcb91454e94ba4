package com.lordetor.android.activity.crm.map;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.adapter.crm.map.FoodsNearByAdapter;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Customers near the user: the accounts whose location is known (stored as the address, "$$",
 * then "lat,lng"), nearest first with how far each is, and marked on the map around the user's
 * position. A tap on an account plans the way there; its dial mark calls it.
 */
public class NewNearbyLocationActivity extends BaseActivity {

    private MapView mapView;
    private BaiduMap map;
    private ListView listView;
    private LocationClient locationClient;
    private BDLocation here;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_nearby_location_activity);
        mapView = (MapView) findViewById(R.id.new_nearby_location_activity_bmapView);
        map = mapView.getMap();
        listView = (ListView) findViewById(R.id.new_nearby_location_activity_listview);
        findViewById(R.id.new_nearby_location_activity_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                locationClient.stop();
                here = location;
                map.setMyLocationEnabled(true);
                map.setMyLocationData(new MyLocationData.Builder().latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build());
                map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                loadAccounts();
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    private void loadAccounts() {
        RequestParams params = new RequestParams();
        params.put("firstResult", "0");
        params.put("maxResults", "500");
        params.put("entityName", "Account");
        params.put("fieldNames", "accountId@@@accountName@@@phone@@@location");
        params.put("criteria", " (location is not null) and (location <> '') ");
        DialogUtils.createLoadingDialog(this).show();
        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                DialogUtils.dismissLoadingDialog();
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(NewNearbyLocationActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }
                showAccounts(byDistance(JsonUtils.toDynamicListViewEntity(response).getData(),
                        new LatLng(here.getLatitude(), here.getLongitude())));
            }
        });
    }

    private void showAccounts(List<Map<String, String>> accounts) {
        for (Map<String, String> account : accounts) {
            map.addOverlay(new MarkerOptions().position(new LatLng(Double.parseDouble(account.get("latitude")),
                    Double.parseDouble(account.get("longitude")))).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)));
        }
        FoodsNearByAdapter adapter = new FoodsNearByAdapter(this, accounts);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, Map<String, String> account) {
                goThere(account);
            }
        });
        Map<String, ItemClickListener> controls = new HashMap<String, ItemClickListener>();
        controls.put("account_nearby_listview_call", new ItemClickListener() {
            @Override
            public void onItemClick(View view, Map<String, String> account) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + account.get("phone"))));
            }
        });
        adapter.setOnItemControlClickListenerMap(controls);
        listView.setAdapter(adapter);
    }

    /**
     * The accounts that have a location, nearest first, each with its "address", "latitude",
     * "longitude" and "distance" from here ("350米", "1.2公里").
     */
    static List<Map<String, String>> byDistance(List<Map<String, String>> accounts, LatLng here) {
        final List<Map<String, String>> nearby = new ArrayList<Map<String, String>>();
        final Map<Map<String, String>, Double> metres = new HashMap<Map<String, String>, Double>();
        for (Map<String, String> account : accounts) {
            String[] location = account.get("location").split(FileDownloader.LOCATION_SPLIT_REGEX);
            if (location.length < 2) {
                continue;
            }
            String[] latLng = location[1].split(",");
            Map<String, String> row = new HashMap<String, String>(account);
            row.put("address", location[0]);
            row.put("latitude", latLng[0].trim());
            row.put("longitude", latLng[1].trim());
            double distance = DistanceUtil.getDistance(here, new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
            row.put("distance", distance < 1000 ? Math.round(distance) + "米" : String.format("%.1f公里", distance / 1000));
            metres.put(row, distance);
            nearby.add(row);
        }
        Collections.sort(nearby, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Double.compare(metres.get(a), metres.get(b));
            }
        });
        return nearby;
    }

    /** Plans the way from here to the account. */
    private void goThere(Map<String, String> account) {
        Intent intent = new Intent(this, GoHereActivity.class);
        intent.putExtra("startAddress", "我的位置");
        intent.putExtra("endAddress", account.get("location"));
        intent.putExtra("currentCity", here.getCity());
        intent.putExtra("startlatitude", here.getLatitude());
        intent.putExtra("startlongitude", here.getLongitude());
        intent.putExtra("endLatitude", Double.parseDouble(account.get("latitude")));
        intent.putExtra("endLongitude", Double.parseDouble(account.get("longitude")));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        locationClient.stop();
        mapView.onDestroy();
        super.onDestroy();
    }
}
