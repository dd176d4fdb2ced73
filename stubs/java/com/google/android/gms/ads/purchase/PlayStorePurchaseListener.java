/*
 * Stand-in for Google Mobile Ads' in-app purchase API (com.google.android.gms.ads.purchase), which
 * no registry here serves; an ad service is not rebuilt. Only the members that the plug-in calls.
 */
package com.google.android.gms.ads.purchase;

public interface PlayStorePurchaseListener {

	boolean isValidPurchase(String productId);

	void onInAppPurchaseFinished(InAppPurchaseResult result);
}
