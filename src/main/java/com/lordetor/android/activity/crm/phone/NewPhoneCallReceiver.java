/*
 * Converts telephony broadcasts into call lifecycle callbacks for subclasses. An outgoing-call
 * broadcast records the dialed number and marks the call outgoing, while phone-state broadcasts
 * are mapped to CALL_STATE constants and fed to handleCallState. The state machine's memory lives
 * in static fields, so it persists across receiver objects and is shared by every subclass. The
 * outgoing-call broadcast must arrive before the off-hook state for an outgoing start to be
 * reported.
 */
package com.lordetor.android.activity.crm.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class NewPhoneCallReceiver extends BroadcastReceiver {

	/**
	 * Starting at IDLE means the first IDLE broadcast after the process starts is treated as no
	 * change and ignored.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date lastCallTime;
	private static boolean isRinging;
	private static boolean isOutgoing = false;
	private static String phoneNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			if (intent.getExtras() != null) {
				phoneNumber = intent.getExtras().getString(
						"android.intent.extra.PHONE_NUMBER");
				isOutgoing = true;
			}
		} else if (intent.getExtras() != null) {
			String callState = intent.getExtras().getString(
					TelephonyManager.EXTRA_STATE);
			String callNumber = intent.getExtras().getString(
					TelephonyManager.EXTRA_INCOMING_NUMBER);
			// An EXTRA_STATE outside the three known values leaves state at 0, which equals
			// CALL_STATE_IDLE, so it is handled as idle.
			int state = 0;
			if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				state = TelephonyManager.CALL_STATE_IDLE;
			} else if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				state = TelephonyManager.CALL_STATE_OFFHOOK;
			} else if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				state = TelephonyManager.CALL_STATE_RINGING;
			}
			handleCallState(context ,state, callNumber);
		}	
	}

	public void handleCallState(Context context, int callState, String callNumber) {
		// Repeated broadcasts of the same state are dropped, so each transition fires at most one
		// callback.
		if (lastState != callState) {
			switch (callState) {
			case TelephonyManager.CALL_STATE_RINGING:
				isRinging = true;
				isOutgoing = false;
				phoneNumber = callNumber;
				lastCallTime = new Date();
				onIncomingCallStarted(context, callNumber, lastCallTime);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Transition of ringing->offhook are pickups of incoming calls.
				// Nothing done on them
				if (lastState != TelephonyManager.CALL_STATE_RINGING) {
					// Reaching OFFHOOK from IDLE means a call was placed; the start callback fires
					// only if a NEW_OUTGOING_CALL broadcast set isOutgoing first.
					isRinging = false;
					lastCallTime = new Date();
					if (isOutgoing) {
						onOutgoingCallStarted(context, phoneNumber, lastCallTime);
					}
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Went to idle-mode
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					onMissedCall(context, phoneNumber, lastCallTime);
				} else if (isRinging) {
					onIncomingCallEnded(context, phoneNumber, lastCallTime, new Date());
				} else if (isOutgoing) {
					onOutgoingCallEnded(context, phoneNumber, lastCallTime, new Date());
				}
				// Clearing isOutgoing means a later OFFHOOK without a fresh NEW_OUTGOING_CALL
				// broadcast reports no outgoing start.
				isOutgoing = false;
				break;
			}
			lastState = callState;
		}
	}

	// Derived classes should override these to respond to specific events of
	// interest
	protected abstract void onIncomingCallStarted(Context ctx, String phoneNumber, Date start);

	protected abstract void onIncomingCallEnded(Context ctx, String phoneNumber, Date start, Date end);

	protected abstract void onOutgoingCallStarted(Context ctx, String phoneNumber, Date start);

	protected abstract void onOutgoingCallEnded(Context ctx, String phoneNumber, Date start, Date end);

	protected abstract void onMissedCall(Context ctx, String phoneNumber, Date start);

}
