/*
 * Shows full-screen turn-by-turn guidance from the Baidu navigation SDK. onCreate asks the
 * BNRouteGuideManager singleton for its guidance view and uses it as the content. The pause,
 * resume, stop, destroy, back and configuration callbacks are passed on to that same singleton.
 * The start node arrives as a serializable extra, and a main-thread Handler later draws it as a
 * custom marker layer once the activity resumes. initHandler runs in onCreate so the handler
 * already exists when onResume posts to it.
 */
package com.lordetor.android.activity.crm.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.navisdk.adapter.BNRouteGuideManager;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.lordetor.android.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends Activity {
	/**
	 * Read from the "sRoutePlanNode" extra in onCreate; it stays null when the intent has no
	 * extras, and then addStartLayer adds no marker.
	 */
	private BNRoutePlanNode startNode = null;
    /**
     * Read only by the MSG_RESET_NODE branch, which copies its longitude, latitude, name and
     * description into a new end node.
     */
    private BNRoutePlanNode endNode = null;
    /**
     * Created once by initHandler and bound to the main looper, so handleMessage always runs on
     * the UI thread.
     */
    private Handler handler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* 全屏显示，隐藏状态栏 */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //初始化Handler
        initHandler();
        if (Build.VERSION.SDK_INT >= 11) {
        }
        //启动导航
        /* 通过BNRouteGuideManager这个类启动导航 */
        View view = BNRouteGuideManager.getInstance().onCreate(this, 
                new BNRouteGuideManager.OnNavigationListener() {
                    @Override
                    public void onNaviGuideEnd() {
                        // The SDK calls this when guidance finishes; the activity closes itself
                        // and shows a short notice.
                        finish();
                        Toast.makeText(NavigationActivity.this, "导航结束", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void notifyOtherAction(int actionType, int arg1, int arg2, Object obj) {
                        // Other SDK events are only logged here and change nothing in the
                        // activity.
                        Log.e("NavigationActivity_notifyOtherAction", "actionType:"+actionType + "arg1:"+arg1 +"arg2:"+arg2 + "obj:"+obj.toString());
                    }
                    });
        
        // If the manager returns no view, no content view is set at all.
        if(view != null){
        	// A window feature must be requested before setContentView, so this call has to stay
        	// above it.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(view);
        }
        
        //获取传入的路线节点
        Intent intent = getIntent();
        if(intent != null){
        	Bundle bundle = intent.getExtras();
        	if (bundle != null) {
				// The key must match the one the sender used; any other serializable type stored
				// under it fails the cast.
				startNode = (BNRoutePlanNode) bundle.getSerializable("sRoutePlanNode");
			}
        }

    }
    
    @Override
    protected void onResume() {
    	// The SDK is resumed before super.onResume. The 2000 is an absolute uptimeMillis time, so
    	// the message runs once the main thread is free, after the activity has resumed.
    	BNRouteGuideManager.getInstance().onResume();
        super.onResume();
        if(handler != null){
            handler.sendEmptyMessageAtTime(MSG_SHOW, 2000);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unlike resume, the SDK is paused after super.onPause.
        BNRouteGuideManager.getInstance().onPause();;
    }
    
  @Override
  protected void onDestroy() {
      // The SDK is torn down before super.onDestroy releases the activity.
      BNRouteGuideManager.getInstance().onDestroy();
      super.onDestroy();

  }

    
    @Override
    protected void onStop() {
        BNRouteGuideManager.getInstance().onStop();;
        super.onStop();

    }
    
    @Override
    public void onBackPressed() {
    	// Back presses go only to the SDK and super is not called, so this method does not finish
    	// the activity itself; guidance ending reaches finish through onNaviGuideEnd.
    	BNRouteGuideManager.getInstance().onBackPressed(false);
    	
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Config changes go to the SDK first so the guidance view can adapt before the activity
        // does.
        BNRouteGuideManager.getInstance().onConfigurationChanged(newConfig);;
        super.onConfigurationChanged(newConfig);
    }
    
    /** 在导航上添加节点图标
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void addStartLayer(){
		//添加
        List<BNRouteGuideManager.CustomizedLayerItem> items = new ArrayList<BNRouteGuideManager.CustomizedLayerItem>();
        // The item list stays empty when there is no start node, so the manager's items are left
        // as they were. The marker uses the app launcher drawable; the trailing 3 is passed to the
        // SDK unchanged.
        if (startNode != null) {
        	items.add(new BNRouteGuideManager.CustomizedLayerItem(
                startNode.getLongitude(),
                startNode.getLatitude(),
                startNode.getCoordinateType(),
                this.getResources().getDrawable(R.drawable.ic_launcher),
                3));
        	BNRouteGuideManager.getInstance().setCustomizedLayerItems(items);
		}
        // The custom layer is switched on even when no items were set in this call.
        BNRouteGuideManager.getInstance().showCustomizedLayer(true);
	}
    	
	/**
	 * Message codes read by the handler: MSG_SHOW draws the start marker, MSG_HIDE hides the
	 * custom layer, and MSG_RESET_NODE replaces the navigation end node.
	 */
	private static final int MSG_SHOW = 1;
	private static final int MSG_HIDE = 2;
	private static final int MSG_RESET_NODE = 3;
	
	private void initHandler(){
		if(handler == null){
			handler = new Handler(getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == MSG_SHOW){
						addStartLayer();
					}else if(msg.what == MSG_HIDE){
						BNRouteGuideManager.getInstance().showCustomizedLayer(false);
					}else if(msg.what == MSG_RESET_NODE){
						// The new end node is always built as GCJ02, whatever coordinate type
						// endNode itself carries.
						BNRouteGuideManager.getInstance().resetEndNodeInNavi(new BNRoutePlanNode(endNode.getLongitude(), endNode.getLatitude(), endNode.getName(), endNode.getDescription(), BNRoutePlanNode.CoordinateType.GCJ02));
					}
				}
				
			};
		}
	}
}
