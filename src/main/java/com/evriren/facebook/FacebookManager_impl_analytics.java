/*
 * Activates Facebook app-event logging and records purchases, while login, logout and share
 * requests are accepted but do nothing. Results flow through onResult, which serializes data to a
 * plist and hands it, with the stored callback address, to native code on the game thread.
 * Activity results are fed to the SDK callback manager, and any exception from it becomes a
 * failure result.
 */
package com.evriren.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

public class FacebookManager_impl_analytics implements FacebookManager_impl_base
{
	public FacebookManager_impl_analytics()
	{
		AppEventsLogger.activateApp( AMTActivity.get().getApplication() );
		mCanChangeAction = true;
		mLogger = AppEventsLogger.newLogger(AMTActivity.get());
		mCallbackManager = CallbackManager.Factory.create();
	}
	
	@Override
	public void onStart()
	{
		mCanChangeAction = true;
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onResume()
	{
	}
	
	@Override
	public void onPause()
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		final AMTActivity a = AMTActivity.get();
		if( a == null ) return;
		try {
			// Exceptions from the SDK are reported on the game thread as a failed result tagged
			// with the current action's ordinal.
			mCallbackManager.onActivityResult(requestCode, resultCode, data);

		} catch( final Exception ex ) {
			a.runInGameThread( new Runnable() {
				@Override
				public void run() {
					onException(mAction.ordinal(), ex);
				} });
		}
	}
	
	private void onException(int actionId, Exception ex)
	{
		Map<String, Object> data = new HashMap<String, Object>();
		data.put( "error", ex.getMessage() );
		
		onResult(actionId, false, data);
	}
	
	/**
	 * Clears the pending callback and action before posting, so the stored address is delivered
	 * once and a later request starts fresh; a null data map gives null bytes and a length of 0.
	 */
	public void onResult( int actionId, final boolean success, Object data )
	{		
		final AMTActivity a = AMTActivity.get();
		if( a == null ) return;
		
		final long completeCallbackAddress = mCompleteCallbackAddress;
		mCompleteCallbackAddress = 0;
		mAction = Action.aNum;
		mCanChangeAction = true;
		
		final String plist = data != null ? Plist.toPlist( data ) : null;
		// getBytes uses the platform default charset.
		final byte[] dataBytes = plist != null ? plist.getBytes() : null;
		a.runInGameThread( new Runnable() {
			@Override
			public void run() {
				AMTRoot.onFacebookResult( success, completeCallbackAddress, dataBytes, dataBytes != null ? dataBytes.length : 0 ); }});
	}

	@Override
	public void logPurchase( double currencyAmount, final String contentId ) {
		Bundle params = new Bundle();
		params.putString("fb_content_id", contentId != null ? contentId : "");
		// BigDecimal.valueOf goes through the double's string form, so 0.99 becomes exactly 0.99;
		// the currency is always USD and a null content id is sent as an empty string.
		mLogger.logPurchase(BigDecimal.valueOf(currencyAmount), Currency.getInstance("USD"), params);
	}

	@Override
	public void doLogin(long completeCallbackAddress) {

		};

	@Override
	public void doLogout( long completeCallbackAddress )
	{

	}

	@Override
	public void doShare( final String format, final String params, long completeCallbackAddress )
	{
	}

	void doShareImpl( String format, String data )
	{
	}

	enum Action
	{
		Login,
		Logout,
		ShareContent,
		aNum,
	};
	
	final static String TAG = "amtFB";
	final static String[] msLoginPermissions = new String[] {
	    "public_profile", "email"
	    };
	final static String[] msSharePermissions = new String[] {
	    "publish_actions"
	    };
	long mCompleteCallbackAddress = 0;
	Action mAction = Action.aNum;
	boolean mCanChangeAction = false;
	AppEventsLogger mLogger;
	CallbackManager mCallbackManager;
};
