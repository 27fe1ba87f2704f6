/*
 * Contract a game-service implementation provides to the GameCenter wrapper, which forwards each
 * call unchanged. Request methods return a boolean and several take a native callback address;
 * lifecycle hooks receive the activity's events, and onDestroy gets the activity itself.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface GameCenter_impl_base
{
	public boolean isSupported( );
	public boolean login();
	public boolean logout();
	public boolean isLoggedIn();
	public String getPlayerName();
	public String getPlayerId();
	public String getPlayerEmail();
	public void setLoggedInStatusCallbackAddress( long address );
	public boolean loadAchievements( long callbackAddress );
	public boolean updateAchievementProgress( String achievementId, double percentComplete, long callbackAddress );
	public boolean showAchievementsUI();
	public boolean submitScoreToLeaderboard( long score, String leaderboardId );
	public boolean showLeaderboardsUI( String leaderboardId );
	public boolean requestFriends( long callbackAddress );
	public boolean saveData(byte[] data, String filename, long persistentAction);
	public boolean loadData(String filename, long persistentAction);
	public boolean isUIVisible();
	
	void onPause();
	void onStop();
	void onResume();
	void onStart();
	void onActivityResult(int requestCode, int responseCode,Intent intent);
	void onDestroy( AMTActivity a );
	/**
	 * The wrapper does not call the listener itself when an implementation exists, so the
	 * implementation is responsible for invoking it.
	 */
	void loadAdvertisingId( GameCenter.AdvertisingIdListener callback );
}
