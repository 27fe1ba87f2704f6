/*
 * Wraps an optional billing backend obtained from the activity, forwarding lifecycle calls and
 * purchase requests to it. When there is no backend, every request and capability query returns
 * false. The backend reports back through the CompleteListener methods implemented here, which
 * move each result onto the game thread and pass it to AMTRoot along with the unchanged
 * finishCallbackAddress. The initialization callback runs at most once: immediately if there is no
 * backend, otherwise on the first onInitializationComplete.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class PurchaseCenter implements PurchaseCenter_impl_base.CompleteListener {
	public static final int DIALOG_CANNOT_CONNECT_ID = 1;
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
    protected static final String TAG = "amt_Bil";
    
    protected static final String RESTORE_KEY = "purchasesRestored";
    
    private PurchaseCenter_impl_base mPurchaseObserver = null;
    
    /**
     * Held only while initialization is pending; it is cleared after it runs so a repeated
     * onInitializationComplete cannot run it twice.
     */
    private Runnable mInitializationFinishCallback = null;

    public PurchaseCenter(Runnable initializationFinishCallback) {
        AMTActivity me = AMTActivity.get();
        if (me != null) {
	        this.mPurchaseObserver = me.getPurchaseObserverImpl();
        }
	        
		// me is non-null here, because mPurchaseObserver can only be set inside the me != null
		// branch above.
		if (this.mPurchaseObserver != null) {
		    // Stored before init(this) so that a completion reported during init already finds the
		    // callback.
		    this.mInitializationFinishCallback = initializationFinishCallback;
			this.mPurchaseObserver.init(this);
			// The activity may already have started or resumed before this object existed, so
			// those lifecycle calls are replayed to the new backend.
			if (me.isStarted())
				this.mPurchaseObserver.onStart(me);
			if (me.isActivated())
				this.mPurchaseObserver.onResume();
		} else if (initializationFinishCallback != null)
		    initializationFinishCallback.run();
    }

    public void destroy() {
    	if (this.mPurchaseObserver != null)
    		this.mPurchaseObserver.destroy();
    }

    public void onStart(AMTActivity activity) {
    	if (this.mPurchaseObserver != null)
    		this.mPurchaseObserver.onStart(activity);
    }
    
    public void onStop() { 
    	if (this.mPurchaseObserver != null)
    		this.mPurchaseObserver.onStop();
    }    

    public void onResume() {
    	if (this.mPurchaseObserver != null)
			this.mPurchaseObserver.onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (this.mPurchaseObserver != null)
    		this.mPurchaseObserver.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a non-cancelable warning alert from resource ids. The OK button has no listener, so
     * pressing it only dismisses the dialog. It needs AMTActivity.get() to return a live activity
     * to use as the dialog context.
     */
    public static Dialog createDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AMTActivity.get());
        builder.setTitle(titleId);
        builder.setIcon(android.R.drawable.stat_sys_warning);
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * Each request method returns false when no backend is present. Otherwise it returns the
     * backend's answer, and finishCallbackAddress is passed to the backend unchanged.
     */
    public boolean requestProductInfo(String[] productIds, String[] itemNames, long finishCallbackAddress) {
		if (this.mPurchaseObserver == null) {
			return false;
		}
		
		return this.mPurchaseObserver.requestProductInfo(productIds, itemNames, finishCallbackAddress);
    }
    
    public boolean startPurchase(String productId, String itemName, long finishCallbackAddress) {
		if (this.mPurchaseObserver == null) {
			return false;
		}
		
		return this.mPurchaseObserver.startPurchase(productId, itemName, finishCallbackAddress);
    }
    
    public boolean consumePurchase(String productId, String receipt, long finishCallbackAddress) {
		if (this.mPurchaseObserver == null) {
			return false;
		}
		
		return this.mPurchaseObserver.consumePurchase(productId, receipt, finishCallbackAddress);
    }
    
    public boolean restorePurchases(long finishCallbackAddress) {
		if (this.mPurchaseObserver == null) {
			return false;
		}
		
		return this.mPurchaseObserver.restorePurchases(finishCallbackAddress);
    }
    
    public boolean startSubscribe(String productId, String itemName, String oldSKU, long finishCallbackAddress) {
		if (this.mPurchaseObserver == null) {
			return false;
		}
		
		return this.mPurchaseObserver.startSubscribe(productId, itemName, oldSKU, finishCallbackAddress);
    }
    
    public boolean collectForgotten(long finishCallbackAddress) {
		if (this.mPurchaseObserver == null) {
			return false;
		}
		
		return this.mPurchaseObserver.collectForgotten(finishCallbackAddress);
    }

    @Override
    public void onInitializationComplete() {
    	if (this.mInitializationFinishCallback != null) {
    	    this.mInitializationFinishCallback.run();
    	    this.mInitializationFinishCallback = null;
    	}
    }

    @Override
    public void onRequestProductInfoFinish(String[] productIds, String[] productTitles, String[] productPrices, boolean[] subscription, long finishCallbackAddress) {
        // Results arrive on whatever thread the backend uses and are handed to AMTRoot through
        // runInGameThread; if no activity exists, they are dropped.
        AMTActivity me = AMTActivity.get();
        if (me == null)
        	return;
        
        // Final locals let the anonymous Runnable capture the parameters; they refer to the same
        // arrays, not copies.
        final String [] products = productIds;
        final String [] titles = productTitles;
        final String [] prices = productPrices;
        final boolean [] subscriptions = subscription;
        final long finishCallbackAddress2 = finishCallbackAddress;
	        
        me.runInGameThread(new Runnable() {
            public void run() {
        		AMTRoot.onPurchaseRequestProductInfoFinish(products, titles, prices, subscriptions, finishCallbackAddress2);
            }
        });
    }

    @Override
    public void onPurchaseFinish(String[] productIds, PurchaseCenter_impl_base.PurchaseState[] purchaseStates, String[] supplementaryInfo, byte[][] signedData, long finishCallbackAddress) {
    	// Maps each state to an int for AMTRoot: PURCHASED is 1, RESTORED is 2 and anything else
    	// is 0. For example, [PURCHASED, CANCELED, RESTORED] becomes [1, 0, 2]. The length and
    	// order of the input are kept.
    	int [] states = new int[purchaseStates.length];
    	for (int i = 0; i < purchaseStates.length; i++)
    		states[i] = purchaseStates[i] == PurchaseCenter_impl_base.PurchaseState.PURCHASED ? 1 : (purchaseStates[i] == PurchaseCenter_impl_base.PurchaseState.RESTORED ? 2 : 0);
    	
        // The conversion above runs even when the activity is gone, in which case the result is
        // discarded.
        AMTActivity me = AMTActivity.get();
        if (me == null)
        	return;
		
        final String [] products = productIds;
        final int [] states2 = states;
        final String [] info = supplementaryInfo;
        final byte [][] data = signedData;
        final long finishCallbackAddress2 = finishCallbackAddress;
	        
        me.runInGameThread(new Runnable() {
            public void run() {
                AMTRoot.onPurchaseFinish(products, states2, info, data, finishCallbackAddress2);
            }
        });
    }
    
    @Override
    public void onPurchaseConsumed(String productId, boolean success, String receipt, long finishCallbackAddress) {
        AMTActivity me = AMTActivity.get();
        if (me == null)
        	return;
		
        final boolean success2 = success;
        final String product = productId;
        final String info = receipt;
        final long finishCallbackAddress2 = finishCallbackAddress;
	        
        me.runInGameThread(new Runnable() {
            public void run() {
                AMTRoot.onPurchaseConsumed(product, success2, info, finishCallbackAddress2);
            }
        });
    }
    
    /**
     * Both capability queries report false without a backend, the same as the request methods.
     */
    public boolean purchaseIsSubscriptionSupported() {
    	if (this.mPurchaseObserver == null) {
    		return false;
    	}
    	 
    	return this.mPurchaseObserver.purchaseIsSubscriptionSupported();
    }
    
    public boolean purchaseIsSubscriptionUpdateSupported() {
		if (this.mPurchaseObserver == null) {
			return false;
		}
		
		return this.mPurchaseObserver.purchaseIsSubscriptionUpdateSupported();
    }    
}
