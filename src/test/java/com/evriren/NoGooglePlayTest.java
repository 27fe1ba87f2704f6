/*
 * Launches on a device installed without Google Play's billing service. Checks that init still
 * runs, subscriptions are unsupported, and a product-info request finishes with no products.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.mivadex.host.GameHost;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.Test;

/** A device without Google Play's billing service: the start goes on, and purchases answer empty. */
public class NoGooglePlayTest extends GameTest
{
    @Override
    protected void beforeLaunch()
    {
        // Replaces the base setup rather than calling it, so the device is installed only once,
        // without billing.
        billing = GameHost.installDevice(false);
    }

    @Test
    public void theGameStartsAndPurchasesAreUnsupported()
    {
        assertNotNull(ShadowAMTRoot.last("init"));
        assertFalse(AMTRoot.purchaseIsSubscriptionSupported());
        AMTRoot.purchaseRequestProductInfo(new String[] {"gold"}, new String[0], 2);
        assertEquals(0, ((String[]) await("onPurchaseRequestProductInfoFinish").arg(0)).length);
    }
}
