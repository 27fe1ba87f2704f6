/*
 * Defines what a billing backend must provide to PurchaseCenter: lifecycle hooks, a busy flag,
 * requests that each return a boolean, and two capability queries. init registers a
 * CompleteListener, and outcomes come back through its four methods, each carrying a long
 * finishCallbackAddress alongside the data.
 */
package com.evriren.billing;

import android.content.Intent;

import com.evriren.AMTActivity;

public abstract interface PurchaseCenter_impl_base {
    boolean isBusy();

    void destroy();

	void onStart(AMTActivity activity);
	void onStop();
    void onResume();
    void onPause();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void init(CompleteListener finishCallbackAddress);
    boolean requestProductInfo(String[] productIds, String[] itemNames, long finishCallbackAddress);
    boolean startPurchase(String productId, String itemName, long finishCallbackAddress);
    boolean consumePurchase(String productId, String receipt, long finishCallbackAddress);
    boolean restorePurchases(long finishCallbackAddress);
    boolean startSubscribe(String productId, String itemName, String oldSKU, long finishCallbackAddress);
    boolean collectForgotten(long finishCallbackAddress);
    boolean purchaseIsSubscriptionSupported();
    boolean purchaseIsSubscriptionUpdateSupported();

    /**
     * PurchaseCenter turns these into ints for AMTRoot: PURCHASED is 1, RESTORED is 2 and CANCELED
     * is 0.
     */
    static enum PurchaseState { PURCHASED, CANCELED, RESTORED };

    /**
     * Implemented by PurchaseCenter, which forwards each result call to AMTRoot on the game thread
     * and runs its pending initialization callback on onInitializationComplete.
     */
    static interface CompleteListener {
        public void onInitializationComplete();
        
    	public void onRequestProductInfoFinish(String[] products, String[] titles, String[] prices, boolean[] ownership, long finishCallbackAddress);
    	public void onPurchaseFinish(String[] productIds, PurchaseState[] purchaseStates,
                String[] supplementaryInfo, byte[][] signedData, long finishCallbackAddress);
    	public void onPurchaseConsumed(String productIds, boolean result, String feedback, long finishCallbackAddress);
    }
}
