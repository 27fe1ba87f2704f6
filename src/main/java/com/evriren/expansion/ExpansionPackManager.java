/*
 * Wraps the activity-supplied expansion implementation so callers work whether or not one exists:
 * with none, the result runnable fires at once and paths come back empty. The constructor also
 * replays onStart if the activity is already started.
 */
package com.evriren.expansion;

import com.evriren.AMTActivity;

public class ExpansionPackManager
{	
	public ExpansionPackManager( Runnable onResultRunnable )
	{
		AMTActivity a = AMTActivity.get();		
		if( a != null )
		{
			mImpl = a.getExpansionManagerImpl();
			if( mImpl == null ) onResultRunnable.run();
			else
			{
				mImpl.init( onResultRunnable );
				if( a.isStarted() )
					mImpl.onStart();
			}
		}
	}

	public String getExpansionFilePath( boolean main )
	{
		if( mImpl == null ) return "";
		return mImpl.getExpansionFilePath( main );
	}
	
	public void onStart()
	{
		if( mImpl != null ) mImpl.onStart();
	}

	public void onStop()
	{
		if( mImpl != null ) mImpl.onStop();
	}
	
	public void onDestroy()
	{
		if( mImpl != null ) mImpl.onDestroy();
	}
	
	ExpansionPackManager_impl_base mImpl;	
}
