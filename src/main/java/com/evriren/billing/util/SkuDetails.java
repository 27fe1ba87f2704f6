/*
 * Parses one entry of the service's details list. optString gives an empty string for a missing
 * field, while text that is not a JSON object throws JSONException to the caller.
 */
package com.evriren.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store lists them, parsed from its JSON.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mPrice;
    String mTitle;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
}
