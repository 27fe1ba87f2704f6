/*
 * startSetup resolves and binds the billing service, and onServiceConnected then checks support
 * for in-app items, subscriptions and subscription updates and sets mSetupDone.
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync all require mSetupDone, and calling
 * them earlier throws IllegalStateException. A purchase spans two calls that share mRequestCode,
 * mPurchaseListener and mPurchasingItemType: launchPurchaseFlow stores them and starts the store's
 * screen, and handleActivityResult reads them back, parses and verifies the returned data and
 * answers the listener. Inventory queries and consumption run their blocking service calls on a
 * new thread each and post their answers to the main looper through mHandler. After dispose the
 * binding is released, and later calls that check state throw.
 */
package com.evriren.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.evriren.AMTActivity;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3): binds it, queries the owned
 * purchases and sku details, runs the buy flow and consumes. Every purchase's signed data is
 * verified against the app's public key (SHA1withRSA); one that fails is not a purchase.
 */
public class IabHelper {
    private static final String TAG = "amt_IabHelper";
    /**
     * Passed as the API version on every service call except the subscription-update check in
     * startSetup.
     */
    private static final int API_VERSION = 3;

    /**
     * Service response codes; IabResult.isSuccess tests only for 0.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Helper-made codes count down from this base, and getResponseDesc turns base minus code into
     * an index. So -1003 maps to entry 3 of its list, and a new code must keep that spacing and
     * add its text at the matching place.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    public static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;

    /**
     * Item type strings sent to the service and stored on each Purchase and SkuDetails.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Bundle and intent keys used in the service's requests and replies.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private static final String DEFAULT_INTENT_NAME = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String DEFAULT_PACKAGE_NAME = "com.android.vending";
    /** The service takes at most this many skus in one getSkuDetails call. */
    private static final int SKU_DETAILS_BATCH = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Context mContext;
    private final String mSignatureBase64;
    private final String mIntentName;
    private final String mPackageName;
    /**
     * Posts inventory and consume answers to the main thread, whatever thread ran the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected, and cleared in onServiceDisconnected and dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Becomes true only after all three support checks in onServiceConnected return without
     * exception; checkSetupDone gates the operations on it.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Both are filled during setup. While mSubscriptionsSupported is false, queryInventory skips
     * subscriptions and launchPurchaseFlow rejects them.
     */
    private boolean mSubscriptionsSupported = false;
    private boolean mSubscriptionUpdateSupported = false;

    /**
     * State of the one pending purchase flow, written by launchPurchaseFlow just before the buy
     * screen starts and read by handleActivityResult. A second launch before the first result
     * overwrites it.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** An empty intent or package name means Google Play's own billing service. */
    public IabHelper(Context ctx, String base64PublicKey, String intentName, String packageName) {
        // Keeps the application context, so the binding and later service calls do not hold on to
        // the Context passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mIntentName = TextUtils.isEmpty(intentName) ? DEFAULT_INTENT_NAME : intentName;
        mPackageName = TextUtils.isEmpty(packageName) ? DEFAULT_PACKAGE_NAME : packageName;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup runs once per helper; a second call throws rather than binding again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    // Without in-app support nothing else is checked, and mSetupDone stays false.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional and does not fail setup; it only sets the
                    // flag.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    // The same question asked at version 5 decides whether launchPurchaseFlow
                    // accepts a non-empty oldSkus.
                    mSubscriptionUpdateSupported = mService.isBillingSupported(5, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (Exception e) {
                    // Any exception from the three checks, remote or not, is reported as
                    // IABHELPER_REMOTE_EXCEPTION.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Exception while setting up in-app billing."));
                    return;
                }
                // Reached only when mSetupDone was just set. The listener runs on the thread that
                // delivers the connection callback, which for bindService is the main thread.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(mIntentName);
        serviceIntent.setPackage(mPackageName);
        // Binding is tried only when some installed service in the given package answers the
        // intent. Otherwise the listener hears BILLING_UNAVAILABLE before startSetup returns.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()) {
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            // Cleared so dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        mSetupDone = false;
        // A second dispose finds mServiceConn null and skips unbinding.
        if (mServiceConn != null && mContext != null)
            mContext.unbindService(mServiceConn);
        // From here checkNotDisposed throws, and answers already posted by background threads see
        // mDisposed and are dropped.
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        // With no listener left, handleActivityResult returns false for any later result.
        mPurchaseListener = null;
    }

    public boolean isSubscriptionsSupported() {
        checkNotDisposed();
        return mSubscriptionsSupported;
    }

    public boolean isSubscriptionUpdateSupported() {
        checkNotDisposed();
        return mSubscriptionUpdateSupported;
    }

    /**
     * Starts the store's buy intent for a result with requestCode; handleActivityResult completes
     * it. oldSkus, for a subscription, asks to replace those subscriptions.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        IabResult result;

        // The checks run in this order, so a subscription request on a device without
        // subscriptions gets -1009 even when oldSkus is also set. Any non-empty oldSkus needs
        // update support, whatever the item type.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else if (oldSkus != null && !oldSkus.isEmpty() && !mSubscriptionUpdateSupported) {
            result = new IabResult(IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE, "Subscription updates are not available.");
        } else {
            try {
                // Only sku, itemType and extraData go to the service, as given.
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
                // A reply bundle without RESPONSE_CODE counts as OK.
                int response = getResponseCodeFromBundle(buyIntentBundle);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Unable to buy item");
                } else {
                    // The pending flow's state is stored only once the service has returned a buy
                    // intent, so a failed launch leaves any earlier values in place.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    mPurchasingItemType = itemType;
                    // Starts the store's screen for a result. Its answer comes back through the
                    // activity's onActivityResult, which must hand it to handleActivityResult with
                    // this requestCode.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // The listener is not called here; handleActivityResult calls it later.
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            }
        }
        // Every failure before the buy screen starts answers the listener, if one was given, with
        // a null Purchase before this method returns.
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /** Returns false when requestCode is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive when no flow is pending, are
        // left for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any answer so each flow answers at most once; a repeated result with the
        // same code then returns false.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // No extras gives IABHELPER_BAD_RESPONSE, while extras without RESPONSE_CODE give OK.
        int responseCode = getResponseCodeFromIntent(data);
        // Cases, in order: RESULT_OK with code 0 parses and verifies; RESULT_OK with code 7
        // reports 7; RESULT_CANCELED reports -1005 whatever the code; any other activity result
        // reports -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before the signature check so the failure message can name the sku. The
                // item type is the one saved at launch.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // A purchase is handed to the listener only after its signature verifies against
            // mSignatureBase64.
            if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Owned purchases only, with no sku details.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Off the main thread, fills an Inventory with the owned purchases of both item types and,
     * when querySkuDetails is set, the details of the skus given; answers on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Each call starts its own thread because getPurchases and getSkuDetails block on the
        // service, so two calls may run at once.
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException ex) {
                    // On any IabException inv stays null, so the listener gets a failed result and
                    // no inventory.
                    result = ex.getResult();
                }
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Checked on the main thread, so a dispose between the query and this post
                        // drops the answer.
                        if (!mDisposed && listener != null) listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        try {
            Inventory inv = new Inventory();
            // In-app purchases come first, so in-app sku details are requested with only in-app
            // owned skus in inv. The subscription pass then sees those skus as well.
            queryPurchases(inv, ITEM_TYPE_INAPP);
            if (querySkuDetails) querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
            // Subscriptions are skipped entirely, with no error, when setup found them
            // unsupported.
            if (mSubscriptionsSupported) {
                queryPurchases(inv, ITEM_TYPE_SUBS);
                if (querySkuDetails) querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
            }
            return inv;
        } catch (RemoteException e) {
            // Remote and JSON failures become IabExceptions; an IabException thrown by the steps
            // above passes through unchanged.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /** Purchases whose signature fails are left out, and the query then fails with VERIFICATION_FAILED. */
    private void queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException, IabException {
        boolean verificationFailed = false;
        String continueToken = null;
        // Pages through owned items. Each reply may carry a continuation token, which is sent with
        // the next request until a reply has none.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            // A bad response on any page aborts the whole query.
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // A page without a data list adds nothing; each data entry pairs with the signature at
            // the same index.
            for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // Verification comes first, so unverified data is never parsed into a Purchase.
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    // A purchase with an empty token is still added, and consumeAsync later
                    // rejects it with IABHELPER_MISSING_TOKEN.
                    if (TextUtils.isEmpty(purchase.getToken()))
                        AMTActivity.log(TAG, "BUG: empty/null token for purchase: " + purchaseData);
                    // A second purchase with the same sku replaces the first in inv.
                    inv.addPurchase(purchase);
                } else {
                    AMTActivity.log(TAG, "Purchase signature verification FAILED. Not adding item.");
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        // Thrown after all pages are read, so one bad signature fails the query even when the
        // others verified.
        if (verificationFailed)
            throw new IabException(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
    }

    private void querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException, IabException {
        // Asks for the skus owned so far plus moreSkus, with duplicates dropped. An empty list
        // makes no service call.
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus)
                if (!skuList.contains(sku)) skuList.add(sku);
        }
        // Requests go out in batches of SKU_DETAILS_BATCH. For 45 skus, start takes 0, 20 and 40,
        // sending 20, 20 and 5 skus in three calls.
        for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH) {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<String>(skuList.subList(start, Math.min(skuList.size(), start + SKU_DETAILS_BATCH))));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
            int response = getResponseCodeFromBundle(skuDetails);
            // One failing batch aborts the whole inventory query.
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error refreshing inventory (querying prices of items).");
            ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            // A reply without a details list adds nothing. Each entry's JSON is parsed, and a
            // malformed one throws JSONException out of the query.
            for (int i = 0; responseList != null && i < responseList.size(); ++i)
                inv.addSkuDetails(new SkuDetails(itemType, responseList.get(i)));
        }
    }

    /** Consumes an owned in-app item off the main thread and answers on it. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Subscriptions are refused without a service call, then purchases without a
                // token. Only in-app items that have a token reach consumePurchase.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        // The service's own code is passed on, so a failure keeps its specific
                        // number, such as 8 for an item not owned.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                    }
                }
                final IabResult result_f = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Like the inventory answer, this is dropped if the helper was disposed
                        // before it runs on the main thread.
                        if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, result_f);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /** A readable description of a billing response code or of one of the helper's own codes. */
    public static String getResponseDesc(int code) {
        // Each entry reads code:text, and iabMsgs holds each at the index equal to its code, from
        // 0 to 8.
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        // Entry i answers code IABHELPER_ERROR_BASE minus i, and entry 0, for -1000, reads 0:OK.
        String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt/"
                + "-1011:Subscription updates not available").split("/");
        if (code <= IABHELPER_ERROR_BASE) {
            // For -1003 the index is -1000 minus -1003, which is 3 and picks the signature-failure
            // entry. For -1012 it is 12, past the end, so the code falls to the unknown text.
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelperMsgs.length) return iabhelperMsgs[index];
            return code + ":Unknown IAB Helper Error";
        }
        // Codes from -999 to -1 and codes from 9 up are unknown service codes; for example, 9
        // gives 9:Unknown.
        if (code < 0 || code >= iabMsgs.length) return code + ":Unknown";
        return iabMsgs[code];
    }

    /** The response code of a bundle; a missing one means OK, as the service omits it then. */
    static int getResponseCodeFromBundle(Bundle b) {
        Object o = b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // A Long is narrowed to int, which keeps its value as long as it fits in an int.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        // Any other type, such as a String, is reported as a bad response.
        return IABHELPER_BAD_RESPONSE;
    }

    static int getResponseCodeFromIntent(Intent i) {
        // Used for the buy result intent, whose extras hold RESPONSE_CODE.
        return i.getExtras() == null ? IABHELPER_BAD_RESPONSE : getResponseCodeFromBundle(i.getExtras());
    }

    /** SHA1withRSA over the signed data, against the app's Base64 X.509 public key. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty input fails verification without reaching the crypto calls.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature))
            return false;
        try {
            // The key is decoded and rebuilt on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // Checks the bytes of signedData, in the platform's default charset, against the
            // decoded signature.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            AMTActivity.log(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Every public instance method except dispose and handleActivityResult reaches this check
     * first.
     */
    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    /**
     * operation names the refused call in the exception message.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
}
