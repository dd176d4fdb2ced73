/*
 * Stand-in for Google Play's in-app billing service (version 3), which only a device with the
 * Play Store has. It answers unpaid: it owns nothing for anyone, and its buy screen grants
 * nothing. Only a test's own call to givePurchase makes it own a purchase, with the signature
 * that the test made.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Owned purchases by token: { item type, product id, purchase data, signature }. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	/** The test's own call: the service owns this purchase from now on. */
	public synchronized void givePurchase(String itemType, String purchaseData, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseData);
		mOwned.put(purchase.getString("purchaseToken"), new String[] { itemType, purchase.getString("productId"), purchaseData, signature });
	}

	private static boolean isSupported(int apiVersion, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
	}

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return isSupported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			if (!isSupported(apiVersion, type)) {
				bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
				return bundle;
			}
			Intent intent = new Intent(InAppBillingService.this, BuyScreen.class).putExtra("sku", sku).putExtra("type", type);
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			// developerPayload is ignored here, while Play returns it in the purchase data.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (InAppBillingService.this) {
				for (String[] purchase : mOwned.values()) {
					if (purchase[0].equals(type)) {
						items.add(purchase[1]);
						data.add(purchase[2]);
						signatures.add(purchase[3]);
					}
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", isSupported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			if (purchaseToken == null || purchaseToken.isEmpty()) {
				return RESULT_DEVELOPER_ERROR;
			}
			synchronized (InAppBillingService.this) {
				return (mOwned.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** The store's buy screen: no payment can be made here, so every purchase is cancelled. */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
			finish();
		}
	}
}
