/*
 * Adapts Google Play in-app billing, through IabHelper, to the PurchaseCenter_impl_base contract,
 * and reports each operation's outcome to a CompleteListener along with the caller's
 * finishCallbackAddress. Purchases, restores, product-info queries and forgotten-purchase
 * collection each run as one session. startSession validates the request and records the mode. The
 * asynchronous IabHelper callbacks, onIabPurchaseFinished and onQueryInventoryFinished, fill
 * parallel result lists. closeSession delivers those lists and resets every session field, so only
 * one session can be open at a time. Consuming a purchase does not use the session and reports
 * through its own callback.
 */
package com.evriren.billing;

import android.content.Intent;
import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.util.IabHelper;
import com.evriren.billing.util.IabResult;
import com.evriren.billing.util.Inventory;
import com.evriren.billing.util.Purchase;
import com.evriren.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own purchase-finished and inventory-finished listener, so every IabHelper result for
 * a session comes back to this instance and is routed by the current mMode.
 */
public class PurchaseCenter_impl_google implements PurchaseCenter_impl_base, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener 
{
	// Log tag for billing messages
	protected static final String TAG = "amt_Bil";

	// Instance data
	private CompleteListener mCompleteListener = null;
	/**
	 * The current session kind; anything other than None makes isBusy true and blocks new sessions
	 * until closeSession resets it.
	 */
	private Mode mMode = Mode.None;
	/**
	 * Opaque value from the caller that is handed back unchanged to the listener when the session
	 * closes; zero is rejected as invalid by startSession and consumePurchase.
	 */
	private long mFinishCallbackAddress = 0; 
	/**
	 * Product of the open purchase session, used when a billing result arrives with a null
	 * Purchase so the reported entry still names the product.
	 */
	private String mProductId;
	private boolean mProductIsSubscription = false;
	// Purchases, which will be collected at current session
	private ArrayList<Purchase> mForgottenPurchases = new ArrayList<Purchase>();

	// Purchase report items, which will be send to native on session finish
	private ArrayList<String> mPurchasingProductsData = new ArrayList<String>();
	/**
	 * Together with mPurchasingProductsData, these lists receive exactly one entry each per
	 * applyPurchase call, so index i across all four lists describes the same purchase.
	 */
	private ArrayList<String> mPurchasingItemsData = new ArrayList<String>();
	private ArrayList<byte[]> mPurchasingReceiptsData = new ArrayList<byte[]>();
	private ArrayList<PurchaseState> mPurchasingStatesData = new ArrayList<PurchaseState>();

	private String mInitialParam_intentName;
	private String mInitialParam_packageName;
	private boolean mInitialParam_subsSupported;

	/**
	 * Only stores the settings; the helper is not created until init is called.
	 */
	public PurchaseCenter_impl_google(String intentName, String packageName, boolean subsSupported) {
	    mInitialParam_intentName = intentName;
	    mInitialParam_packageName = packageName;
	    mInitialParam_subsSupported = subsSupported;
    }

	//Sets up the billing helper and reports completion to the listener.
	@Override
	public void init(CompleteListener listener){
		// Cleared first so that no session can start while setup is still in progress or after
		// setup has failed.
		mSupported = false;

	    mCompleteListener = listener;

	    try{
	    	AMTActivity activity = AMTActivity.get();
	    	// The intent and package names from the constructor are passed through to the helper
	    	// together with the activity's public key; any exception here leads to the catch
	    	// block.
	    	mHelper = new IabHelper(activity, activity.getAppPublicKey(), mInitialParam_intentName, mInitialParam_packageName);
	
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
	        {
	           @Override
	           public void onIabSetupFinished(IabResult result)
	           {
	        	   // mSupported is written from the setup callback, so sessions only become
	        	   // possible after this runs with a successful result.
	        	   mSupported = result.isSuccess();
	
	               if (!mSupported || mHelper == null) 
	               {
	            	   AMTActivity.log(TAG, "Problem setting up In-app Billing: " + result);
                       AMTRoot.showMessageBox("Warning", (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE ? "Your version of Google Play is too old, please update!" : "Purchasing not supported"), 0);
	               } else {
	            	   // Subscriptions count as supported only if the constructor enabled them and
	            	   // the installed Play service also reports support; the same rule applies to
	            	   // subscription updates.
	            	   mIsSubscriptionSupported = mInitialParam_subsSupported && mHelper.isSubscriptionsSupported();
	            	   mIsSubscriptionUpdateSupported = mInitialParam_subsSupported && mHelper.isSubscriptionUpdateSupported();
	               }
	
	               // The listener is notified on success and on failure alike, and also from the
	               // catch block, so the caller always learns that init has finished.
	               mCompleteListener.onInitializationComplete();
	           }
	        });
	    } catch (Exception ex) {
	    	mSupported = false;
	        mHelper = null;
	
	        AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: " + ex.getLocalizedMessage());

            AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);

            mCompleteListener.onInitializationComplete();
	    }
	
	    // Runs right after startSetup returns, which may be before the setup callback fires, and
	    // clears any mode left over from an earlier session.
	    mMode = Mode.None;
	}

	//Disposes the billing helper and resets the session state.
	@Override
	public void destroy()
	{
		// Exceptions from dispose are swallowed so that the state reset below always runs.
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (Exception ex) { }
		}
		mHelper = null;
	    mMode = Mode.None;
	    mProductId = null;
	    mFinishCallbackAddress = 0;
	
	    // Unlike closeSession, this also drops forgotten purchases that collectForgotten has not
	    // yet delivered.
	    mForgottenPurchases.clear();

	    mPurchasingProductsData.clear();
	    mPurchasingItemsData.clear();
	    mPurchasingReceiptsData.clear();
	    mPurchasingStatesData.clear();
	}

	//Called when activity pause
	@Override
	public void onPause(){
	
	}

	//Resume.
	@Override
	public void onResume(){

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (mHelper != null){
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean isBusy() {
		// True for the whole span from a successful startSession until closeSession, including
		// while asynchronous billing calls are pending.
		return mMode != Mode.None;
	}

	@Override
	public boolean requestProductInfo(String[] productIds, String[] productsSubsIds, long finishCallbackAddress)
	{
		// If startSession fails, it has already sent the listener an empty product-info result, so
		// returning false needs no further callback.
		if (!startSession(Mode.GetProductInfo, finishCallbackAddress, null, null)) {
			return false;
		}

		try {
			// The id arrays are copied into queues that requestProductInfoImpl drains in batches;
			// an exception here (for example a null array) closes the session with whatever has
			// been collected, and true is still returned.
			mProductsToRequest = new ArrayList<String>(Arrays.asList(productIds));
			mProductsSubsToRequest = new ArrayList<String>(Arrays.asList(productsSubsIds));

			if (!requestProductInfoImpl()) {
				return false;
			}
		} catch (Exception ex) {
			AMTActivity.log(TAG, "Fail to request product info, exception occured: " + ex.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	/**
	 * Moves up to 15 ids from the queues into the "requesting" lists and fires one inventory
	 * query. onQueryInventoryFinished calls this again until both queues are empty.
	 */
	private boolean requestProductInfoImpl()
	{
		if (mMode != Mode.GetProductInfo) {
			return false;
		}

		//Maximum number of products per inventory query.
		final int max_simultaneously = 15;

		try
		{
			mProductsRequesting.clear();
			mProductsSubsRequesting.clear();

			// Subscription ids fill the batch first and in-app ids take the room left. For
			// example, with 20 subscription ids and 5 in-app ids, batch one is 15 subscriptions;
			// batch two is the remaining 5 subscriptions plus all 5 in-app ids.
			while (mProductsSubsRequesting.size() < max_simultaneously && mProductsSubsToRequest.size() > 0)
			{
				mProductsSubsRequesting.add(mProductsSubsToRequest.get(0));
				mProductsSubsToRequest.remove(0);
			}

			while (mProductsRequesting.size() + mProductsSubsRequesting.size() < max_simultaneously && mProductsToRequest.size() > 0)
			{
				mProductsRequesting.add(mProductsToRequest.get(0));
				mProductsToRequest.remove(0);
			}

			mHelper.queryInventoryAsync(true, mProductsRequesting, mProductsSubsRequesting, this);

		} catch (Exception ex) {
			AMTActivity.log(TAG, "Fail to request impl product info, exception occured: " + ex.getLocalizedMessage());
			closeSession();
		}

		return true;
	}
	
	/**
	 * Shared by startPurchase and startSubscribe. The outcome arrives through
	 * onIabPurchaseFinished, which closes the session.
	 */
	boolean startPurchaseImpl(String productId, String purchaseId, String oldSku, long finishCallbackAddress, boolean isSubscription)
	{
		if (!startSession(Mode.Purchase, finishCallbackAddress, productId, purchaseId)) {
			return false;
		}

		try {
			mProductIsSubscription = isSubscription;

			if (mProductIsSubscription) {
				ArrayList<String> oldSkuArrList = null;
				// An empty or null oldSku means a plain new subscription; otherwise the single old
				// sku is passed as a one-element list for an upgrade or downgrade.
				if (oldSku != null && oldSku.length() > 0) {
					oldSkuArrList = new ArrayList<String>(Arrays.asList(new String[]{oldSku}));
				}
				mHelper.launchPurchaseFlow(AMTActivity.get(), productId, IabHelper.ITEM_TYPE_SUBS, oldSkuArrList, 0x1d80, this, purchaseId);
			} else {
				mHelper.launchPurchaseFlow(AMTActivity.get(), productId, IabHelper.ITEM_TYPE_INAPP, null, 0x1d80, this, purchaseId);
			}
		} catch (Exception ex) {
			AMTActivity.log(TAG, "Fail to start purchase for '" + productId + "', exception occured: " + ex.getLocalizedMessage());
		    closeSession();
		}

		return true;
	}

	@Override
	public boolean consumePurchase(final String productId, final String purchaseId, final long finishCallbackAddress) {
		// Does not open a session or check isBusy, so it can run alongside another operation. The
		// result goes to the listener's onPurchaseConsumed rather than through closeSession.
		boolean invalidCallback = mCompleteListener == null;
		boolean valid = true;
		if (!mSupported) {
			AMTActivity.log(TAG, "Couldn't consume product, purchasing not supported!");
			valid = false;
		}
		if (finishCallbackAddress == 0) {
			AMTActivity.log(TAG, "Couldn't consume product, invalid callback address!");
			valid = false;
		}

		AMTActivity activity = AMTActivity.get();
		if (activity == null) {
			AMTActivity.log(TAG, "Couldn't consume product, activity not exists!");
			valid = false;
		}

		if (!valid) {
			if (!invalidCallback) {
				mCompleteListener.onPurchaseConsumed(productId, false, purchaseId, finishCallbackAddress);
			} else {
				AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
			}
			return false;
		}

		try {
			AMTActivity.log(TAG, "Consuming start for product: '" + productId);

			// A full inventory query is made so that the Purchase object required by consumeAsync
			// can be found by product id; a failed query is only logged and the inventory check
			// below still decides the outcome.
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {

					if (result.isFailure()) {
						AMTActivity.log(TAG, "Fail to request inventory for consume product: " + result);
					}

					// The listener receives success only when the product is owned and
					// consumeAsync reports success; a missing product is reported as a failed
					// consume.
					if (inv != null && inv.hasPurchase(productId)) {
						Purchase purchase = inv.getPurchase(productId);
						try {
							mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

								@Override
								public void onConsumeFinished(Purchase purchase, IabResult resul) {
									if (resul.isFailure()) {
										AMTActivity.log(TAG, "Consuming error: " + resul + " for product: " + (purchase != null ? purchase.getSku() : "null"));
									}

									mCompleteListener.onPurchaseConsumed(productId, resul.isSuccess(), purchaseId, finishCallbackAddress);
								}
							});
						} catch (Exception ex) {
							AMTActivity.log(TAG, "Consuming exception: " + ex.getLocalizedMessage());
						}
					} else {
						mCompleteListener.onPurchaseConsumed(productId, false, purchaseId, finishCallbackAddress);
					}
				}
			});

			return true;
		} catch (Exception ex) {
			AMTActivity.log(TAG, "Fail to consume product '" + productId + "', exception occured: " + ex.getLocalizedMessage());

			mCompleteListener.onPurchaseConsumed(productId, false, purchaseId, finishCallbackAddress);
			return false;
		}
	}

	@Override
	public boolean startPurchase(String productId, String purchaseId, long finishCallbackAddress) {
		// An empty oldSku together with isSubscription false launches an in-app (non-subscription)
		// purchase flow.
		return startPurchaseImpl(productId, purchaseId, "", finishCallbackAddress, false);
	}

	@Override
	public boolean restorePurchases(long finishCallbackAddress) {
		if (!startSession(Mode.Restore, finishCallbackAddress, null, null)) {
			return false;
		}

		try {
			// Queries all owned items; onQueryInventoryFinished in Restore mode reports each one
			// as RESTORED.
			mHelper.queryInventoryAsync(this);
		} catch (Exception ex) {
			AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + ex.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	@Override
	public boolean startSubscribe(String productId, String purchaseId, String oldSku, long finishCallbackAddress) {
		return startPurchaseImpl(productId, purchaseId, oldSku, finishCallbackAddress, true);
	}

	@Override
	public boolean collectForgotten(long finishCallbackAddress)
	{
		if (!startSession(Mode.CollectForgotten, finishCallbackAddress, null, null)) {
			return false;
		}

		try
		{
			// Every purchase gathered by processProductInfos during earlier product-info queries
			// is replayed here; in CollectForgotten mode applyPurchase marks each one PURCHASED.
			for(int i = 0; i < mForgottenPurchases.size(); i++) {
				applyPurchase(true, mForgottenPurchases.get(i));
			}
			closeSession();

			// Cleared only after the report has been sent, so if an exception escapes before this
			// line the forgotten purchases remain for a later call.
			mForgottenPurchases.clear();

		} catch (Exception ex) {
			AMTActivity.log(TAG, "Fail to collect forgotten purchases, exception occured: " + ex.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	/**
	 * Appends one result entry to the four parallel report lists. The product comes from the
	 * Purchase, or from mProductId when the Purchase is null.
	 */
	private void applyPurchase(boolean fileFound, Purchase p){
		String productId = (p != null) ? p.getSku() : mProductId;
		String data = "";
		String receipt = "";
		PurchaseState state = PurchaseState.CANCELED;

		// With no product id the entry is reported as "null", CANCELED, with empty data and an
		// empty receipt. Otherwise a found purchase becomes RESTORED in Restore mode and PURCHASED
		// in any other mode, and a missing one becomes CANCELED.
		if (productId != null) {
			// Setup data
			state = fileFound
					? (mMode == Mode.Restore ? PurchaseState.RESTORED : PurchaseState.PURCHASED)
					: PurchaseState.CANCELED;
			if (p != null) {
				data = p.getDeveloperPayload();
				// The receipt is Base64 of the signature, a "|" separator, then Base64 of the
				// original JSON. With Base64.DEFAULT each part may contain line breaks, and the
				// whole string is stored as platform-default bytes.
				receipt = Base64.encodeToString(p.getSignature().getBytes(), Base64.DEFAULT)
				        + "|"
				        + Base64.encodeToString(p.getOriginalJson().getBytes(), Base64.DEFAULT);
			}
		}

		mPurchasingProductsData.add(productId != null ? productId : "null");
		mPurchasingStatesData.add(state);
		mPurchasingItemsData.add(data);
		mPurchasingReceiptsData.add(receipt.getBytes());
	}

	/**
	 * Every check runs rather than stopping at the first failure, so each reason is logged. A
	 * purchase needs a non-empty productId and a non-null purchaseId; the purchaseId is not stored
	 * here.
	 */
	boolean startSession(Mode mode, long finishCallbackAddress, String productId, String purchaseId)
	{
		AMTActivity.log(TAG, "Starting session for mode '" + mode + "'" + (productId != null ? " and product '" + productId + "'" : ""));

		boolean ret = true;

		if (!mSupported) {
			AMTActivity.log(TAG, "Couldn't start session, purchasing not supported!");
			ret = false;
		}

		if (isBusy()) {
			AMTActivity.log(TAG, "Couldn't start session, because purchase manager is busy! Mode: " + mMode);
			ret = false;
		}
		if (mode != Mode.Purchase && mode != Mode.Restore && mode != Mode.GetProductInfo && mode != Mode.CollectForgotten) {
			AMTActivity.log(TAG, "Couldn't start session, invalid mode!");
			ret = false;
		}
		if (finishCallbackAddress == 0) {
			AMTActivity.log(TAG, "Couldn't start session, invalid callback address!");
			ret = false;
		}
		if (mode == Mode.Purchase && (productId == null || productId.equals("") || purchaseId == null)) {
			AMTActivity.log(TAG, "Invalid params for purchasing!");
			ret = false;
		}

		AMTActivity activity = AMTActivity.get();
		if (activity == null) {
			AMTActivity.log(TAG, "Couldn't continue, activity not exists!");
			ret = false;
		}
		// On rejection the listener still receives a result of the shape the mode expects, using
		// this call's callback value rather than that of any open session. A purchase with known
		// ids is reported as one CANCELED entry with an empty receipt; all other rejections report
		// empty arrays.
		if (!ret) {
			if (mCompleteListener != null) {
				if (mode == Mode.Purchase) {
					if (productId != null && purchaseId != null) {
						mCompleteListener.onPurchaseFinish(new String[]{productId}, new PurchaseState[]{PurchaseState.CANCELED}, new String[]{purchaseId}, new byte[][]{new byte[0]}, finishCallbackAddress);
					} else {
						mCompleteListener.onPurchaseFinish(new String[0], new PurchaseState[0], new String[0], new byte[0][0], finishCallbackAddress);
					}
				}
				else if (mode == Mode.CollectForgotten || mode == Mode.Restore) {
					mCompleteListener.onPurchaseFinish(new String[0], new PurchaseState[0], new String[0], new byte[0][0], finishCallbackAddress);
				}
				else if (mode == Mode.GetProductInfo) {
					mCompleteListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], new boolean[0], finishCallbackAddress);
				} else {
					AMTActivity.log(TAG, "Fail to call callback. Unknown mode: " + mode);
				}
			} else {
				AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
			}
		}
		else {
			// Only a fully valid request claims the instance; from here on isBusy is true until
			// closeSession.
			mMode = mode;
			mFinishCallbackAddress = finishCallbackAddress;
			mProductId = productId;
		}

		return ret;
	}

	/**
	 * Reports the collected results for the current mode, then resets every session list and
	 * field. Each session path must end here, or isBusy stays true and later requests are
	 * rejected.
	 */
	private void closeSession()
	{
		try {
			if (mCompleteListener != null) {
				if (mMode == Mode.Purchase || mMode == Mode.Restore || mMode == Mode.CollectForgotten) {
					mCompleteListener.onPurchaseFinish(mPurchasingProductsData.toArray(new String[mPurchasingProductsData.size()]),
							mPurchasingStatesData.toArray(new PurchaseState[mPurchasingStatesData.size()]),
							mPurchasingItemsData.toArray(new String[mPurchasingItemsData.size()]),
							mPurchasingReceiptsData.toArray(new byte[mPurchasingReceiptsData.size()][]),
							mFinishCallbackAddress);
				}
				else if (mMode == Mode.GetProductInfo) {
					// Converts the Boolean list to the primitive array the listener expects; its
					// index matches the sku, title and price arrays.
					boolean[] subs = new boolean[mProductsRequestedOwnedSubscriptions.size()];
					for(int i = 0; i < mProductsRequestedOwnedSubscriptions.size(); i++) {
						subs[i] = mProductsRequestedOwnedSubscriptions.get(i).booleanValue();
					}
					mCompleteListener.onRequestProductInfoFinish(
							mProductsRequestedSkus.toArray(new String[mProductsRequestedSkus.size()]),
							mProductsRequestedTitles.toArray(new String[mProductsRequestedTitles.size()]),
							mProductsRequestedPrices.toArray(new String[mProductsRequestedPrices.size()]),
							subs,
							mFinishCallbackAddress);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener!");
		}

		// This reset runs even if the listener threw, because that exception is caught above.
		mProductsToRequest.clear();
		mProductsSubsToRequest.clear();
		mProductsRequesting.clear();
		mProductsSubsRequesting.clear();
		mProductsRequestedSkus.clear();
		mProductsRequestedTitles.clear();
		mProductsRequestedPrices.clear();
		mProductsRequestedOwnedSubscriptions.clear();
		mPurchasingProductsData.clear();
		mPurchasingStatesData.clear();
		mPurchasingItemsData.clear();
		mPurchasingReceiptsData.clear();
		mFinishCallbackAddress = 0;
		mProductId = null;
		mProductIsSubscription = false;
		mMode = Mode.None;
	}

	//Callback when you make payment is complete.
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info)
	{
	    try{
	    	// A null Purchase falls back to mProductId, so cancellations and errors are still
	    	// reported against the product being bought.
	    	String productId = (info != null) ? info.getSku() : mProductId;
	        boolean needCloseSession = true;

	        if (productId != null)
	        {
	        	AMTActivity.log(TAG, "Purchase finished for product: " + productId + ", purchase state: " + (info != null ? IabHelper.getResponseDesc(info.getPurchaseState()) : "null"));

	            if (info == null || !result.isSuccess()) { AMTActivity.log(TAG, "Error purchasing: " + result); }

	            switch (result.getResponse())
	            {
                case IabHelper.BILLING_RESPONSE_RESULT_OK:
	                applyPurchase(true, info);
                    break;

	            // With no Purchase object for an already-owned item, the session is kept open and
	            // re-queried for just this product; onQueryInventoryFinished in Purchase mode then
	            // reports it and closes the session.
	            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
	                if (info == null) {
	                	AMTActivity.log(TAG, "Item already owned, but purchase is null, requesting inventory...");

	                	needCloseSession = false;

	                	mHelper.queryInventoryAsync(false, new ArrayList<String>(Arrays.asList(new String[]{productId})), null, this);
	                }
	                else {
	                    applyPurchase(true, info);
	                }
	                break;

	            // Every other response, including user cancellation, is reported as CANCELED.
	            default:
                    applyPurchase(false, info);
	            }
	        }

	        // An exception anywhere above also closes the session, through the catch block, so the
	        // caller gets a result either way.
	        if (needCloseSession) {
	            closeSession();
	        }

	    } catch (Exception e) {
	    	AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onIabPurchaseFinished!");
	        closeSession();
	    }
    }

	//Handles inventory query results for the current session.
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) 
    {
    	// Returns without closing the session, so the mode stays set.
    	if (mCompleteListener == null)
    	{
    		AMTActivity.log(TAG, "Fail to prcess onQueryInventoryFinished! mCompleteListener == null!");
    		return;
    	}

    	if (mMode == Mode.GetProductInfo)
        {
            try
            {
            	if (result.isFailure()) {
	            	AMTActivity.log(TAG, "Get product info request was failed: " + result);
	            }

				if (inv != null) {
					// The "requesting" lists still hold the batch just queried; they are emptied
					// after processing so the next requestProductInfoImpl call starts a fresh
					// batch.
					if (mProductsRequesting.size() > 0) {
						processProductInfos(mProductsRequesting, inv);
					}
					mProductsRequesting.clear();
					if (mProductsSubsRequesting.size() > 0) {
						processProductInfos(mProductsSubsRequesting, inv);
					}
					mProductsSubsRequesting.clear();

					// Remaining queued ids trigger the next batch and the session stays open; only
					// the last batch, or a null inventory, closes it with all collected product
					// info.
					if (mProductsToRequest.size() > 0 || mProductsSubsToRequest.size() > 0) {
						requestProductInfoImpl();
					} else {
						closeSession();
					}
				} else {
					closeSession();
				}
            }
            catch (Exception e)
            {
            	AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
            	mCompleteListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], new boolean[0], mFinishCallbackAddress);
            	closeSession();
            }
        }
    	else if (mMode == Mode.Restore)
        {
            try
            {
            	if (result.isFailure()) {
	            	AMTActivity.log(TAG, "Restore request was failed: " + result);
	            }

				if (inv != null) {
					// Every owned sku that has a Purchase becomes one RESTORED entry; a null
					// inventory closes the session with an empty report.
					List<String> ids = inv.getAllOwnedSkus();
					for (int i = 0; i < ids.size(); i++) {
						String productId = ids.get(i);
						if (inv.hasPurchase(productId)) {
							applyPurchase(true, inv.getPurchase(productId));
						}
					}
				}

	            closeSession();
            }
            catch (Exception e)
            {
            	AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
            	closeSession();
            }
        }
    	else if (mMode == Mode.Purchase)
        {
            try
            {
            	// On a failed query nothing is appended, so the purchase session closes with empty
            	// arrays.
            	if (result.isFailure()) {
	            	AMTActivity.log(TAG, "Query purchase request was failed: " + result);
	            }
				else if (inv != null && mProductId != null) {
					if (inv.hasPurchase(mProductId)) {
						applyPurchase(true, inv.getPurchase(mProductId));
					} else {
						AMTActivity.log(TAG, "Query purchase request was failed, purchase not found for product: " + mProductId);
						// A null Purchase makes applyPurchase use mProductId and record it as
						// CANCELED.
						applyPurchase(false, null);
					}
				}

	            closeSession();
            }
            catch (Exception e)
            {
            	AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for purchase!");
            	closeSession();
            }
        }
    }

    /**
     * Appends one sku, title, price and subscription flag per id, keeping the four
     * requested-product lists aligned. It also adds owned purchases to mForgottenPurchases for
     * collectForgotten.
     */
    void processProductInfos(List<String> ids, Inventory inv)
    {
    	for (int i = 0; i < ids.size(); i++)
    	{
    		String productId = ids.get(i);

            boolean isSubscriptionsAutoResolving = false;

            // Check for lost purchase (consumable and non-consumable)
            if (inv.hasPurchase(productId)) {
            	Purchase purchase = inv.getPurchase(productId);
                // An owned in-app item is queued once as forgotten; the indexOf check stops the
                // same purchase from being added twice across batches or repeated queries.
                if (purchase != null && purchase.getItemType() == IabHelper.ITEM_TYPE_INAPP && mForgottenPurchases.indexOf(purchase) < 0) {
                	AMTActivity.log(TAG, "Forgotten purchase found for product: " + productId + ", state: " + IabHelper.getResponseDesc(purchase.getPurchaseState()));
                    mForgottenPurchases.add(purchase);
                } else if (purchase != null && purchase.getItemType() == IabHelper.ITEM_TYPE_SUBS && purchase.isAutoRenewing()) {
                	isSubscriptionsAutoResolving = true;
                    if (mForgottenPurchases.indexOf(purchase) < 0) {
                        AMTActivity.log(TAG, "Purchased subscription found for product: " + productId + ", state: " + IabHelper.getResponseDesc(purchase.getPurchaseState()));
                        mForgottenPurchases.add(purchase);
                    }
                }
            }
            {
            	// Only logs the purchase state and changes no result.
            	Purchase purchase = inv.getPurchase(productId);
	            if (purchase != null) {
                	AMTActivity.log(TAG, "Product with name " + productId + "has state: " + IabHelper.getResponseDesc(purchase.getPurchaseState()));
	            }
            }

            // Products without SKU details are still reported, with empty title and price.
            String title = "", price = "";
	    	if (inv.hasDetails(productId)) {
	    		SkuDetails sd = inv.getSkuDetails(productId);
	    		title = sd.getTitle();
	    		price = sd.getPrice();
	    	}

	    	mProductsRequestedSkus.add(productId);
	    	mProductsRequestedTitles.add(title);
	    	mProductsRequestedPrices.add(price);
	    	mProductsRequestedOwnedSubscriptions.add(Boolean.valueOf(isSubscriptionsAutoResolving));
    	}
    }

	@Override
	public void onStop(){

	}

	@Override
	public void onStart(AMTActivity act){

	}

	@Override
	public boolean purchaseIsSubscriptionSupported()
	{
		return mIsSubscriptionSupported;
	}

	@Override
	public boolean purchaseIsSubscriptionUpdateSupported()
	{
		return mIsSubscriptionUpdateSupported;
	}

	/**
	 * None means idle; each other value names the session kind that startSession accepted and that
	 * closeSession reports for.
	 */
	enum Mode {
		None,
		Purchase,
		Restore,
		GetProductInfo,
		CollectForgotten
	}

	//Private instance data.
	private boolean mSupported = false;
    /**
     * Both subscription flags are set only by a successful setup callback in init.
     */
    private boolean mIsSubscriptionSupported = false;
    private boolean mIsSubscriptionUpdateSupported = false;
    private IabHelper mHelper = null;
	/**
	 * One batch in flight; it must not exceed 15 ids combined with mProductsSubsRequesting.
	 */
	private List<String> mProductsRequesting = new ArrayList<String>();
	private List<String> mProductsSubsRequesting = new ArrayList<String>();
	private List<String> mProductsToRequest = new ArrayList<String>();
	private List<String> mProductsSubsToRequest = new ArrayList<String>();
	/**
	 * These four lists are filled by processProductInfos and read by closeSession; the same index
	 * refers to the same product in each.
	 */
	private ArrayList<String> mProductsRequestedSkus = new ArrayList<String>();
	private ArrayList<String> mProductsRequestedTitles = new ArrayList<String>();
	private ArrayList<String> mProductsRequestedPrices = new ArrayList<String>();
	private ArrayList<Boolean> mProductsRequestedOwnedSubscriptions = new ArrayList<Boolean>();
}
