/*
 * Connects the game to Google Play Games. It checks whether Play Services are available, signs the
 * player in through a lazily built GoogleSignInClient, and fills the player id, name and email
 * from the Games players API. It reports login changes, achievement lists, achievement updates and
 * score results to AMTRoot on the game thread, using callback addresses the game passes in. The
 * login flags, the frozen achievement copies and the UI-visible flag are shared by all operations.
 * Most public calls first require support, a sign-in client from checkHelper and a logged-in
 * player. Sign-in and the games screens report back through onActivityResult.
 */
package com.evriren.game_center;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class GameCenter_impl_google implements GameCenter_impl_base {
	private static final String TAG = "GameCenter";
	/**
	 * Request codes passed to startActivityForResult. onActivityResult tells the sign-in,
	 * achievements, leaderboards and settings results apart by these values, so they must all
	 * differ.
	 */
	private static final int REQUEST_AVAILABILITY_ERROR = 12013;
	private static final int REQUEST_SIGN_IN = 12014;
	private static final int REQUEST_SETTINGS = 12015;
	private static final int REQUEST_ACHIEVEMENTS = 12016;
	private static final int REQUEST_LEADERBOARDS = 12017;
	
	/**
	 * mIsLoggedIn becomes true only after the player info arrives in onGoogleAccountChanged, and
	 * onSigninFailed or onSigninCancelled clear it. mIsSupported is recomputed by
	 * checkAvailability on every onResume.
	 */
	private boolean mIsLoggedIn = false;
    private boolean mIsSupported = false;

	private String mPlayerName = "";
	/**
	 * mPlayerId can end up as "playerId|accountId" when the sign-in account id is missing or
	 * differs from the Games player id; see onGoogleAccountChanged.
	 */
	private String mPlayerId = "";
	private String mPlayerEmail = "";
	/**
	 * Callback addresses are opaque handles that are only passed back to AMTRoot, and 0 means none
	 * is registered. A nonzero load address also marks an achievements load as in flight.
	 */
	private long mLoggedInStatusCallbackAddress = 0;
	private long mLoadAchievementsCompleteCallbackAddress = 0;
	/**
	 * mLoadAchievementsAttemptsCount holds the reloads still allowed when the service returns
	 * stale data. loadAchievements resets it for each request.
	 */
	private int mLoadAchievementsAttemptsCount = 0;
	private ArrayList<Achievement> mLoadedAchievements = null;

	private GoogleSignInClient mGoogleSignInClient = null;
	/**
	 * mUIVisible is set once an achievements or leaderboards screen is requested. It is cleared
	 * when that screen's result returns or its launch throws, which lets only one such screen be
	 * open at a time.
	 */
	private boolean mUIVisible = false;
	private boolean mWithEmailRequest = false;

	/**
	 * With no activity the object stays unsupported and unsigned. Otherwise an existing Google
	 * sign-in is restored without a prompt. A null last account goes to onSigninFailed, which
	 * reports nothing here because no status callback address can be set yet.
	 */
	public GameCenter_impl_google() {
		AMTActivity activity = AMTActivity.get();
		if (activity == null)
			return;

		checkAvailability(true);

        if (mIsSupported) {
            try {
                GoogleSignInAccount curAccount = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
                onGoogleAccountChanged(curAccount);
            } catch (Exception e) {
                AMTActivity.log(TAG, "Exception occured while get last signed in account in Google Play Services: " + e.getLocalizedMessage());
            }
        }
	}

	/**
	 * Friends and cloud save are not provided by this implementation, so these calls return false.
	 */
	@Override
	public boolean requestFriends(long completeCallbackAddress) { return false; }

	@Override
	public boolean isSupported() {
		return mIsSupported;
	}

	@Override
	public boolean login() {
        // The unsupported case posts the logged-out status directly, because
        // onLoggedInStatusChanged returns early whenever mIsSupported is false. Without this, the
        // game callback would not be called at all.
        if (!mIsSupported) {
            AMTActivity.log(TAG, "Fail to login to Game Center, because it is not supported!");
            AMTActivity activity = AMTActivity.get();
            if (activity != null && mLoggedInStatusCallbackAddress != 0) {
                final long callbackAddress = mLoggedInStatusCallbackAddress;
                activity.runInGameThread(new Runnable() {
                    public void run() {
                        if (AMTActivity.get() != null)
                            AMTRoot.onGameCenterLoggedInStatusChanged(false, false, callbackAddress);
                    }
                });
            }
            return false;
        }

        if (!checkHelper())
        	return false;

		// A second login while already signed in returns false without starting the intent or
		// reporting any status.
		if (mIsLoggedIn)
			return false;

		// Returning true only means the sign-in screen was started. The outcome arrives later in
		// onActivityResult under REQUEST_SIGN_IN.
		try {
			AMTActivity activity = AMTActivity.get();
			Intent signinIntent = mGoogleSignInClient.getSignInIntent();
			activity.startActivityForResult(signinIntent, REQUEST_SIGN_IN);
		}
		catch (Exception e) {
			AMTActivity.log(TAG, "Exception occured while start signin intent: " + e.getLocalizedMessage());
			return false;
		}

		return true;
	}

	@Override
	public boolean logout() {
        if (!mIsLoggedIn || !mIsSupported)
        	return false;
        if (!checkHelper())
        	return false;

        AMTActivity activity = AMTActivity.get();
        if (activity == null)
			return false;

		// Local state is cleared and logged-out status is reported before sign-out runs.
		// onLoggedOut goes through onSigninFailed, so the game sees the change before Google
		// confirms it, and the completion listener only logs.
		onLoggedOut();
		try {
			mGoogleSignInClient.signOut().addOnCompleteListener(AMTActivity.get(), new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					AMTActivity.log(TAG, "Logged out from Google Play Services");
				}
			});
		}
		catch(Exception e) {
			AMTActivity.log(TAG, "Exception occured while logout: " + e.getLocalizedMessage());
		}

        return true;
	}

	@Override
	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}

	@Override
	public boolean saveData(byte[] data, String key, long completeCallbackAddress) {
		return false;
	}

	@Override
	public boolean loadData(String key, long completeCallbackAddress) {
		return false;
	}

	@Override
	public String getPlayerName() {
		return mPlayerName;
	}

	@Override
	public String getPlayerId() {
		return mPlayerId;
	}
	
	@Override
	public String getPlayerEmail() {
		return mPlayerEmail;
	}

	@Override
	public void setLoggedInStatusCallbackAddress(long callbackAddress) {
		mLoggedInStatusCallbackAddress = callbackAddress;
	}

	/**
	 * Sets mIsSupported from the Play Services status. A resolution dialog is shown only when
	 * withPrompt is true and the status is missing, outdated or disabled services. Any exception,
	 * such as having no activity, leaves the feature unsupported.
	 */
	private void checkAvailability(boolean withPrompt) {
		try {
			AMTActivity activity = AMTActivity.get();
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			int result = api.isGooglePlayServicesAvailable(activity.getApplicationContext());
			mIsSupported = (result == ConnectionResult.SUCCESS);
			if (!mIsSupported && withPrompt) {
                AMTActivity.log(TAG, "Game Center is not available! Result is " + result);

                if (result == ConnectionResult.SERVICE_MISSING ||
                        result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                        result == ConnectionResult.SERVICE_DISABLED)
                    api.getErrorDialog(activity, result, REQUEST_AVAILABILITY_ERROR).show();
            }
		} catch (Exception e) {
			AMTActivity.log(TAG, "Exception occured while check Google Play Services for availability: " + e.getLocalizedMessage());
			mIsSupported = false;
		}
	}

	@Override
	public void onResume() {
		// Passing mIsSupported as withPrompt means a dialog is shown only if services were
		// available before this resume. Once unsupported, later resumes recheck silently, so the
		// dialog is not repeated on each resume.
		checkAvailability(mIsSupported);
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onDestroy(AMTActivity activity) {
		
	}

	/**
	 * The sign-in outcome is sorted three ways. A cancelled task reports cancelled. A successful
	 * task goes on to fetch the player. getResult(ApiException.class) throws for a failed task,
	 * which is then reported as a plain failure.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			if (completedTask.isCanceled()) {
				onSigninCancelled();
			} else {
				GoogleSignInAccount account = completedTask.getResult(ApiException.class);
				onGoogleAccountChanged(account);
			}
		} catch (ApiException e) {
			AMTActivity.log(TAG, "signInResult:failed code=" + e.getStatusCode());
			onSigninFailed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == REQUEST_SIGN_IN) {
			// The task is built from the returned intent whatever resultCode is.
			// handleSignInResult decides between success, cancellation and failure.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
			handleSignInResult(task);
		}
		else if (requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARDS || requestCode == REQUEST_SETTINGS) {
			// Any result from these screens frees the UI flag, so showAchievementsUI or
			// showLeaderboardsUI can open a screen again.
			mUIVisible = false;
			// The games UI reports that the player has to reconnect
			if (resultCode == 10001)
				logout();
		}
	}

	private void onLoggedOut() {
		// A null account is routed through onGoogleAccountChanged to onSigninFailed, which clears
		// the player fields and reports logged out without cancellation.
		onGoogleAccountChanged(null);
	}

	/**
	 * Nothing is reported when no callback is registered or the service is unsupported. The
	 * activity is checked again inside the runnable because it may be gone by the time the game
	 * thread runs it.
	 */
	private void onLoggedInStatusChanged(final boolean isLoggedIn, final boolean cancelled, final long callbackAddress) {
        if (callbackAddress == 0 || !mIsSupported)
            return;

        AMTActivity activity = AMTActivity.get();
        if (activity != null)
            activity.runInGameThread(new Runnable() {
                public void run() {
                    if (AMTActivity.get() != null)
                        AMTRoot.onGameCenterLoggedInStatusChanged(isLoggedIn, cancelled, callbackAddress);
                }
            });
	}

	@Override
	public boolean loadAchievements(final long completeCallbackAddress) {
        if (!mIsSupported)
            return false;
        if (!checkHelper())
        	return false;
        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to load achievements, because player is not logged in!");
            return false;
        }
        // A nonzero pending address means an earlier load is still being delivered, so overlapping
        // requests are refused instead of overwriting its callback.
        if (AMTActivity.get() == null || mLoadAchievementsCompleteCallbackAddress != 0) {
            AMTActivity.log(TAG, "Fail to load achievements, because state is invalid!");
            return false;
        }
        
        mLoadAchievementsCompleteCallbackAddress = completeCallbackAddress;
        // Allows up to three reloads after the first request, and clears the copies from any
        // previous load before new ones are added.
        mLoadAchievementsAttemptsCount = 3;
        if (mLoadedAchievements == null)
            mLoadedAchievements = new ArrayList<Achievement>();
        mLoadedAchievements.clear();
        
        return startLoadingAchievements();
	}
	
	/**
	 * Also used for stale-data retries. On a null account or an exception it calls
	 * onLoadAchievementsResult(null), so the game still gets a failure callback and the pending
	 * address is cleared. load(false) does not force a reload, so the service may answer from its
	 * cache and mark the data stale.
	 */
	private boolean startLoadingAchievements() {
        try {
        	AMTActivity activity = AMTActivity.get();
        	if (activity == null)
                return false;

            final GoogleSignInAccount curAccount = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
            if (curAccount == null) {
                AMTActivity.log(TAG, "Fail to load achievements, because account is null!");
                onLoadAchievementsResult(null);
                return false;
            }

            AchievementsClient achievementsClient = Games.getAchievementsClient(activity, curAccount);
            achievementsClient.load(false).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            	@Override
            	public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
            		try {
	            		// A failed task passes null, which onLoadAchievementsResult reports as an
	            		// unsuccessful load.
	            		AnnotatedData<AchievementBuffer> result = task.isSuccessful() ? task.getResult() : null;
	            		onLoadAchievementsResult(result);
            		} catch (Exception e) {
            			AMTActivity.log(TAG, "Exception occured while loading achievements: " + e.getLocalizedMessage());
            		}
            	}
            });
			return true;
        } catch (Exception e) {
        	AMTActivity.log(TAG, "Exception occured while try to load achievements: " + e.getLocalizedMessage());
        	onLoadAchievementsResult(null);
			return false;
        }
	}

	/**
	 * Either discards a result nobody waits for, delivers it, or retries on stale data. Traced
	 * example: with three attempts, stale answers count down 3→2→1→0 over three reloads, and the
	 * fourth answer is delivered even if it is stale.
	 */
	private void onLoadAchievementsResult(final AnnotatedData<AchievementBuffer> result) {
		
		final AchievementBuffer achievements = (result != null) ? result.get() : null; 

		// No request is pending, so the result is late or duplicated. Its buffer is released and
		// dropped without calling back.
		if (mLoadAchievementsCompleteCallbackAddress == 0) {
			AMTActivity.log(TAG, "Achievements WTF?");
			if (achievements != null)
				achievements.release();
			return;
		}

		// Delivers on failure (null result), on fresh data, or once the retries are used up.
		if (result == null || !result.isStale() || mLoadAchievementsAttemptsCount <= 0) {
			final long loadCompleteCbAddress = mLoadAchievementsCompleteCallbackAddress;
			final boolean success = achievements != null;
			final int achievementsCount = success ? achievements.getCount() : 0;
			// The arrays are parallel: index i describes the same achievement in each. They are
			// empty on failure.
			final String[] achievementsId = new String[achievementsCount];
			final String[] achievementsName = new String[achievementsCount];
			final String[] achievementsDescription = new String[achievementsCount];
			final double[] achievementsPercentage = new double[achievementsCount];
			final boolean[] achievementsHidden = new boolean[achievementsCount];
			final boolean[] achievementsCompleted = new boolean[achievementsCount];
			if (success) {
				for (int i = 0; i < achievementsCount; i++) {
					Achievement curRawAchievement = achievements.get(i);

					// Progress is passed as the fraction of completed steps
					double curPercentage = 0;
					int steps = 0;
					// For example, 3 of 10 steps gives 0.3. Standard achievements, and incremental
					// ones with zero total steps, stay at 0 and rely on the completed flag.
					if (curRawAchievement.getType() == Achievement.TYPE_INCREMENTAL &&
							(steps = curRawAchievement.getTotalSteps()) > 0) {
						curPercentage = curRawAchievement.getCurrentSteps() / (double) steps;
					}
					if (curPercentage > 100.0)
						curPercentage = 100.0;
					else if (curPercentage < 0.0)
						curPercentage = 0.0;

					achievementsId[i] = curRawAchievement.getAchievementId();
					achievementsName[i] = curRawAchievement.getName();
					achievementsDescription[i] = curRawAchievement.getDescription();
					achievementsPercentage[i] = curPercentage;
					// A revealed but still locked achievement has both flags false.
					achievementsHidden[i] = curRawAchievement.getState() == Achievement.STATE_HIDDEN;
					achievementsCompleted[i] = curRawAchievement.getState() == Achievement.STATE_UNLOCKED;
					
					// Frozen copies are kept, since the buffer's entries are invalid once it is
					// released below; updateAchievementProgress reads their step counts from this list.
					mLoadedAchievements.add(curRawAchievement.freeze());
				}
			} else {
				AMTActivity.log(TAG, "Fail to load achievements");
			}

			// The callback address is copied into a final local first, because the field is reset
			// just below, before the game thread runs this runnable.
			AMTActivity activity = AMTActivity.get();
			if (activity != null)
				activity.runInGameThread(new Runnable() {
					public void run() {
						AMTRoot.onGameCenterLoadAchievementsComplete(success, achievementsId, achievementsName, achievementsDescription,
								achievementsPercentage, achievementsHidden, achievementsCompleted, loadCompleteCbAddress);
					}
				});

			// Clearing the address lets the next loadAchievements call start.
			mLoadAchievementsCompleteCallbackAddress = 0;
		}
		else {
			AMTActivity.log(TAG, "Achievements data is stale, try to reload.");
			// The retry goes through the same account and listener path. This stale buffer is
			// still released below.
			--mLoadAchievementsAttemptsCount;
			startLoadingAchievements();
		}
		
		// The buffer is released on both the deliver and the retry path. The frozen copies added
		// above stay valid afterwards.
		if (achievements != null)
			achievements.release();
	}

	/**
	 * Converts progress into a step count using the total steps from the last loaded achievements,
	 * and sends it. maxSteps stays 0 for an id not found in that list.
	 */
	@Override
	public boolean updateAchievementProgress(final String achievementId, double progress,
			final long completeCallbackAddress) {
        if (!mIsSupported)
            return false;
        if (!checkHelper())
        	return false;
        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to update achievement progress, because player is not logged in!");
            return false;
        }

        AMTActivity activity = AMTActivity.get();
        try {
        	int maxSteps = 0;
    		for (int i = 0; i < mLoadedAchievements.size(); ++i)
    			if (mLoadedAchievements.get(i).getAchievementId().equals(achievementId)) {
    				maxSteps = mLoadedAchievements.get(i).getTotalSteps();
    				break;
    			}
    		
    		if (progress > 100.0)
    			progress = 100.0;
    		else if (progress < 0.0)
    			progress = 0.0;
    		// Progress is multiplied directly by the total steps, e.g. 0.5 with 10 steps gives 5;
    		// the achievement is set to at least that many steps, so repeated updates never add up.
    		int newSteps = (int) (progress * maxSteps);

            final GoogleSignInAccount curAccount = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
            if (curAccount == null) {
                AMTActivity.log(TAG, "Fail to load achievements, because account is null!");
                return false;
            }
            
            AchievementsClient achievementsClient = Games.getAchievementsClient(activity, curAccount);
            // The returned task is not observed, so server errors never reach the game.
            achievementsClient.setSteps(achievementId, newSteps);

            // Success is reported as soon as the new step count is sent, without waiting for the
            // server to confirm it.
            activity.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onGameCenterAchievementUpdated(true, achievementId, completeCallbackAddress);
				}
			});
			return true;
		} catch (Exception e) {
			AMTActivity.log(TAG, "Exception occured while updating achievement progress: " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * The checks run in order: support, no other screen open, sign-in client, logged in. The UI
	 * flag is set as soon as the intent is requested, before the screen actually opens.
	 */
	@Override
	public boolean showAchievementsUI() {
		if (!mIsSupported)
			return false;
		
        if (mUIVisible) {
            AMTActivity.log(TAG, "Fail to show achievements UI, because some UI is already shown!");
            return false;
        }

        if (!checkHelper())
        	return false;
		
        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to show achievements UI, because player is not logged in!");
            return false;
        }

        try {
        	AMTActivity activity = AMTActivity.get();
			final GoogleSignInAccount curAccount = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			if (curAccount == null) {
				AMTActivity.log(TAG, "Fail to show achievements UI, because account is null!");
	            return false;
			}
        	
            AchievementsClient achievementsClient = Games.getAchievementsClient(activity, curAccount);
			// Opens the achievements list; its result arrives with the achievements request code.
			achievementsClient.getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
				@Override
				public void onComplete(@NonNull Task<Intent> task) {
					try {
						// Launched under REQUEST_ACHIEVEMENTS so that onActivityResult clears
						// mUIVisible when the screen closes.
						AMTActivity.get().startActivityForResult(task.getResult(), REQUEST_ACHIEVEMENTS);
					}
					catch (Exception e) {
						AMTActivity.log(TAG, "Fail to show achievements UI, startActivityForResult failed with exception: " + e.getLocalizedMessage());
						mUIVisible = false;
					}
				}
			});
        } catch (Exception e) {
			AMTActivity.log(TAG, "Games.Achievements.getAchievementsIntent() raise exception: " + e.getLocalizedMessage());
            return false;
        }
        
        mUIVisible = true;
        return true;
	}

	/**
	 * Rejects a null or empty leaderboard id and any score of 0 or below. True means the score was
	 * handed to the client, not that the server accepted it.
	 */
	@Override
	public boolean submitScoreToLeaderboard(final long score, final String leaderBoardId) {
		if (!mIsSupported)
			return false;
		if (!checkHelper())
			return false;

		if (!mIsLoggedIn) {
			AMTActivity.log(TAG, "Fail to submit score to leaderboard, because player is not logged in!");
			return false;
		}

		if (leaderBoardId == null || leaderBoardId.length() == 0) {
			AMTActivity.log(TAG, "Fail submit score to leaderboard, because leaderboardId is invalid!");
			return false;
		}
		if (score <= 0) {
			AMTActivity.log(TAG, "Fail submit score to leaderboard, because score is invalid: " + score);
			return false;
		}

		AMTActivity activity = AMTActivity.get();
		try {
			final GoogleSignInAccount curAccount = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			if (curAccount == null) {
				AMTActivity.log(TAG, "Fail to submit leaderboard score, because account is null!");
				return false;
			}

			LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(activity, curAccount);
			leaderboardsClient.submitScore(leaderBoardId, score);
			return true;
		} catch (Exception e) {
			AMTActivity.log(TAG, "Exception occured while updating achievement progress: " + e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public boolean showLeaderboardsUI(final String leaderboardId) {
		if (!mIsSupported)
			return false;
		if (mUIVisible) {
			AMTActivity.log(TAG, "Fail to show leaderboards UI, because some UI is already shown!");
			return false;
		}
		if (!checkHelper())
			return false;

		if (!mIsLoggedIn) {
			AMTActivity.log(TAG, "Fail to show leaderboard UI, because player is not logged in!");
			return false;
		}

		try {
			AMTActivity activity = AMTActivity.get();
			final GoogleSignInAccount curAccount = GoogleSignIn.getLastSignedInAccount(activity.getApplicationContext());
			if (curAccount == null) {
				AMTActivity.log(TAG, "Fail to show leaderboard UI, because account is null!");
				return false;
			}

			LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(activity, curAccount);
			// A null or empty id opens the list of all leaderboards. Otherwise only the named
			// leaderboard is shown.
			Task<Intent> task = (leaderboardId != null && !leaderboardId.isEmpty()) ?
				leaderboardsClient.getLeaderboardIntent(leaderboardId):
				leaderboardsClient.getAllLeaderboardsIntent();

			task.addOnCompleteListener(new OnCompleteListener<Intent>() {
				@Override
				public void onComplete(@NonNull Task<Intent> task) {
					try {
						// Launched under REQUEST_LEADERBOARDS so that onActivityResult clears
						// mUIVisible when the screen closes.
						AMTActivity.get().startActivityForResult(task.getResult(), REQUEST_LEADERBOARDS);
					}
					catch (Exception e) {
						AMTActivity.log(TAG, "Fail to show leaderboard UI, startActivityForResult failed with exception: " + e.getLocalizedMessage());
						mUIVisible = false;
					}
				}
			});
		} catch (Exception e) {
			AMTActivity.log(TAG, "Games.Achievements.getAchievementsIntent() raise exception: " + e.getLocalizedMessage());
			return false;
		}

		mUIVisible = true;
		return true;
	}

	/**
	 * Builds the sign-in client once and reuses it afterwards. The email scope is decided by
	 * mWithEmailRequest at this first build only. It returns false with no activity or if building
	 * throws.
	 */
	private boolean checkHelper() {
        if (mGoogleSignInClient != null)
            return true;

        AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return false;

        try {
			GoogleSignInOptions gso = mWithEmailRequest ?
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestId().requestProfile().requestEmail().build()
					:
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestId().requestProfile().build();
                                                                      
            mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        }
        catch (Exception e) {
            AMTActivity.log(TAG, "Fail to create GMS Helper, exception is "+e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    /**
     * Loads the current Games player for the account asynchronously. On success it fills the
     * player fields, marks the player logged in and reports it. Every failure path ends in
     * onSigninFailed.
     */
    private void onGoogleAccountChanged(GoogleSignInAccount account) {
		try {
			AMTActivity activity = AMTActivity.get();
			if (account == null || activity == null) {
				onSigninFailed();
				return;
			}

			Games.getPlayersClient(activity, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
				@Override
				public void onComplete(@NonNull Task<Player> task) {
					try {
						// A missing result, or an empty id or display name, counts as a failed
						// sign-in.
						if (!task.isComplete() || task.getResult() == null) {
							onSigninFailed();
							return;
						}

						String id = task.getResult().getPlayerId();
						String name = task.getResult().getDisplayName();
						if (id == null || id.length() <= 0 || name == null || name.length() <= 0) {
							onSigninFailed();
							return;
						}

						mPlayerId = task.getResult().getPlayerId();
						mPlayerName = task.getResult().getDisplayName();
						// The email is read only when email was requested. Otherwise it keeps its
						// previous value, which onSigninFailed or onSigninCancelled empty.
						if (mWithEmailRequest)
							mPlayerEmail = account.getEmail();

						mIsLoggedIn = true;

						String accountId = account.getId();
						// Example: player "abc" with account "xyz" gives "abc|xyz", and a null
						// account id gives "abc|". Equal ids leave the player id unchanged.
						if (accountId == null || accountId.isEmpty() || !accountId.equals(mPlayerId))
							mPlayerId = mPlayerId + "|" + (accountId != null ? accountId : "");

						onLoggedInStatusChanged(true, false, mLoggedInStatusCallbackAddress);
					}
					catch (Exception e) {
						AMTActivity.log(TAG, "Fail to retrieve Games player info: " + e.getLocalizedMessage());
						onSigninFailed();
					}
				}
			});
		}
		catch (Exception e) {
			AMTActivity.log(TAG, "Fail to fill state from account: " + e.getLocalizedMessage());
			onSigninFailed();
		}
    }

    /**
     * onSigninFailed and onSigninCancelled clear the same fields and differ only in the cancelled
     * flag they report.
     */
    private void onSigninFailed() {
        mPlayerId = "";
        mPlayerName = "";
        mPlayerEmail = "";
        mIsLoggedIn = false;

        onLoggedInStatusChanged(false, false, mLoggedInStatusCallbackAddress);
    }

    private void onSigninCancelled() {
    	mPlayerId = "";
    	mPlayerName = "";
    	mPlayerEmail = "";
    	mIsLoggedIn = false;

    	onLoggedInStatusChanged(false, true, mLoggedInStatusCallbackAddress);
	}

	@Override
	public boolean isUIVisible() {
		return mUIVisible;
	}

	/**
	 * Fetches the advertising id off the main thread, since getAdvertisingIdInfo blocks. The
	 * listener receives an empty string when there is no activity, ad tracking is limited, an
	 * error occurs, or the task is cancelled.
	 */
	private static class GetAdvertisingIdTask extends AsyncTask<Void, Void, String> {

		private GameCenter.AdvertisingIdListener mListener = null;

		GetAdvertisingIdTask(GameCenter.AdvertisingIdListener listener) {
			mListener = listener;
		}

		@Override
		protected String doInBackground(Void... voids) {
			try {
				AMTActivity activity = AMTActivity.get();
				if (activity == null)
					return "";
				AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
				if (advertisingIdInfo.isLimitAdTrackingEnabled())
					return "";
				return advertisingIdInfo.getId();
			}
			catch(Exception e) {
				AMTActivity.log(TAG, "Fail to get advertising id: " + e.toString());
			}
			return "";
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(String s) {
			// AsyncTask calls onPostExecute on the main thread, and only when the task was not
			// cancelled.
			if (mListener != null)
				mListener.onGotAdvertisingId(s);
		}

		@Override
		protected void onCancelled() {
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the listener
			// still gets exactly one answer.
			if (mListener != null)
				mListener.onGotAdvertisingId("");
		}
	}

	@Override
	public void loadAdvertisingId(final GameCenter.AdvertisingIdListener listener) {
		final GetAdvertisingIdTask task = new GetAdvertisingIdTask(listener);
		task.execute();
		// After 3000 ms, a task still running is cancelled. The listener then receives an empty
		// string through onCancelled rather than waiting indefinitely. The Handler uses the
		// calling thread's looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (task.getStatus() == AsyncTask.Status.RUNNING) {
					task.cancel(true);
				}
			}
		}, 3000);
	}

    /**
     * Must be called before checkHelper first builds the client to change the requested scopes. It
     * also decides whether onGoogleAccountChanged reads the email.
     */
    public void setWithEmailRequest(boolean withEmailRequest) {
		mWithEmailRequest = withEmailRequest;
	}
}
