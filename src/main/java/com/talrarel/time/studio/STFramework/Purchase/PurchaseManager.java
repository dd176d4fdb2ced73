/*
 * Wraps the bound billing service in a callback API that needs one order of calls: StartSetup
 * first, and after onServiceConnected sets mIsSetup the purchase and inventory calls may run, with
 * Terminate last. A purchase leaves through getBuyIntent and an activity result request and comes
 * back only when the host activity forwards its result to OnActivityResult. Inventory queries and
 * consumption run on a new worker thread and return through FinishAsync, which posts to the main
 * looper. mIsAsyncOperation is raised while any of these is under way, and mIsTerminated stops
 * setup from finishing and stops queued async results from reaching listeners.
 */
package com.talrarel.time.studio.STFramework.Purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.purchase.InAppPurchase;
import com.talrarel.time.studio.STFramework.Debug;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play in-app billing, version 3. Every purchase the store returns is checked against the
 * application's public key; one that fails the check is refused and never enters an Inventory.
 * Listeners are called on the main thread.
 */
public class PurchaseManager {

	public interface OnSetupFinishedListener {
		void OnSetupFinished(Result iResult);
	}

	public interface OnPurchaseFinishedListener {
		void OnPurchaseFinished(Result iResult, Purchase iPurchase, InAppPurchase iInAppPurchase);
	}

	public interface OnQueryInventoryFinishedListener {
		void OnQueryInventoryFinished(Result iResult, Inventory iInventory);
	}

	public interface OnConsumeFinishedListener {
		void OnConsumeFinished(Result iResult, Purchase iPurchase);

		void OnConsumeMultiFinished(List<Result> iResults, List<Purchase> iPurchases);
	}

	/**
	 * Passed on every service call; setup fails unless the service supports this version for inapp
	 * items.
	 */
	private static final int API_VERSION = 3;
	// UnityGameActivity uses 10001 for its achievements screen.
	private static final int REQUEST_PURCHASE = 10002;

	/**
	 * Item type strings sent to the service and stored in each Purchase; Consume accepts only the
	 * inapp type.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Keys of the billing service's result bundles and intent extras.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * The application context, so the service is bound and unbound on the same context whichever
	 * Activity built this manager.
	 */
	private Context mContext;
	private String mPublicKey;
	/**
	 * Bound to the main looper; FinishAsync posts worker results through it.
	 */
	private Handler mMainThreadHandler;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; calls made through it
	 * before setup would throw NullPointerException.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConnection;

	private boolean mIsSetup;
	private boolean mIsSubscriptionSupported;
	/**
	 * True from the start of a purchase flow, inventory query or consume until its result is
	 * handed back; OnActivityResult, FinishAsync and the early failure branches clear it.
	 */
	private boolean mIsAsyncOperation;
	private boolean mIsTerminated;

	// The purchase flow under way: its item type and the ad's request, if an ad asked for it.
	private String mPurchasingItemType;
	/**
	 * Given back to the listener by OnActivityResult and cleared there, so a later flow cannot
	 * report with an earlier flow's ad request.
	 */
	private InAppPurchase mPurchasingInAppPurchase;

	private OnSetupFinishedListener mSetupFinishedListener;
	private OnPurchaseFinishedListener mPurchaseFinishedListener;
	private OnQueryInventoryFinishedListener mQueryInventoryFinishedListener;
	private OnConsumeFinishedListener mConsumeFinishedListener;

	/**
	 * Only stores state; nothing is bound until StartSetup.
	 */
	public PurchaseManager(Context iContext, String iBase64PublicKey) {
		mContext = iContext.getApplicationContext();
		mPublicKey = iBase64PublicKey;
		mMainThreadHandler = new Handler(Looper.getMainLooper());
	}

	public void SetSetupFinishedListener(OnSetupFinishedListener iListener) {
		mSetupFinishedListener = iListener;
	}

	public void SetPurchaseFinishedListener(OnPurchaseFinishedListener iListener) {
		mPurchaseFinishedListener = iListener;
	}

	public void SetQueryInventoryFinishedListener(OnQueryInventoryFinishedListener iListener) {
		mQueryInventoryFinishedListener = iListener;
	}

	public void SetConsumeFinishedListener(OnConsumeFinishedListener iListener) {
		mConsumeFinishedListener = iListener;
	}

	public boolean IsSetup() {
		return mIsSetup;
	}

	public boolean IsSubscriptionSupported() {
		return mIsSubscriptionSupported;
	}

	public boolean IsAsyncOperation() {
		return mIsAsyncOperation;
	}

	/**
	 * Binds the billing service and checks what it supports. OnSetupFinished gets response 3
	 * (billing unavailable) where no service can be bound.
	 */
	public void StartSetup() {
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName iName) {
				// Only the binder reference is dropped; mIsSetup keeps its value.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName iName, IBinder iService) {
				// Terminate may run before the connection arrives; returning here keeps the setup
				// listener silent and leaves mIsSetup false.
				if (mIsTerminated) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(iService);
				String aPackageName = mContext.getPackageName();
				try {
					// Inapp support is required: any non-OK code ends setup with that code passed
					// through to the listener.
					int aResponse = mService.isBillingSupported(API_VERSION, aPackageName, ITEM_TYPE_INAPP);
					if (aResponse != Result.IAB_RESPONSE_OK) {
						FinishSetup(new Result(aResponse, "Error checking for billing v3 support."));
						return;
					}
					// Subscription support is optional: a non-OK answer only leaves
					// mIsSubscriptionSupported false and setup still succeeds.
					mIsSubscriptionSupported = (mService.isBillingSupported(API_VERSION, aPackageName, ITEM_TYPE_SUBS) == Result.IAB_RESPONSE_OK);
				} catch (RemoteException e) {
					FinishSetup(new Result(Result.REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// Set only after both checks passed, so a failed or terminated setup never unlocks
				// the purchase and inventory paths.
				mIsSetup = true;
				FinishSetup(new Result(Result.IAB_RESPONSE_OK, "Setup successful."));
			}
		};

		// The explicit package limits the bind to the Play Store's service; Android 5 and later
		// reject binding through an implicit service intent.
		Intent aServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		aServiceIntent.setPackage("com.android.vending");
		// bindService returns false when no matching service exists; the listener is then called
		// at once on the caller's thread.
		if (!mContext.bindService(aServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
			// Cleared so Terminate does not try to unbind a connection that never bound.
			mServiceConnection = null;
			FinishSetup(new Result(Result.IAB_RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the billing service; no listener is called after this.
	 */
	public void Terminate() {
		// Set before unbinding, so a pending onServiceConnected or an already posted FinishAsync
		// runnable sees it.
		mIsTerminated = true;
		mIsSetup = false;
		if (mServiceConnection != null) {
			mContext.unbindService(mServiceConnection);
			mServiceConnection = null;
		}
	}

	public void LaunchPurchaseFlow(Activity iActivity, String iProductID) {
		// No developer payload and no ad request.
		LaunchPurchaseFlow(iActivity, iProductID, "");
	}

	public void LaunchPurchaseFlow(Activity iActivity, String iProductID, String iDeveloperPayload) {
		LaunchPurchaseFlow(iActivity, iProductID, iDeveloperPayload, null);
	}

	public void LaunchPurchaseFlow(Activity iActivity, String iProductID, String iDeveloperPayload, InAppPurchase iInAppPurchase) {
		StartPurchaseFlow(iActivity, iProductID, ITEM_TYPE_INAPP, iDeveloperPayload, iInAppPurchase);
	}

	public void LaunchPurchaseFlow_Subscription(Activity iActivity, String iProductID) {
		// Subscriptions always go out with an empty payload and no ad request.
		StartPurchaseFlow(iActivity, iProductID, ITEM_TYPE_SUBS, "", null);
	}

	private void StartPurchaseFlow(Activity iActivity, String iProductID, String iItemType, String iDeveloperPayload, InAppPurchase iInAppPurchase) {
		// Failures before the flow starts report at once on the caller's thread with a null
		// Purchase, but still hand back the ad request.
		if (!mIsSetup) {
			FinishPurchase(new Result(Result.IAB_RESPONSE_BILLING_UNAVAILABLE, "Billing is not set up."), null, iInAppPurchase);
			return;
		}
		if (iItemType.equals(ITEM_TYPE_SUBS) && !mIsSubscriptionSupported) {
			FinishPurchase(new Result(Result.SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null, iInAppPurchase);
			return;
		}

		// Raised before the remote call; every failure branch below lowers it again because
		// OnActivityResult will not be called for a flow that never started.
		mIsAsyncOperation = true;
		try {
			Bundle aBuyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), iProductID, iItemType, iDeveloperPayload);
			int aResponse = GetResponseCode(aBuyIntentBundle);
			if (aResponse != Result.IAB_RESPONSE_OK) {
				mIsAsyncOperation = false;
				FinishPurchase(new Result(aResponse, "Unable to buy item"), null, iInAppPurchase);
				return;
			}

			PendingIntent aPendingIntent = aBuyIntentBundle.getParcelable(BUY_INTENT);
			// Stored only once the buy intent came back OK, so OnActivityResult labels the
			// purchase with this flow's item type.
			mPurchasingItemType = iItemType;
			mPurchasingInAppPurchase = iInAppPurchase;
			// The result arrives in the activity's onActivityResult, which must pass it to
			// OnActivityResult with request code 10002 for the listener to hear of it.
			iActivity.startIntentSenderForResult(aPendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			mIsAsyncOperation = false;
			FinishPurchase(new Result(Result.SEND_INTENT_FAILED, "Failed to send intent."), null, iInAppPurchase);
		} catch (RemoteException e) {
			mIsAsyncOperation = false;
			FinishPurchase(new Result(Result.REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null, iInAppPurchase);
		}
	}

	/**
	 * Takes the result of the purchase flow; false for any other request.
	 */
	public boolean OnActivityResult(int iRequestCode, int iResultCode, Intent iData) {
		// Other request codes, such as the 10001 achievements screen, are left for the host
		// activity.
		if (iRequestCode != REQUEST_PURCHASE) {
			return false;
		}

		mIsAsyncOperation = false;
		// Taken and cleared before reporting, so the listener can start a new flow from inside its
		// callback.
		InAppPurchase aInAppPurchase = mPurchasingInAppPurchase;
		mPurchasingInAppPurchase = null;

		Purchase aPurchase = null;
		Result aResult;
		// A null intent counts as BAD_RESPONSE; an intent whose extras lack RESPONSE_CODE counts
		// as OK, because GetResponseCode treats a missing code as success.
		int aResponse = (iData == null) ? Result.BAD_RESPONSE : GetResponseCode(iData.getExtras());
		// Checks run in a fixed order: RESULT_CANCELED wins over everything, so a cancel with null
		// data reports USER_CANCELED rather than BAD_RESPONSE; then other result codes, then the
		// store's code, then missing data.
		if (iResultCode == Activity.RESULT_CANCELED) {
			aResult = new Result(Result.IAB_RESPONSE_USER_CANCELED, "User canceled.");
		} else if (iResultCode != Activity.RESULT_OK) {
			aResult = new Result(Result.UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (aResponse != Result.IAB_RESPONSE_OK) {
			aResult = new Result(aResponse, "Problem purchasing item.");
		} else if (iData.getStringExtra(INAPP_PURCHASE_DATA) == null || iData.getStringExtra(INAPP_DATA_SIGNATURE) == null) {
			aResult = new Result(Result.UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
		} else {
			try {
				aPurchase = new Purchase(mPurchasingItemType, iData.getStringExtra(INAPP_PURCHASE_DATA), iData.getStringExtra(INAPP_DATA_SIGNATURE));
				// When the check fails the parsed purchase is still handed to the listener along
				// with VERIFICATION_FAILED, so callers must check the result code before granting
				// the item.
				aResult = Verify(aPurchase) ? new Result(Result.IAB_RESPONSE_OK, "Success")
						: new Result(Result.VERIFICATION_FAILED, "Signature verification failed for product " + aPurchase.GetProductID());
			} catch (JSONException e) {
				// aPurchase stays null because the constructor threw.
				aResult = new Result(Result.BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}

		FinishPurchase(aResult, aPurchase, aInAppPurchase);
		return true;
	}

	/**
	 * Queries the owned purchases off the main thread; only verified ones enter the Inventory.
	 */
	public void QueryInventoryAsync() {
		// With setup incomplete the listener is called at once on the caller's thread with a null
		// inventory, and mIsAsyncOperation is never raised.
		if (!mIsSetup) {
			if (mQueryInventoryFinishedListener != null) {
				mQueryInventoryFinishedListener.OnQueryInventoryFinished(new Result(Result.IAB_RESPONSE_BILLING_UNAVAILABLE, "Billing is not set up."), null);
			}
			return;
		}

		mIsAsyncOperation = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Filled on the worker thread and read by the listener only after FinishAsync has
				// posted to the main thread.
				final Inventory aInventory = new Inventory();
				Result aResult;
				try {
					int aResponse = QueryPurchases(aInventory, ITEM_TYPE_INAPP);
					// Subscriptions are queried only after the inapp query succeeded and setup
					// found subscription support.
					if (aResponse == Result.IAB_RESPONSE_OK && mIsSubscriptionSupported) {
						aResponse = QueryPurchases(aInventory, ITEM_TYPE_SUBS);
					}
					// On an error code the listener still gets the inventory, holding whatever
					// verified purchases were added before the failure.
					aResult = new Result(aResponse, (aResponse == Result.IAB_RESPONSE_OK) ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				} catch (RemoteException e) {
					aResult = new Result(Result.REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}

				final Result aFinalResult = aResult;
				FinishAsync(new Runnable() {
					@Override
					public void run() {
						if (mQueryInventoryFinishedListener != null) {
							mQueryInventoryFinishedListener.OnQueryInventoryFinished(aFinalResult, aInventory);
						}
					}
				});
			}
		}).start();
	}

	public void ConsumeAsync(Purchase iPurchase) {
		ConsumeAsync(Collections.singletonList(iPurchase), false);
	}

	public void ConsumeAsync(List<Purchase> iPurchases) {
		ConsumeAsync(iPurchases, true);
	}

	/**
	 * Purchases are consumed one by one in list order on a single worker thread; a failed item
	 * adds its Result and the loop goes on, so results line up with the purchases by index.
	 */
	private void ConsumeAsync(final List<Purchase> iPurchases, final boolean iIsMulti) {
		mIsAsyncOperation = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Result> aResults = new ArrayList<Result>();
				for (Purchase aPurchase : iPurchases) {
					aResults.add(Consume(aPurchase));
				}

				FinishAsync(new Runnable() {
					@Override
					public void run() {
						if (mConsumeFinishedListener == null) {
							return;
						}
						if (iIsMulti) {
							mConsumeFinishedListener.OnConsumeMultiFinished(aResults, iPurchases);
						} else {
							// The one-purchase overload builds a single-element list, so index 0
							// is that purchase and its result.
							mConsumeFinishedListener.OnConsumeFinished(aResults.get(0), iPurchases.get(0));
						}
					}
				});
			}
		}).start();
	}

	private Result Consume(Purchase iPurchase) {
		// Checked before the token, so a subscription without a token reports INVALID_CONSUMPTION.
		if (!iPurchase.GetItemType().equals(ITEM_TYPE_INAPP)) {
			return new Result(Result.INVALID_CONSUMPTION, "Items of type '" + iPurchase.GetItemType() + "' can't be consumed.");
		}
		// Also catches the empty token that Purchase stores when the JSON had neither token key.
		if (TextUtils.isEmpty(iPurchase.GetToken())) {
			return new Result(Result.MISSING_TOKEN, "PurchaseInfo is missing token for product: " + iPurchase.GetProductID());
		}

		try {
			int aResponse = mService.consumePurchase(API_VERSION, mContext.getPackageName(), iPurchase.GetToken());
			return new Result(aResponse, ((aResponse == Result.IAB_RESPONSE_OK) ? "Successful consume of product " : "Error consuming product ") + iPurchase.GetProductID());
		} catch (RemoteException e) {
			return new Result(Result.REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + iPurchase);
		}
	}

	/**
	 * Adds the verified purchases of one item type, page by page, and gives the store's response.
	 */
	private int QueryPurchases(Inventory iInventory, String iItemType) throws RemoteException {
		// A null token asks for the first page.
		String aContinueToken = null;
		do {
			Bundle aOwnedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), iItemType, aContinueToken);
			int aResponse = GetResponseCode(aOwnedItems);
			if (aResponse != Result.IAB_RESPONSE_OK) {
				return aResponse;
			}

			// The two lists are paired by index: signature i belongs to purchase data i.
			ArrayList<String> aDataList = aOwnedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> aSignatureList = aOwnedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// A page without either list ends the query with BAD_RESPONSE; purchases from earlier
			// pages stay in the inventory.
			if (aDataList == null || aSignatureList == null) {
				return Result.BAD_RESPONSE;
			}
			for (int aIndex = 0; aIndex < aDataList.size(); ++aIndex) {
				try {
					Purchase aPurchase = new Purchase(iItemType, aDataList.get(aIndex), aSignatureList.get(aIndex));
					// An unverified purchase is logged and skipped while the rest of the page is
					// still read.
					if (Verify(aPurchase)) {
						iInventory.AddPurchase(aPurchase);
					} else {
						Debug.LogWarning(getClass(), "Purchase signature verification failed. Not adding item : " + aPurchase);
					}
				} catch (JSONException e) {
					// One unparseable entry ends the whole query, even if later entries are valid.
					return Result.BAD_RESPONSE;
				}
			}
			// Paging: if the first page returns a continuation token, the next getPurchases call
			// passes it, and the loop stops at the first page that returns no token or an empty
			// one.
			aContinueToken = aOwnedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(aContinueToken));

		return Result.IAB_RESPONSE_OK;
	}

	/**
	 * Checks the store's signature of the purchase data: SHA1withRSA under the Base64 X.509 public key.
	 */
	private boolean Verify(Purchase iPurchase) {
		try {
			// The key is decoded and built again on every call; any exception, from a malformed
			// key to a missing or malformed signature, is logged and counts as a failed check.
			PublicKey aKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature aSignature = Signature.getInstance("SHA1withRSA");
			aSignature.initVerify(aKey);
			// The signature covers the UTF-8 bytes of the raw JSON string.
			aSignature.update(iPurchase.GetJson().getBytes(StandardCharsets.UTF_8));
			return aSignature.verify(Base64.decode(iPurchase.GetSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			Debug.LogError(getClass(), "Purchase verification failed.", e);
			return false;
		}
	}

	/**
	 * Calls the listener on the current thread: the thread that called StartSetup for a failed
	 * bind, otherwise the thread running onServiceConnected.
	 */
	private void FinishSetup(Result iResult) {
		if (mSetupFinishedListener != null) {
			mSetupFinishedListener.OnSetupFinished(iResult);
		}
	}

	/**
	 * Calls the listener directly on the current thread, with no mIsTerminated check.
	 */
	private void FinishPurchase(Result iResult, Purchase iPurchase, InAppPurchase iInAppPurchase) {
		if (mPurchaseFinishedListener != null) {
			mPurchaseFinishedListener.OnPurchaseFinished(iResult, iPurchase, iInAppPurchase);
		}
	}

	/**
	 * Ends an asynchronous operation on the main thread, then calls its listener unless terminated.
	 */
	private void FinishAsync(final Runnable iCallback) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Cleared even after Terminate and before the callback runs, so a listener may
				// start its next operation from inside its callback.
				mIsAsyncOperation = false;
				if (!mIsTerminated) {
					iCallback.run();
				}
			}
		});
	}

	/**
	 * The store's response code; a bundle without one means OK.
	 */
	private static int GetResponseCode(Bundle iBundle) {
		// A null bundle, like a missing code, counts as OK.
		Object aCode = (iBundle == null) ? null : iBundle.get(RESPONSE_CODE);
		if (aCode == null) {
			return Result.IAB_RESPONSE_OK;
		}
		// An Integer 7 gives 7 and a Long 0 gives 0; a code of any non-numeric type gives
		// BAD_RESPONSE.
		return (aCode instanceof Number) ? ((Number) aCode).intValue() : Result.BAD_RESPONSE;
	}
}
