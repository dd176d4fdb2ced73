/*
 * Parses one product's details from a JSON string and keeps the chosen fields as plain strings. It
 * also keeps the raw JSON for GetJson and toString. The item type comes from the caller and is not
 * read from the JSON.
 */
package com.talrarel.time.studio.STFramework.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
	private String mProductID;
	private String mItemType;

	private String mType;
	private String mPrice;

	private String mTitle;
	private String mDescription;
	
	private String mJson;

	/**
	 * Uses "inapp" as the item type when the caller gives none.
	 */
	public Product(String iJsonDetails) throws JSONException {
		this("inapp", iJsonDetails);
	}

	public Product(String iItemType, String iJsonDetails) throws JSONException {
		// Malformed JSON makes this throw JSONException, so no Product is built.
		JSONObject aJsonObject = new JSONObject(iJsonDetails);

		// optString gives an empty string for a missing key, so absent fields turn into "" and
		// never null.
		this.mProductID = aJsonObject.optString("productId");
		this.mItemType = iItemType;
		this.mType = aJsonObject.optString("type");
		this.mPrice = aJsonObject.optString("price");
		this.mTitle = aJsonObject.optString("title");
		this.mDescription = aJsonObject.optString("description");
		
		mJson = iJsonDetails;
	}

	public String GetProductID() {
		return this.mProductID;
	}

	public String GetItemType() {
		return this.mItemType;
	}

	public String GetType() {
		return this.mType;
	}

	public String GetPrice() {
		return this.mPrice;
	}

	public String GetTitle() {
		return this.mTitle;
	}

	public String GetDescription() {
		return this.mDescription;
	}
	
	public String GetJson() {
		return this.mJson;
	}

	@Override
	public String toString() {
		// Prints the raw JSON given at construction, not the parsed fields.
		return "Product:" + this.mJson;
	}

}
