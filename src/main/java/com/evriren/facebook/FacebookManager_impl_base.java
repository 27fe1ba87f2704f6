/*
 * Contract a Facebook implementation fulfils for the wrapper: lifecycle hooks, activity results,
 * purchase logging, and login, logout and share requests that carry a native callback address.
 */
package com.evriren.facebook;

import android.content.Intent;

public interface FacebookManager_impl_base
{
	public void onStart();
	public void onStop();
	public void onResume();
	public void onPause();

	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void doLogin(long completeCallbackAddress);
	public void doLogout(long completeCallbackAddress);
	public void doShare( String format, String data, long completeCallbackAddress );

	public void logPurchase( double currencyAmount, final String contentId );
}
