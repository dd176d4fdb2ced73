/*
 * Parses a store purchase JSON once into typed fields and keeps the raw JSON string and signature
 * exactly as given, because the signature check in PurchaseManager runs over the original text.
 * Missing keys never fail: optString gives an empty string and optLong and optInt give 0, so only
 * malformed JSON makes the constructor throw JSONException.
 */
package com.talrarel.time.studio.STFramework.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store returns it: the purchase JSON, its item type ("inapp" or "subs") and the
 * store's signature of that JSON.
 */
public class Purchase {
	private String mItemType;
	private String mOrderID;
	private String mProductID;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;

	/**
	 * Held as passed in; the signature is checked over these exact characters, so a re-serialized
	 * copy of the parsed object could fail that check.
	 */
	private String mJson;
	private String mSignature;

	public Purchase(String iItemType, String iJsonPurchaseInfo, String iSignature) throws JSONException {
		JSONObject aJsonObject = new JSONObject(iJsonPurchaseInfo);

		this.mItemType = iItemType;
		this.mOrderID = aJsonObject.optString("orderId");
		this.mProductID = aJsonObject.optString("productId");
		this.mPurchaseTime = aJsonObject.optLong("purchaseTime");
		this.mPurchaseState = aJsonObject.optInt("purchaseState");
		this.mDeveloperPayload = aJsonObject.optString("developerPayload");
		// Prefers "token" and falls back to "purchaseToken"; with neither key present the token is
		// empty, which Consume reports as MISSING_TOKEN.
		this.mToken = aJsonObject.optString("token", aJsonObject.optString("purchaseToken"));

		this.mJson = iJsonPurchaseInfo;
		this.mSignature = iSignature;
	}

	public String GetItemType() {
		return this.mItemType;
	}

	public String GetOrderID() {
		return this.mOrderID;
	}

	public String GetProductID() {
		return this.mProductID;
	}

	public long GetPurchaseTime() {
		return this.mPurchaseTime;
	}

	public int GetPurchaseState() {
		return this.mPurchaseState;
	}

	public String GetDeveloperPayload() {
		return this.mDeveloperPayload;
	}

	public String GetToken() {
		return this.mToken;
	}

	public String GetJson() {
		return this.mJson;
	}

	public String GetSignature() {
		return this.mSignature;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + this.mItemType + "):" + this.mJson;
	}
}
