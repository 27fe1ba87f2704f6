/*
 * Null-safe front for the activity's game-service implementation covering login, player details,
 * achievements, leaderboards, friends, saved data and the advertising id. When no implementation
 * exists, boolean calls return false, string getters return an empty string, and lifecycle calls
 * are ignored. The constructor replays onStart and onResume if the activity is already in those
 * states.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

public class GameCenter
{
	/**
	 * Receives the advertising id; with no implementation it is called at once with an empty
	 * string.
	 */
	public interface AdvertisingIdListener
	{
		public void onGotAdvertisingId( String id );
	}

	public GameCenter()
	{
		AMTActivity a = AMTActivity.get();
		if( a != null )
			mImpl = a.getGameCenterImpl();
		
		if( mImpl != null )
		{
			// Catches up an implementation obtained after the activity started or resumed; a is
			// non-null here since mImpl is only assigned when it is.
			if( a.isStarted() ) mImpl.onStart();
			if( a.isActivated() ) mImpl.onResume();
		}
	}
	
	public boolean isSupported( )
	{
		if( mImpl == null ) return false;
		return mImpl.isSupported();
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
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( mImpl != null )
			mImpl.onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy( AMTActivity activity )
	{
		if( mImpl != null )
			mImpl.onDestroy( activity );
	}

	public boolean login()
	{
		if( mImpl == null ) return false;
		return mImpl.login();
	}
	
	public boolean logout()
	{
		if( mImpl == null ) return false;
		return mImpl.logout();
	}
	
	public boolean isLoggedIn()
	{
		if( mImpl == null ) return false;
		return mImpl.isLoggedIn();
	}
	
	public String getPlayerName()
	{
		if( mImpl == null ) return "";
		return mImpl.getPlayerName();
	}
	
	public String getPlayerId()
	{
		if( mImpl == null ) return "";
		return mImpl.getPlayerId();
	}
	
	public String getPlayerEmail()
	{
		if( mImpl == null ) return "";
		return mImpl.getPlayerEmail();
	}
	
	public void setLoggedInStatusCallbackAddress( long address )
	{
		if( mImpl != null )
			mImpl.setLoggedInStatusCallbackAddress( address );
	}
	
	public boolean loadAchievements( long callbackAddress )
	{
		if( mImpl == null ) return false;
		return mImpl.loadAchievements( callbackAddress );
	}
	
	public boolean updateAchievementProgress( String achievementId, double percentComplete, long callbackAddress )
	{
		if( mImpl == null ) return false;
		return mImpl.updateAchievementProgress( achievementId, percentComplete, callbackAddress );
	}
	
	public boolean showAchievementsUI()
	{
		if( mImpl == null ) return false;
		return mImpl.showAchievementsUI();
	}
	
	public boolean submitScoreToLeaderboard( long score, String leaderboardId )
	{
		if( mImpl == null ) return false;
		return mImpl.submitScoreToLeaderboard( score, leaderboardId );
	}
	
	public boolean showLeaderboardsUI( String leaderboardId )
	{
		if( mImpl == null ) return false;
		return mImpl.showLeaderboardsUI( leaderboardId );
	}
	
	public boolean requestFriends( long callbackAddress )
	{
		if( mImpl == null ) return false;
		return mImpl.requestFriends( callbackAddress );
	}
	
	/**
	 * persistentAction is passed through untouched; false may come from a missing implementation
	 * as well as from the implementation itself, so callers can't tell the two apart.
	 */
	public boolean saveData( byte[] data, String filename, long persistentAction )
	{
		if( mImpl == null ) return false;
		return mImpl.saveData(data, filename, persistentAction);
	}
	
	public boolean loadData( String filename, long persistentAction )
	{
		if( mImpl == null ) return false;
		return mImpl.loadData(filename, persistentAction);
	}
	
	public boolean isUIVisible( )
	{
		if( mImpl == null ) return false;
		return mImpl.isUIVisible();
	}

	/**
	 * A null callback is tolerated when no implementation exists; with one, the callback is passed
	 * on as is.
	 */
	public void loadAdvertisingId( AdvertisingIdListener callback )
	{
		if( mImpl != null )
			mImpl.loadAdvertisingId( callback );
		else
			if( callback != null )
				callback.onGotAdvertisingId( "" );
	}

	/**
	 * Fixed at construction; null when the activity was missing or supplied no implementation.
	 */
	GameCenter_impl_base mImpl;
}
