/*
 * Launches with Google Play services reported missing. Checks that a dialog is showing after the
 * start, that game services report unsupported, and that a login answers logged out with its
 * checker id 20.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A device without Google Play services: the user is told, and a login is answered as failed. */
public class NoPlayServicesTest extends GameTest
{
    @Override
    protected void beforeLaunch()
    {
        super.beforeLaunch();
        // The status is set before launch so the game sees it at start.
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
    }

    @After
    public void restore()
    {
        // The availability status is static, so it is reset for later tests.
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
    }

    @Test
    public void loginFailsAndTheUserWasOfferedTheFix()
    {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AMTRoot.gameCenterIsSupported());
        AMTRoot.gameCenterSetStatusChecker(20);
        AMTRoot.gameCenterLogin();
        ShadowAMTRoot.Call status = await("onGameCenterLoggedInStatusChanged");
        assertEquals(false, status.arg(0));
        assertEquals(20L, status.arg(2));
    }
}
