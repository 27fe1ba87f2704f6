/*
 * Checks the game-services layer behind AMTRoot's gameCenter statics: sign-in through an activity
 * result, logout, loading and updating achievements, opening the games screens, and submitting
 * scores. Every test starts signed out with three seeded achievements. login() walks the sign-in
 * flow so that later steps run with an account. Results come back as recorded callbacks, each
 * carrying the status-checker or request id that was passed in, which the tests match against.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.mivadex.host.GameHost;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Game services through AMTRoot's gameCenter statics, with Google Play services' stand-in. */
public class GameServicesTest extends GameTest
{
    @Override
    protected void beforeLaunch()
    {
        // The base class installs the device first. Signing out and seeding here gives every test
        // the same starting state.
        super.beforeLaunch();
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        // a1 is incremental with 3 of 12 steps, so its progress loads as 3/12 = 0.25. a2 is hidden
        // and a3 is unlocked, which fill the hidden and completed arrays.
        AchievementsClient.setAchievements(List.of(
                new Achievement("a1", "Marksman", "Hit 12 targets", Achievement.TYPE_INCREMENTAL, 3, 12, Achievement.STATE_REVEALED),
                new Achievement("a2", "Secret", "Find the bunker", Achievement.TYPE_STANDARD, 0, 0, Achievement.STATE_HIDDEN),
                new Achievement("a3", "Recruit", "Play once", Achievement.TYPE_STANDARD, 0, 0, Achievement.STATE_UNLOCKED)));
    }

    @After
    public void signOut()
    {
        // Sign-in state outlives the activity, so it is cleared after each test too.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
    }

    private void login()
    {
        // Checker id 20 is echoed as the third argument of the status callback.
        AMTRoot.gameCenterSetStatusChecker(20);
        AMTRoot.gameCenterLogin();
        runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // These result extras define the account: its id, display name and player id are what the
        // getters below read back.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("id", "acc-9").putExtra("displayName", "Sgt. Fox").putExtra("email", "fox@example.com").putExtra("playerId", "g-1"));
        // Login counts as done only when the status change has reached the engine.
        await("onGameCenterLoggedInStatusChanged");
    }

    @Test
    public void loginReportsTheStatusAndThePlayer()
    {
        login();
        ShadowAMTRoot.Call status = ShadowAMTRoot.last("onGameCenterLoggedInStatusChanged");
        assertEquals(true, status.arg(0));
        assertEquals(false, status.arg(1));
        assertEquals(20L, status.arg(2));
        assertTrue(AMTRoot.gameCenterIsLoggedIn());
        assertEquals("Sgt. Fox", AMTRoot.gameCenterGetPlayerName());
        // The player id is the player id and the account id, in that order, joined by a bar.
        assertEquals("g-1|acc-9", AMTRoot.gameCenterGetPlayerId());
        // The e-mail reads as empty even though the sign-in result carried one.
        assertEquals("", AMTRoot.gameCenterGetPlayerEmail());
    }

    @Test
    public void aCancelledSignInIsReportedCancelled()
    {
        AMTRoot.gameCenterSetStatusChecker(21);
        AMTRoot.gameCenterLogin();
        runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Cancelling the sign-in activity reports logged out, with the second argument true.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowAMTRoot.Call status = await("onGameCenterLoggedInStatusChanged");
        assertEquals(false, status.arg(0));
        assertEquals(true, status.arg(1));
        assertFalse(AMTRoot.gameCenterIsLoggedIn());
    }

    @Test
    public void logoutReportsLoggedOut()
    {
        login();
        AMTRoot.gameCenterLogout();
        // Logout's status change is the second such call, after the one from login().
        runUntil(() -> ShadowAMTRoot.calls("onGameCenterLoggedInStatusChanged").size() == 2);
        assertEquals(false, ShadowAMTRoot.last("onGameCenterLoggedInStatusChanged").arg(0));
        assertFalse(AMTRoot.gameCenterIsLoggedIn());
        assertEquals("", AMTRoot.gameCenterGetPlayerName());
    }

    @Test
    public void achievementsLoadWithProgressHiddenAndCompletedThenProgressUpdates()
    {
        login();
        assertTrue(AMTRoot.gameCenterLoadAchievements(30));
        ShadowAMTRoot.Call loaded = await("onGameCenterLoadAchievementsComplete");
        assertEquals(true, loaded.arg(0));
        assertArrayEquals(new String[] {"a1", "a2", "a3"}, (String[]) loaded.arg(1));
        assertArrayEquals(new String[] {"Marksman", "Secret", "Recruit"}, (String[]) loaded.arg(2));
        // Arguments 4, 5 and 6 hold progress fractions, hidden flags and completed flags, in the
        // seeded order. Argument 7 echoes request id 30.
        assertArrayEquals(new double[] {0.25, 0, 0}, (double[]) loaded.arg(4), 1e-9);
        assertArrayEquals(new boolean[] {false, true, false}, (boolean[]) loaded.arg(5));
        assertArrayEquals(new boolean[] {false, false, true}, (boolean[]) loaded.arg(6));
        assertEquals(30L, loaded.arg(7));

        // Progress 0.5 of a1's 12 steps is 6 steps. Sending the same update again still returns
        // true, and a reload shows 0.5 in the first slot.
        assertTrue(AMTRoot.gameCenterUpdateAchievementProgress("a1", 0.5, 31));
        ShadowAMTRoot.Call updated = await("onGameCenterAchievementUpdated");
        assertEquals(true, updated.arg(0));
        assertEquals("a1", updated.arg(1));
        assertTrue(AMTRoot.gameCenterUpdateAchievementProgress("a1", 0.5, 31));
        AMTRoot.gameCenterLoadAchievements(32);
        runUntil(() -> ShadowAMTRoot.calls("onGameCenterLoadAchievementsComplete").size() == 2);
        assertEquals(0.5, ((double[]) ShadowAMTRoot.last("onGameCenterLoadAchievementsComplete").arg(4))[0], 1e-9);
    }

    @Test
    public void aLoadWithoutAnAccountFailsAndTheNextLoadRuns()
    {
        login();
        // The account is removed directly, so the load with id 33 returns false but still reports
        // a failed completion carrying that id.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        assertFalse(AMTRoot.gameCenterLoadAchievements(33));
        assertEquals(false, await("onGameCenterLoadAchievementsComplete").arg(0));
        assertEquals(33L, ShadowAMTRoot.last("onGameCenterLoadAchievementsComplete").arg(7));

        // After an account is restored, the next load runs and succeeds, so the failed load left
        // nothing blocking.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "acc-9"));
        assertTrue(AMTRoot.gameCenterLoadAchievements(34));
        runUntil(() -> ShadowAMTRoot.calls("onGameCenterLoadAchievementsComplete").size() == 2);
        assertEquals(true, ShadowAMTRoot.last("onGameCenterLoadAchievementsComplete").arg(0));
    }

    @Test
    public void oneGamesScreenAtATimeAndMessageBoxesDoNotWaitBehindIt()
    {
        login();
        // While the achievements screen is open, a request for the leaderboard screen is refused.
        assertTrue(AMTRoot.gameCenterShowAchievementsUI());
        GameHost.idle();
        ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
        assertFalse(AMTRoot.gameCenterShowLeaderboardsUI("board"));

        // A message box still reports its close with id 40 while the games screen is open.
        AMTRoot.showMessageBox("Title", "Message", 40);
        assertEquals(40L, await("onMessageBoxClosed").arg(0));

        // Once the achievements screen returns, even cancelled, the leaderboard screen may open,
        // and it carries the board id as its leaderboardId extra.
        shadowOf(activity).receiveResult(achievements.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AMTRoot.gameCenterShowLeaderboardsUI("board"));
        GameHost.idle();
        Intent board = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("board", board.getStringExtra("leaderboardId"));
    }

    @Test
    public void scoresNeedABoardAndAPositiveScore()
    {
        // A score is refused before login. After login, an empty board name or a score of 0 is
        // refused, and only a positive score for a named board is accepted.
        assertFalse(AMTRoot.gameCenterSubmitScoreToLeaderboard(100, "board"));
        login();
        assertFalse(AMTRoot.gameCenterSubmitScoreToLeaderboard(100, ""));
        assertFalse(AMTRoot.gameCenterSubmitScoreToLeaderboard(0, "board"));
        assertTrue(AMTRoot.gameCenterSubmitScoreToLeaderboard(100, "board"));
    }
}
