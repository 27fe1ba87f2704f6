/*
 * Operations the expansion wrapper forwards; init receives the result runnable before any
 * lifecycle callback is relayed.
 */
package com.evriren.expansion;

public interface ExpansionPackManager_impl_base
{	
	public void init( Runnable onResultRunnable );
	public String getExpansionFilePath( boolean main );
	public void onStart();
	public void onStop();
	public void onDestroy();	
}
