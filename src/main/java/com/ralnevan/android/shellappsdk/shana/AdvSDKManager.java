/*
 * Gates Party Track SDK calls behind a boolean resource flag and a small state value kept in the
 * default SharedPreferences. initSDK moves the state from NONE to INIT_DONE, sendFirstLaunch moves
 * INIT_DONE to FIRST_LAUNCH_DONE and starts tracking, and sendLaunch starts tracking again only
 * once FIRST_LAUNCH_DONE is reached. Conversion and payment events are sent only in that final
 * state. When the flag is off, the state always reads as NONE and writes are dropped, so these
 * methods only log. The init, launch and event methods catch and print any exception instead of
 * propagating it.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.partytrack.sdk.Track;

import jp.ralnevan.am.g12021837.lite.R;

public class AdvSDKManager {
	private static final boolean IS_WAIT_FIRST_LAUNCH_FOR_RALNEVAN = false;
	
	private static final String LOG_TAG = "[adv sdk] ";
	private static final String RALNEVAN_FIRST_LAUNCHED_KEY = "IsRalnevanLaunched";
	private static final String PARTY_TRACK_SDK_STATE_KEY = "PartyTrackSDKState";
	
	/**
	 * These numbers are persisted under PARTY_TRACK_SDK_STATE_KEY, so changing them changes how
	 * already stored states are read; they unbox to int when compared or passed on.
	 */
	private static final Integer SDK_STATE_NONE = 0;
	private static final Integer SDK_STATE_INIT_DONE = 10;
	private static final Integer SDK_STATE_FIRST_LAUNCH_SEND = 20;
	private static final Integer SDK_STATE_FIRST_LAUNCH_DONE = 30;
	
	private boolean mIsUsePartyTrackSDK = false;
	
	private Context mContext;
	
	/**
	 * The context must be a GameActivity for sendFirstLaunch and sendLaunch, which cast it to read
	 * the launch intent; any other context makes those calls fail inside their catch blocks.
	 */
	AdvSDKManager(Context context){
		this.mContext = context;
		this.mIsUsePartyTrackSDK = this.mContext.getResources().getBoolean(R.bool.is_use_partytrack_sdk);
	}
	
	public boolean getPreferenceBooleanData(String key, boolean defValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		return sp.getBoolean(key, defValue);
	}
	
	public void setPreferenceBooleanData(String key, boolean setValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		// commit() writes synchronously on the calling thread.
		sp.edit().putBoolean(key, setValue).commit();
	}
	
	private int getPartyTrackSDKState(){
		// With the SDK flag off this stays NONE, which matches none of the states the send methods
		// wait for.
		int state = SDK_STATE_NONE;
		if(this.mIsUsePartyTrackSDK){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.mContext);
			state = sp.getInt(PARTY_TRACK_SDK_STATE_KEY, SDK_STATE_NONE);
		}
		return state;
	}
	
	private void setPartyTrackSDKState(int state){
		if(this.mIsUsePartyTrackSDK){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.mContext);
			sp.edit().putInt(PARTY_TRACK_SDK_STATE_KEY, state).commit();
		}
	}
	
	public void setRalnevanFirstLaunchComplete(){
		setPreferenceBooleanData(RALNEVAN_FIRST_LAUNCHED_KEY, true);
		Logger.Log(LOG_TAG + "update ralnevan launched");
	}

	public void initSDK() {
		Logger.Log(LOG_TAG + "send init");
		
		try{
			if(this.mIsUsePartyTrackSDK){
				// Advances only from NONE, so calling initSDK again after a later state has been
				// reached changes nothing.
				if(getPartyTrackSDKState() == SDK_STATE_NONE){
					Logger.Log(LOG_TAG + "send init --> done");
					setPartyTrackSDKState(SDK_STATE_INIT_DONE);
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void sendFirstLaunch() {
		Logger.Log(LOG_TAG + "send FirstLaunch");
		
		try
		{
			if(this.mIsUsePartyTrackSDK){
				int nowState = getPartyTrackSDKState();
				if (nowState == SDK_STATE_INIT_DONE) {
					Logger.Log(LOG_TAG + "send FirstLaunch --> done");
					// The state is saved before Track.start, so if Track.start throws, the state
					// is already FIRST_LAUNCH_DONE and this first-launch branch is not entered
					// again.
					setPartyTrackSDKState(SDK_STATE_FIRST_LAUNCH_DONE);
					
					Intent intent = ((GameActivity)this.mContext).getIntent();
					Track.start(this.mContext, this.mContext.getResources().getInteger(R.integer.partytrack_app_id), this.mContext.getResources().getString(R.string.partytrack_app_key), intent);

					Logger.Log(LOG_TAG + "send FirstLaunch --> intent--" + intent);
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void sendLaunch() {
		Logger.Log(LOG_TAG + "send Launch");
		
		try{
			if(this.mIsUsePartyTrackSDK){
				int nowState = getPartyTrackSDKState();
				// On the launch where sendFirstLaunch runs, the state before that call is
				// INIT_DONE, so this branch fires only if sendLaunch is called after it; from then
				// on it fires on every call.
				if(nowState == SDK_STATE_FIRST_LAUNCH_DONE){
					Logger.Log(LOG_TAG + "send Launch --> done");
					Intent intent = ((GameActivity)this.mContext).getIntent();
					Track.start(this.mContext, this.mContext.getResources().getInteger(R.integer.partytrack_app_id), this.mContext.getResources().getString(R.string.partytrack_app_key), intent);
					Logger.Log(LOG_TAG + "sendLaunch --> intent--" + intent);
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void sendConversion(int eid, String uid, int itemPrice) {
		Logger.Log(LOG_TAG + "send sendConversion " + " cid=" + eid + ", uid=" + uid + ", itemPrice=" + String.valueOf(itemPrice));
		
		try{
			if(this.mIsUsePartyTrackSDK){
				if(getPartyTrackSDKState() == SDK_STATE_FIRST_LAUNCH_DONE){
					// Only eid is passed to the SDK; uid and itemPrice appear only in the log
					// lines.
					Track.event(eid);
					Logger.Log(LOG_TAG + "send sendConversion " + " cid=" + eid + ", uid=" + uid + ", itemPrice=" + String.valueOf(itemPrice) + " --> done");
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void sendPayment(String uid, String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
		Logger.Log(LOG_TAG + "send sendPayment " + " uid=" + uid + ", itemPrice=" + String.valueOf(itemPrice));
		
		try{
			if(this.mIsUsePartyTrackSDK){
				if(getPartyTrackSDKState() == SDK_STATE_FIRST_LAUNCH_DONE){
					// uid is logged but not sent to Track.payment.
					Track.payment(itemName, itemPrice, itemPriceCurrency, itemNum);
					Logger.Log(LOG_TAG + "send sendPayment uid=" + uid + ", itemPrice=" + String.valueOf(itemPrice) + " --> done");
					}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only logs; no SDK call is made and the state is not read.
	 */
	public void sendActiveUser() {
		Logger.Log(LOG_TAG + "send ActiveUser");
		
		//送らない。
	}
	
	
}
