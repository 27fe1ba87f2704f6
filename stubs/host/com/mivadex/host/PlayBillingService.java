/*
 * Answers billing calls from three in-memory maps under the object's lock: addSku fills the type
 * and detail maps, markOwned adds to the owned map, getSkuDetails and getPurchases filter by the
 * requested type, and consumePurchase removes the purchase whose token matches.
 */
package com.mivadex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (stubs/, not the store), API version 3. It
 * answers unpaid: details for the skus that whoever sets it up gives it, nothing owned, buy
 * intents whose flow ends without a purchase. Only a test's own markOwned call makes an item
 * owned, and the store signature it gets cannot verify against the app's key.
 */
public class PlayBillingService extends IInAppBillingService.Stub
{
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Application mApplication;
    private final Map<String, String> mSkuTypes = new LinkedHashMap<String, String>();
    private final Map<String, String> mSkuDetails = new LinkedHashMap<String, String>();
    /** Owned purchases by sku: purchase JSON and signature. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    private PlayBillingService(Application application)
    {
        mApplication = application;
    }

    /** Installs the service on the device, as a device with Google Play has it. */
    public static PlayBillingService install(Application application)
    {
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, info);
        PlayBillingService service = new PlayBillingService(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, info.serviceInfo.name), service);
        return service;
    }

    /** Lists an item for sale. */
    public synchronized void addSku(String type, String sku, String title, String price)
    {
        try
        {
            mSkuTypes.put(sku, type);
            mSkuDetails.put(sku, new JSONObject().put("productId", sku).put("type", type)
                    .put("title", title).put("price", price).toString());
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * For tests: marks an item owned, as a purchase the store made outside this app. Returns the
     * buy flow's result data for it; its signature cannot verify.
     */
    public synchronized Intent markOwned(String sku, String developerPayload)
    {
        try
        {
            String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", mApplication.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("autoRenewing", "subs".equals(mSkuTypes.get(sku))).toString();
            byte[] signature = new byte[256];
            new SecureRandom().nextBytes(signature);
            String[] purchase = {json, Base64.encodeToString(signature, Base64.NO_WRAP)};
            mOwned.put(sku, purchase);
            return new Intent().putExtra("RESPONSE_CODE", OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String sku : skus)
            if (type.equals(mSkuTypes.get(sku)))
                details.add(mSkuDetails.get(sku));
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (!type.equals(mSkuTypes.get(sku)))
            return response(ITEM_UNAVAILABLE);
        if (mOwned.containsKey(sku))
            return response(ITEM_ALREADY_OWNED);
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("sku", sku).putExtra("type", type);
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApplication, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : mOwned.entrySet())
        {
            if (!type.equals(mSkuTypes.get(e.getKey())))
                continue;
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, String[]> e : mOwned.entrySet())
        {
            try
            {
                if (new JSONObject(e.getValue()[0]).getString("purchaseToken").equals(purchaseToken))
                {
                    mOwned.remove(e.getKey());
                    return OK;
                }
            }
            catch (JSONException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code)
    {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
