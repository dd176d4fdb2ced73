/*
 * Holds the store product details and the owned purchases, each in a map keyed by product ID. Only
 * this package can create an inventory and fill it through AddProduct and AddPurchase. Outside
 * callers then query or look up entries by ID and may drop purchases.
 */
package com.talrarel.time.studio.STFramework.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private Map<String, Product> mProductMap = new HashMap<String, Product>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Package-private, so inventories are created only by code in this package.
	 */
	Inventory() {
	}

	public boolean HasProduct(final String iProductID) {
		return this.mProductMap.containsKey(iProductID);
	}

	public boolean HasPurchase(final String iProductID) {
		return this.mPurchaseMap.containsKey(iProductID);
	}

	/**
	 * Returns null for an ID that was never added.
	 */
	public Product GetProduct(final String iProductID) {
		return this.mProductMap.get(iProductID);
	}

	public Purchase GetPurchase(final String iProductID) {
		return this.mPurchaseMap.get(iProductID);
	}

	public void RemovePurchase(final String iProductID) {
		// The containsKey check changes nothing, because removing an absent key from a HashMap is
		// already a no-op.
		if (this.mPurchaseMap.containsKey(iProductID))
			this.mPurchaseMap.remove(iProductID);
	}

	/**
	 * Returns a new list holding the IDs, so changing it leaves the inventory unchanged. The order
	 * follows the HashMap and is not fixed.
	 */
	List<String> GetAllOwnedProduct() {
		return new ArrayList<String>(this.mPurchaseMap.keySet());
	}

	List<String> GetAllOwnedProduct(final String iItemType) {
		List<String> aResult = new ArrayList<String>();

		// Keeps only purchases whose item type equals the given string exactly, for example
		// "inapp".
		for (Purchase aPurchase : this.mPurchaseMap.values()) {
			if (aPurchase.GetItemType().equals(iItemType))
				aResult.add(aPurchase.GetProductID());
		}

		return aResult;
	}

	List<Purchase> GetAllPurchase() {
		return new ArrayList<Purchase>(this.mPurchaseMap.values());
	}

	void AddProduct(final Product iProduct) {
		// A second product with the same ID replaces the first, so each ID maps to at most one
		// product.
		this.mProductMap.put(iProduct.GetProductID(), iProduct);
	}

	void AddPurchase(final Purchase iPurchase) {
		// Keyed by product ID as well, so a later purchase of the same product overwrites the
		// earlier one.
		this.mPurchaseMap.put(iPurchase.GetProductID(), iPurchase);
	}
}
