/*
 * Reports call lifecycle events to subclasses through a PhoneStateListener rather than reading the
 * state from each broadcast. The first broadcast received while a network connection is up creates
 * one static CallStateListener. After that, outgoing-call broadcasts hand it the dialed number,
 * and other broadcasts register it with TelephonyManager for call-state changes. The listener
 * debounces those changes and picks which abstract callback to run, passing the Context it was
 * created with. Broadcasts arriving without an active connection are ignored entirely.
 */
package com.lordetor.android.activity.crm.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lordetor.android.utils.LogUtils;

import java.util.Date;

public abstract class PhonecallReceiver extends BroadcastReceiver {
	/**
	 * Overwritten on every broadcast, even ones later rejected for lack of network; the listener
	 * keeps its own Context instead.
	 */
	protected Context context;
	
	/**
	 * Static, so one listener and its call state outlive the receiver object; it is only assigned
	 * while still null.
	 */
	static CallStateListener callStateListener;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		// With no connected network, nothing is recorded or registered, so a call made offline
		// produces no callbacks from this broadcast.
		if(!isNetworkAvailable(context)){
			return;
		}
		
		if(callStateListener == null){
			LogUtils.log("login-listener", callStateListener + " - login listener!!!!");
			callStateListener = new CallStateListener(context);
		}
		
		String action = intent.getAction();
		
		if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
			LogUtils.log("login-Action", action + " - login Action!!!!");
			// Stores the dialed number before the OFFHOOK change arrives, so onOutgoingCallStarted
			// can report it.
			callStateListener.setPhoneNumber(intent.getExtras().getString("android.intent.extra.PHONE_NUMBER"));
		} else {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// listen is called again on each such broadcast with the same listener object, so its
			// fields keep their values between calls.
			telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
	public class CallStateListener extends PhoneStateListener{
		int lastState = TelephonyManager.CALL_STATE_IDLE;
		boolean isIncoming;
		String phoneNumber;
		Date stateStartTime;
		/**
		 * lastChangeTime and isFirstEvent drive the one-second debounce below; isFirstEvent lets
		 * the very first change through even within a second of construction.
		 */
		Date lastChangeTime = new Date();
		boolean isFirstEvent = true;
		
		Context context;
		
		public CallStateListener(Context context){
			this.context = context;
		}
		
		public void setPhoneNumber(String phoneNumber){
			this.phoneNumber = phoneNumber;
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {  
            super.onCallStateChanged(state, incomingNumber);  
            LogUtils.log("CallReceiver", state+" "+incomingNumber);  
            //为了过滤掉某些电话状态一直在跳动的情况.当状态间隔超过1秒钟并且状态确实发生变化的时候,状态有效
            if(((System.currentTimeMillis()-lastChangeTime.getTime())>=1000 || isFirstEvent) && lastState != state){
            	lastChangeTime = new Date();
            	isFirstEvent = false;
            	switch(state){
                case TelephonyManager.CALL_STATE_IDLE:
                    // Going straight from RINGING to IDLE is a missed call. Otherwise isIncoming,
                    // set at ringing or pickup, picks which ended callback runs, with
                    // stateStartTime taken from the OFFHOOK step.
                    if(lastState == TelephonyManager.CALL_STATE_RINGING){
                        onMissedCall(context, phoneNumber, stateStartTime);
                    }else{
                        if(isIncoming){
                        	onIncomingCallEnded(context, phoneNumber, stateStartTime, new Date());
                        }else{
                        	onOutgoingCallEnded(context, phoneNumber, stateStartTime,  new Date());
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                	// Picking up a ringing call restarts the timer so duration is measured from
                	// the answer, and no start callback fires. Any other way into OFFHOOK is
                	// treated as an outgoing call.
                	if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    	isIncoming = true;
	                	stateStartTime = new Date();
                    }else{
                    	isIncoming = false;
	                	stateStartTime = new Date();
	                	onOutgoingCallStarted(context, phoneNumber, stateStartTime);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:  //a new incoming call
                	isIncoming = true;
                	stateStartTime = new Date();
                	phoneNumber = incomingNumber;
                	// The start callback receives null as its time, while stateStartTime keeps the
                	// ringing time for a possible missed-call report.
                	onIncomingCallStarted(context, incomingNumber, null);
                    break;
            	}
            	lastState = state;
            }
        }  
	}

	// Derived classes should override these to respond to specific events of
	// interest
	protected abstract void onIncomingCallStarted(Context ctx, String phoneNumber, Date start);

	protected abstract void onIncomingCallEnded(Context ctx, String phoneNumber, Date start, Date end);

	protected abstract void onOutgoingCallStarted(Context ctx, String phoneNumber, Date start);

	protected abstract void onOutgoingCallEnded(Context ctx, String phoneNumber, Date start, Date end);

	protected abstract void onMissedCall(Context ctx, String phoneNumber, Date start);
	
	/**
     * 判断当前的网络服务是否处于可用状态
     * 
     * @param context
     * @return true 可用 false 不可用
     */

    public static boolean isNetworkAvailable(Context context) {

            boolean bRet = false;

            // Any exception from the lookup, such as a SecurityException when network-state
            // permission is absent, leaves the result false.
            try {

                    ConnectivityManager manager = (ConnectivityManager) context

                                    .getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkinfo = manager.getActiveNetworkInfo();

                    // A network that exists but is still connecting counts as unavailable.
                    if (networkinfo != null && networkinfo.isConnected()) {
                            bRet = true;
                    }

            } catch (Exception e) {

            }

            return bRet;

    }
}
