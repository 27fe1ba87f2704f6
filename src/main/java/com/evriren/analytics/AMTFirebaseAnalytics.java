/*
 * Relays analytics events and parameters to a backend supplied by the activity, and runs a ping
 * loop that logs start_game/init_ping with a running count. The loop reposts itself every 1000 ms
 * while mHandler is non-null, and it logs only while mActive is set by onResume and cleared by
 * onPause. Logging start_game/bfg_start/game_objects_created removes the pending ping and nulls
 * mHandler, which ends the loop for good.
 */
package com.evriren.analytics;

import android.os.Handler;

import com.evriren.AMTActivity;

public class AMTFirebaseAnalytics {
	private IAnalytics mImpl = null;
	private String TAG = "AMTFirebaseAnalytics";
	private Handler mHandler = null;
	private Runnable mPingF = null;
	/**
	 * Counts only ticks that ran while active, so labels go "1", "2", "3" across active seconds
	 * and skip any time spent paused.
	 */
	private int mPingCounter = 0;
	private boolean mActive = false;
	
	public void init() {
        try {
            AMTActivity me = AMTActivity.get();
            if (me == null)
                return;
            
            this.mImpl = me.getAnalyticsImpl();
            if (this.mImpl != null)
            	this.mImpl.init();
            
            // new Handler() binds to the calling thread's Looper, so init needs a thread that has
            // one; without it the catch below logs the error and no ping loop starts.
            this.mHandler = new Handler();
            
            // sends an "init_ping" event every second while active, until the game objects are created
            this.mPingF = new Runnable() {
            	public void run() {
            		try {
	            		if (AMTFirebaseAnalytics.this.mActive) {
	            			AMTFirebaseAnalytics.this.mPingCounter++;
	            			
	            			AMTFirebaseAnalytics.this.logFirebaseEvent("start_game", "init_ping", String.format("%d", AMTFirebaseAnalytics.this.mPingCounter), "");
	            		}
	            		
	            		// Checked on each tick so that nulling mHandler also stops a tick that is
	            		// already running from rescheduling itself.
	            		if (AMTFirebaseAnalytics.this.mHandler != null)
	            			AMTFirebaseAnalytics.this.mHandler.postDelayed(AMTFirebaseAnalytics.this.mPingF, 1000);
            		} catch (Exception e) {
            			AMTActivity.log(TAG, "PING ERROR: " + e.toString());
            		}
            	}
            };
            
            // The first tick runs at once and logs nothing unless onResume came before init, since
            // mActive starts false.
            this.mPingF.run();
            
            if (me.isActivated())
            	onResume();
        } catch (Exception e) {
        	AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
	}
	
	public void logFirebaseEvent(String category, String action, String label, String value) {
        try {
	        if (category.equals("start_game") &&
	        		action.equals("bfg_start") &&
	        		label.equals("game_objects_created") &&
	        		this.mHandler != null) {
	        	this.mHandler.removeCallbacks(this.mPingF);
	        	this.mHandler = null;
	        }
        	
        	if (this.mImpl != null)
        		this.mImpl.logFirebaseEvent(category, action, label, value);
        } catch (Exception e) {
        	AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
	}
	
	public void setFirebaseParam(String key, String value) {
        try {
	    	if (this.mImpl != null)
	    		this.mImpl.setFirebaseParam(key, value);
        } catch (Exception e) {
        	AMTActivity.log(TAG, "ERROR: " + e.toString());
        }
	}
	
	public void onResume() {
		this.mActive = true;
	}
	
	public void onPause() {
		this.mActive = false;
	}
}
