/*
 * Null-safe front for the activity's Facebook implementation: each lifecycle, activity-result,
 * login, logout, share and purchase call is forwarded only when an implementation exists, else
 * silently dropped. The constructor catches the implementation up with the activity's current
 * state.
 */
package com.evriren.facebook;

import android.content.Intent;

import com.evriren.AMTActivity;

public class FacebookManager
{	
	public FacebookManager()
	{
		AMTActivity a = AMTActivity.get();
		if( a != null )
			mImpl = a.getFacebookManagerImpl();
		// A freshly built wrapper would otherwise miss the onStart and onResume the activity
		// delivered before it was created; a is non-null here because mImpl is only set when it
		// is.
		if( mImpl != null )
		{
			if( a.isStarted() ) mImpl.onStart();
			if( a.isActivated() ) mImpl.onResume();
		}
	}

	public void onStart()
	{
		if( mImpl != null )
			mImpl.onStart();
	}
	
	public void onStop()
	{
		if( mImpl != null )
			mImpl.onStop();
	}
	
	public void onResume()
	{
		if( mImpl != null )
			mImpl.onResume();
	}
	
	public void onPause()
	{
		if( mImpl != null )
			mImpl.onPause();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( mImpl != null )
			mImpl.onActivityResult(requestCode, resultCode, data);
	}

	public void doLogin( long completeCallbackAddress )
	{
		if( mImpl != null )
			mImpl.doLogin( completeCallbackAddress );
	}

	public void doLogout( long completeCallbackAddress )
	{
		if( mImpl != null )
			mImpl.doLogout( completeCallbackAddress );
	}

    public void doShare(String url, String format, long completeCallbackAddress )
	{
		if( mImpl != null )
			mImpl.doShare(url, format, completeCallbackAddress );
	}

	public void logPurchase( double currencyAmount, final String contentId )
	{
		if( mImpl != null )
			mImpl.logPurchase(currencyAmount, contentId );
	}
	
	FacebookManager_impl_base mImpl;
}
