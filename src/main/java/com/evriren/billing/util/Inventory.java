/*
 * Two HashMaps keyed by sku gather what IabHelper's queries add: purchases and sku details. A
 * later entry with the same sku replaces the earlier one, whichever item type it has.
 */
package com.evriren.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the owned purchases and the details of the skus asked for, by sku.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }

    /**
     * Returns a fresh list of the purchase keys in no set order; changing it leaves the inventory
     * unchanged.
     */
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
