/*
 * Each test sends AMTRoot an ad call with a callback id and waits until ShadowAMTRoot has recorded
 * the engine call carrying that id. The first argument of that call holds the answer: true or
 * false for onAdPrepared, and 1 or 0 for onAdReward. beforeLaunch gives params to three services
 * and none to TAPLIGH, whose requests are expected to fail.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evriren.ad_services.AdServiceType;
import com.mivadex.TrenchAssault.R;
import com.mivadex.host.GameHost;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Ads through AMTRoot's prepareAd, hasAd and showAd, with the engine's params for each service. */
public class AdsTest extends GameTest
{
    /**
     * Service ids are the AdServiceType ordinals, the form in which AMTRoot and ShadowAMTRoot take
     * them.
     */
    private static final int UNITY = AdServiceType.asUnity.ordinal();
    private static final int ADMOB = AdServiceType.asAdMob.ordinal();
    private static final int TAPLIGH = AdServiceType.asTapligh.ordinal();
    private static final int FACEBOOK = AdServiceType.asFacebook.ordinal();

    @Override
    protected void beforeLaunch()
    {
        // Set before launch so the params are in place when the game asks for them during
        // start-up.
        super.beforeLaunch();
        ShadowAMTRoot.setAdServiceParams(UNITY, "unity-game-1");
        ShadowAMTRoot.setAdServiceParams(ADMOB, RuntimeEnvironment.getApplication().getString(R.string.admob_app_id));
        ShadowAMTRoot.setAdServiceParams(FACEBOOK, "fb");
    }

    /** The engine's onAdPrepared or onAdReward for that callback. */
    private static ShadowAMTRoot.Call awaitCall(String name, long callback)
    {
        runUntil(() -> find(name, callback) != null);
        // Searches again after the wait to return the call itself.
        return find(name, callback);
    }

    private static ShadowAMTRoot.Call find(String name, long callback)
    {
        // arg(1) is compared with a boxed Long, so it matches only when the recorded id is a Long
        // of the same value.
        for (ShadowAMTRoot.Call c : ShadowAMTRoot.calls(name))
            if (c.arg(1).equals(callback))
                return c;
        return null;
    }

    private void prepareShowAndReward(int service, String unit)
    {
        AMTRoot.prepareAd(service, unit, 11);
        assertEquals(true, awaitCall("onAdPrepared", 11).arg(0));
        assertTrue(AMTRoot.hasAd(service, unit));
        // An empty unit asks whether the service has any ad ready, so it is true here.
        assertTrue(AMTRoot.hasAd(service, ""));
        assertFalse(AMTRoot.hasAd(service, "other-unit"));

        AMTRoot.showAd(service, unit, 12);
        assertEquals(1, awaitCall("onAdReward", 12).arg(0));
        // Showing uses the ad up, so the unit is no longer ready.
        assertFalse(AMTRoot.hasAd(service, unit));
    }

    @Test
    public void adMobPreparesShowsAndRewards()
    {
        prepareShowAndReward(ADMOB, "admob-unit");
    }

    @Test
    public void unityPreparesShowsAndRewards()
    {
        prepareShowAndReward(UNITY, "rewardedVideo");
    }

    @Test
    public void audienceNetworkPreparesShowsAndRewards()
    {
        prepareShowAndReward(FACEBOOK, "fb-placement");
    }

    @Test
    public void anotherServicesAdDoesNotPrepareTheRequestedOneAndAnAnswerIsGivenOnce()
    {
        AMTRoot.prepareAd(ADMOB, "admob-unit", 11);
        awaitCall("onAdPrepared", 11);
        AMTRoot.prepareAd(FACEBOOK, "fb-placement", 14);
        assertEquals(true, awaitCall("onAdPrepared", 14).arg(0));
        assertTrue(AMTRoot.hasAd(FACEBOOK, "fb-placement"));

        // An ad service hears again from its network, as Unity does for each ready placement.
        ((AMTActivity) activity).mAdCenter.onAdAvailabilityChange(true);
        GameHost.idle();
        // One answer for 11 and one for 14. A third would mean the repeated availability signal
        // answered a request again.
        assertEquals(2, ShadowAMTRoot.calls("onAdPrepared").size());
    }

    @Test
    public void anEmptyUnitIsNotPrepared()
    {
        AMTRoot.prepareAd(ADMOB, "", 13);
        // Each bad unit still gets an answer, false, rather than no answer at all.
        assertEquals(false, awaitCall("onAdPrepared", 13).arg(0));
        AMTRoot.prepareAd(FACEBOOK, "", 14);
        assertEquals(false, awaitCall("onAdPrepared", 14).arg(0));
        AMTRoot.prepareAd(UNITY, "no-such-placement", 17);
        assertEquals(false, awaitCall("onAdPrepared", 17).arg(0));
    }

    @Test
    public void aServiceWithoutParamsIsNotCreatedAndNothingShownRewardsNothing()
    {
        java.util.Set<Object> asked = new java.util.HashSet<Object>();
        // Gathers the service id of every getAdServiceParams call, so the set shows that all four
        // services were asked, TAPLIGH included.
        for (ShadowAMTRoot.Call c : ShadowAMTRoot.calls("getAdServiceParams"))
            asked.add(c.arg(0));
        assertEquals(java.util.Set.of(UNITY, ADMOB, TAPLIGH, FACEBOOK), asked);
        AMTRoot.prepareAd(TAPLIGH, "unit", 15);
        assertEquals(false, awaitCall("onAdPrepared", 15).arg(0));
        // Without params, TAPLIGH has no ad for any unit.
        assertFalse(AMTRoot.hasAd(TAPLIGH, ""));

        AMTRoot.showAd(ADMOB, "never-loaded", 16);
        // Showing an ad that never loaded still gets an answer, with reward 0.
        assertEquals(0, awaitCall("onAdReward", 16).arg(0));
    }
}
