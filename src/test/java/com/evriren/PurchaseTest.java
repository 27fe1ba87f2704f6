/*
 * Tests purchases started through AMTRoot's statics against a billing service that knows three
 * products. Each test starts a request, then feeds the buy-flow result, if any, back to the
 * activity through onActivityResult. It checks the finish callback the engine receives, matched by
 * callback id. Only one billing session runs at a time, and a second request made meanwhile is
 * answered with no products.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mivadex.host.GameHost;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Purchases through AMTRoot's statics, against the unpaid billing service stand-in. */
public class PurchaseTest extends GameTest
{
    @Override
    protected void beforeLaunch()
    {
        super.beforeLaunch();
        // These products are registered before launch; "p2" and "p3", used later, are not
        // registered, and the product-info test relies on that.
        billing.addSku("inapp", "gold", "Gold", "$1.99");
        billing.addSku("inapp", "silver", "Silver", "$0.99");
        billing.addSku("subs", "vip", "VIP", "$4.99/month");
    }

    private ShadowAMTRoot.Call awaitFinish(long callback)
    {
        // Earlier finishes stay recorded, so the wait matches arg(4), the callback, and does not
        // simply take the last call. The long is boxed to Long, so equals compares like types.
        runUntil(() -> ShadowAMTRoot.last("onPurchaseFinish") != null && ShadowAMTRoot.last("onPurchaseFinish").arg(4).equals(callback));
        return ShadowAMTRoot.last("onPurchaseFinish");
    }

    private ShadowActivity.IntentSenderRequest awaitBuyFlow()
    {
        // The buy flow shows up as an IntentSender the activity starts for a result.
        runUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    @Test
    public void productInfoAsksSubscriptionsFirstInQueriesOfFifteen()
    {
        String[] products = {"gold", "silver", "p2", "p3"};
        // Trace: there are 20 subscriptions (vip, s1 to s19) and 4 products. The expected order is
        // the first 15 subscriptions at 0 to 14, then the 4 products at 15 to 18, then s15 to s19
        // at 19 to 23, 24 in all.
        String[] subs = new String[20];
        subs[0] = "vip";
        for (int i = 1; i < subs.length; i++)
            subs[i] = "s" + i;
        assertTrue(AMTRoot.purchaseRequestProductInfo(products, subs, 2));
        ShadowAMTRoot.Call info = await("onPurchaseRequestProductInfoFinish");

        String[] ids = (String[]) info.arg(0);
        assertEquals(24, ids.length);
        assertEquals("vip", ids[0]);
        assertEquals("s14", ids[14]);
        assertArrayEquals(new String[] {"gold", "silver", "p2", "p3", "s15"}, java.util.Arrays.copyOfRange(ids, 15, 20));
        assertEquals("VIP", ((String[]) info.arg(1))[0]);
        assertEquals("$4.99/month", ((String[]) info.arg(2))[0]);
        assertEquals("Gold", ((String[]) info.arg(1))[15]);
        assertEquals("$0.99", ((String[]) info.arg(2))[16]);
        // p2 is unknown to billing, so its name comes back empty instead of being dropped.
        assertEquals("", ((String[]) info.arg(1))[17]);
        assertEquals(2L, info.arg(4));
    }

    @Test
    public void aCancelledPurchaseIsReportedCancelled()
    {
        assertTrue(AMTRoot.purchaseStart("gold", "order-1", 3));
        ShadowActivity.IntentSenderRequest flow = awaitBuyFlow();
        // The result goes straight to onActivityResult with the flow's request code, as the system
        // would deliver it.
        activity.onActivityResult(flow.requestCode, Activity.RESULT_CANCELED, null);

        ShadowAMTRoot.Call finish = awaitFinish(3);
        assertArrayEquals(new String[] {"gold"}, (String[]) finish.arg(0));
        // State 0 for the only product marks it as not bought.
        assertArrayEquals(new int[] {0}, (int[]) finish.arg(1));
    }

    @Test
    public void aPurchaseWhoseSignatureFailsIsNoPurchase()
    {
        assertTrue(AMTRoot.purchaseStart("gold", "order-2", 4));
        ShadowActivity.IntentSenderRequest flow = awaitBuyFlow();
        // markOwned supplies the result data for gold, yet the test expects state 0 and an empty
        // byte array in arg(3).
        activity.onActivityResult(flow.requestCode, Activity.RESULT_OK, billing.markOwned("gold", "order-2"));

        ShadowAMTRoot.Call finish = awaitFinish(4);
        assertArrayEquals(new String[] {"gold"}, (String[]) finish.arg(0));
        assertArrayEquals(new int[] {0}, (int[]) finish.arg(1));
        assertEquals(0, ((byte[][]) finish.arg(3))[0].length);
    }

    @Test
    public void consumeOfAnItemNotVerifiablyOwnedFails()
    {
        billing.markOwned("silver", "");
        // The request is accepted and returns true, but it is reported as failed, with the order
        // and the callback echoed back.
        assertTrue(AMTRoot.purchaseConsume("silver", "order-3", 5));
        ShadowAMTRoot.Call consumed = await("onPurchaseConsumed");
        assertEquals("silver", consumed.arg(0));
        assertEquals(false, consumed.arg(1));
        assertEquals("order-3", consumed.arg(2));
        assertEquals(5L, consumed.arg(3));
    }

    @Test
    public void restoreAndCollectForgottenReportNothingUnpaid()
    {
        billing.markOwned("gold", "");
        // Gold is owned, but both calls report zero products.
        AMTRoot.purchaseRestore(6);
        assertEquals(0, ((String[]) awaitFinish(6).arg(0)).length);
        AMTRoot.purchaseCollectForgotten(7);
        assertEquals(0, ((String[]) awaitFinish(7).arg(0)).length);
    }

    @Test
    public void subscriptionsAreSupportedButNotTheirUpdate()
    {
        assertTrue(AMTRoot.purchaseIsSubscriptionSupported());
        assertFalse(AMTRoot.purchaseIsSubscriptionUpdateSupported());

        // With updates unsupported, a subscribe naming an old SKU finishes at once with state 0
        // and opens no buy flow; one with an empty old SKU opens a normal flow.
        AMTRoot.purchaseSubscribe("vip", "order-4", "vip-old", 8);
        ShadowAMTRoot.Call finish = awaitFinish(8);
        assertArrayEquals(new String[] {"vip"}, (String[]) finish.arg(0));
        assertArrayEquals(new int[] {0}, (int[]) finish.arg(1));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        AMTRoot.purchaseSubscribe("vip", "order-5", "", 9);
        awaitBuyFlow();
    }

    @Test
    public void aSecondSessionWhileOneRunsIsAnsweredEmpty()
    {
        AMTRoot.purchaseStart("gold", "order-6", 10);
        ShadowActivity.IntentSenderRequest flow = awaitBuyFlow();
        // The restore arrives while a buy flow is open, so it is answered at once with no
        // products, and the open flow still finishes under its own callback, 10.
        AMTRoot.purchaseRestore(11);
        assertEquals(0, ((String[]) awaitFinish(11).arg(0)).length);

        activity.onActivityResult(flow.requestCode, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[] {"gold"}, (String[]) awaitFinish(10).arg(0));
    }

    @Test
    public void aZeroCallbackOrAnEmptyProductStartsNoBuyFlow()
    {
        // Callback 0 still receives a finish, with state 0.
        AMTRoot.purchaseStart("gold", "order-7", 0);
        assertArrayEquals(new int[] {0}, (int[]) awaitFinish(0).arg(1));

        AMTRoot.purchaseStart("", "order-8", 12);
        ShadowAMTRoot.Call finish = awaitFinish(12);
        assertArrayEquals(new String[] {""}, (String[]) finish.arg(0));
        assertArrayEquals(new int[] {0}, (int[]) finish.arg(1));
        // Idling lets any queued work run, so the null check covers both calls.
        GameHost.idle();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
