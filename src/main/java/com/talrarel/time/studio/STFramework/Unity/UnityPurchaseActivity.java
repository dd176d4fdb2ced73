/*
 * Connects Android in-app billing to a fixed Unity-side object, and forwards every billing outcome
 * to it as a named message. SetUpActivity creates a main-thread Handler and a PurchaseManager,
 * registers four listeners on it and starts setup. The public request methods refuse while an
 * async operation is running and otherwise hand the billing call to the manager, mostly through
 * the handler. The purchase result comes back through onActivityResult into the manager and then
 * into the listeners. mProductMap, filled by RegisterProduct_InApp, decides whether a finished
 * purchase is consumed first or reported at once.
 */
package com.talrarel.time.studio.STFramework.Unity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.purchase.InAppPurchase;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;
import com.talrarel.time.studio.STFramework.Debug;
import com.talrarel.time.studio.STFramework.Purchase.Inventory;
import com.talrarel.time.studio.STFramework.Purchase.Purchase;
import com.talrarel.time.studio.STFramework.Purchase.PurchaseManager;
import com.talrarel.time.studio.STFramework.Purchase.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityPurchaseActivity extends UnityActivity implements PlayStorePurchaseListener, InAppPurchaseListener {

	private static final String SEND_MESSAGE_OBJECT_NAME = "ST_PurchaseManager";
	/**
	 * Values stored in mProductMap; consumable products go through ConsumeAsync before Unity is
	 * told about them, non-consumables are reported directly.
	 */
	private static final int PRODUCT_CONSUMABLE = 0;
	private static final int PRODUCT_NON_CONSUMABLE = 1;
	private static final String PURCHASE_STATE_PURCHASED = "PURCHASED";
	private static final String PURCHASE_STATE_CANCELED = "CANCELED";
	private static final String PURCHASE_STATE_REFUNDED = "REFUNDED";
	
	/**
	 * Set in onCreate and cleared only after super.onDestroy, so it refers to this activity only
	 * while it is alive.
	 */
	public static UnityPurchaseActivity sInstance = null;
	
	
	/**
	 * A no-argument Handler binds to the looper of the thread that runs SetUpActivity, so posted
	 * billing calls run on that thread.
	 */
	private Handler mMainThreadHandler;
	private String mPublicKey;
	
	private boolean mIsSetupOnCreate;
	private PurchaseManager mPurchaseManager;
	
	/**
	 * Becomes true only when setup reports success, and is reset in onDestroy.
	 */
	private boolean mIsPurchase;
	
	/**
	 * Maps a product ID to PRODUCT_CONSUMABLE or PRODUCT_NON_CONSUMABLE; isValidPurchase and the
	 * purchase and inventory listeners all read it.
	 */
	private Map<String, Integer> mProductMap;

	/**
	 * Counter used to build the "IIAP_" developer payload for purchases requested through
	 * onInAppPurchaseRequested; Unity can restore it with SetPayload.
	 */
	private int mInterstitialPayload;
	
	/**
	 * The handler and manager stay null until SetUpActivity runs, so before then the request
	 * methods return false.
	 */
	public UnityPurchaseActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen, String iPublicKey) {
		super(false, iIsKeepScreen);
		
		mPublicKey = iPublicKey;
		mIsSetupOnCreate = iIsSetupOnCreate;
		mMainThreadHandler = null;
		mPurchaseManager = null;
		mIsPurchase = false;
		mProductMap = new HashMap<String, Integer>();
		mInterstitialPayload = 0;
	}

	@Override
	public void SetUpActivity() {
		mMainThreadHandler = new Handler();
		
		mPurchaseManager = new PurchaseManager(this, mPublicKey);
		
		// Listeners are attached before StartSetup so that the setup result reaches
		// SETUP_FINISHED_LISTENER.
		mPurchaseManager.SetSetupFinishedListener(SETUP_FINISHED_LISTENER);
		mPurchaseManager.SetPurchaseFinishedListener(PURCHASE_FINISHED_LISTENER);
		mPurchaseManager.SetQueryInventoryFinishedListener(QUERY_INVENTORY_FINISHED_LISTENER);
		mPurchaseManager.SetConsumeFinishedListener(CONSUME_FINISHED_LISTENER);
		
		mPurchaseManager.StartSetup();
		
		super.SetUpActivity();
		
		UnityPurchaseActivity.UnitySendMessage("OnSetupActivity", "");
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sInstance = this;
		
		// When false, something else must call SetUpActivity before any billing request can
		// succeed.
		if (mIsSetupOnCreate) {
			SetUpActivity();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unity is notified first, while the manager still exists.
		UnityPurchaseActivity.UnitySendMessage("OnDestroyActivity", "");
		
		mIsPurchase = false;
		
		if (mPurchaseManager != null) {
			mPurchaseManager.Terminate();
		}
		// With the manager null, later request calls and OnPurchaseResult return false instead of
		// using a terminated manager.
		mPurchaseManager = null;
		
		mMainThreadHandler = null;
				
		super.onDestroy();

		sInstance = null;
	}
	
	/**
	 * Returns true only when the manager handled the result; false also when setup never ran or
	 * the activity was destroyed.
	 */
	protected boolean OnPurchaseResult(int iRequestCode, int iResultCode, Intent iData){
		if (mPurchaseManager == null) {
			return false;
		}
		return mPurchaseManager.OnActivityResult(iRequestCode, iResultCode, iData);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the purchase manager for handling
		if (!OnPurchaseResult(requestCode, resultCode, data)) {
			// not handled by billing, so pass it on
			super.onActivityResult(requestCode, resultCode, data);
		} 
	}
	
	public void SetPayload(int iPayload) {
		mInterstitialPayload = iPayload;
	}
	
	/**
	 * Does not stop a running flow; a purchase that completes later for a cleared ID is treated as
	 * unregistered and reported at once.
	 */
	public boolean ClearProducts() {
		Debug.LogDebug(getClass(), "ClearProducts");
		mProductMap.clear();
		return true;
	}
	
	/**
	 * Nothing is registered when there is no manager yet; registering the same ID again replaces
	 * its type, so "gem" registered as consumable and then non-consumable ends up as 1.
	 */
	public boolean RegisterProduct_InApp(String iProductID, boolean iIsConsumable) {
		Debug.LogDebug(getClass(), "RegisterProduct_InApp");
		
		boolean aResult = false;
		if (mPurchaseManager != null) {
			mProductMap.put(iProductID, (iIsConsumable ? PRODUCT_CONSUMABLE : PRODUCT_NON_CONSUMABLE));
			aResult = true;
		}
		return aResult;
	}
	
	/**
	 * Checks only the manager's IsSetup, not mIsPurchase.
	 */
	public boolean CheckBillingSupported_InApp() {
		Debug.LogDebug(getClass(), "CheckBillingSupported_InApp");
		return ((mPurchaseManager != null) && (mPurchaseManager.IsSetup()));
	}
	
	public boolean CheckBillingSupported_Subscription() {
		return ((mPurchaseManager != null) && (mPurchaseManager.IsSubscriptionSupported()));
	}	
	
	/**
	 * Returns true once the launch is posted, not when the purchase succeeds; the outcome arrives
	 * later as OnRequestPurchaseResponse. The busy check runs on the calling thread, while the
	 * flow starts later on the handler thread.
	 */
	public boolean RequestPurchase_InApp(final String iProductID) {
		Debug.LogDebug(getClass(), "RequestPurchase_InApp");
		
		boolean aResult = false;
		
		if ((mPurchaseManager != null) && (!mPurchaseManager.IsAsyncOperation())) {
			mMainThreadHandler.post(new Runnable(){
                public void run(){
                	mPurchaseManager.LaunchPurchaseFlow(UnityPurchaseActivity.this, iProductID);
                }
            });

			aResult = true;
		}
		return aResult;
	}
	
	/**
	 * The developer payload given here is sent back to Unity as DeveloperPayload in
	 * OnPurchaseStateChange.
	 */
	public boolean RequestPurchase_InApp(final String iProductID, final String iDeveloperPayload) {
		Debug.LogDebug(getClass(), "RequestPurchase_InApp");
		
		boolean aResult = false;
		
		if ((mPurchaseManager != null) && (!mPurchaseManager.IsAsyncOperation())) {
			mMainThreadHandler.post(new Runnable(){
                public void run(){
                	mPurchaseManager.LaunchPurchaseFlow(UnityPurchaseActivity.this, iProductID, iDeveloperPayload);
                }
            });

			aResult = true;
		}
		return aResult;
	}
	
	/**
	 * Unlike the in-app variants, this launches the flow directly on the calling thread instead of
	 * posting to the handler.
	 */
	public boolean RequestPurchase_Subscription(String iProductID) {
		Debug.LogDebug(getClass(), "RequestPurchase_Subscription");
		
		boolean aResult = false;
		
		if ((mPurchaseManager != null) && (!mPurchaseManager.IsAsyncOperation())) {			
			mPurchaseManager.LaunchPurchaseFlow_Subscription(this, iProductID);

			aResult = true;
		}
		return aResult;
	}
	
	/**
	 * False covers both a missing manager and a busy one, so the caller cannot tell the two apart.
	 */
	public boolean QueryInventory() {
		Debug.LogDebug(getClass(), "QueryInventory");
		
		boolean aResult = false;
		if (mPurchaseManager != null) {
			Debug.LogDebug(getClass(), "QueryInventory A");
			if (!mPurchaseManager.IsAsyncOperation()) {
				Debug.LogDebug(getClass(), "QueryInventory B");
				mMainThreadHandler.post(new Runnable(){
	                public void run(){
	                	mPurchaseManager.QueryInventoryAsync();
	                }
	            });
				aResult = true;
			}
		}
		return aResult;
	}
 
	/**
	 * Both overloads target SEND_MESSAGE_OBJECT_NAME, so only the function name and its parameter
	 * vary.
	 */
	protected static void UnitySendMessage(String iFunction, String iParameter) {
		UnityActivity.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, iFunction, iParameter);
	}
	
	protected static void UnitySendMessage(String iFunction, HashMap<String, Object> iParameters) {
		UnityActivity.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, iFunction, iParameters);
	}
	
	
	/**
	 * Builds the OnPurchaseStateChange message; a null developer payload is sent as an empty
	 * string.
	 */
	private void CallPurchaseStateChanged(Purchase iPurchase) {
		String aDeveloperPayload = iPurchase.GetDeveloperPayload();
		if (aDeveloperPayload == null) {
			aDeveloperPayload = "";
		}
		
		String aPurchaseState = "";
		// Any state other than 0, 1 or 2 leaves PurchaseState as an empty string.
		switch (iPurchase.GetPurchaseState()) {
		case 0:
			aPurchaseState = PURCHASE_STATE_PURCHASED;
			break;
		case 1:
			aPurchaseState = PURCHASE_STATE_CANCELED;
			break;
		case 2:
			aPurchaseState = PURCHASE_STATE_REFUNDED;
			break;
		}
		
		
		
		HashMap<String, Object> aParameters = new HashMap<String, Object>(); 
		aParameters.put("PurchaseState", aPurchaseState);
		aParameters.put("ProductID", iPurchase.GetProductID());
		aParameters.put("OrderID", iPurchase.GetOrderID());
		aParameters.put("PurchaseTime", iPurchase.GetPurchaseTime());
		aParameters.put("DeveloperPayload", aDeveloperPayload);
		UnityPurchaseActivity.UnitySendMessage("OnPurchaseStateChange", aParameters);
	}
	
	private final PurchaseManager.OnSetupFinishedListener SETUP_FINISHED_LISTENER = new PurchaseManager.OnSetupFinishedListener() {

		@Override
		public void OnSetupFinished(Result iResult) {
			Debug.LogDebug(UnityPurchaseActivity.class, "Setup finished.");
			
			// Unity receives OnBillingSupported whether setup succeeded or not, with Supported
			// carrying the outcome.
			mIsPurchase = iResult.IsSuccess();
			
			HashMap<String, Object> aParameters = new HashMap<String, Object>();
			aParameters.put("Supported", mIsPurchase);
			aParameters.put("ProductType", "inapp");
			UnityPurchaseActivity.UnitySendMessage("OnBillingSupported", aParameters);
			
			if (!mIsPurchase) {
				Debug.LogError(UnityPurchaseActivity.class, "Problem setting up in-app billing : " + iResult);
				return;
			}
			else {
				Debug.LogDebug(UnityPurchaseActivity.class, "Setup successful.");
			}
		}
    };
        
	private final PurchaseManager.OnPurchaseFinishedListener PURCHASE_FINISHED_LISTENER = new PurchaseManager.OnPurchaseFinishedListener() {

		@Override
		public void OnPurchaseFinished(Result iResult, Purchase iPurchase, InAppPurchase iInAppPurchase) {
			Debug.LogDebug(UnityPurchaseActivity.class, "Purchase finished : " + iResult + ", purchase : " + iPurchase + ", InAppPurchase : " + iInAppPurchase);
			
			String aResponse;
			// Every response code other than OK and user-canceled is sent as RESULT_FAILED.
			if (iResult.GetResponse() == Result.IAB_RESPONSE_OK) {
				aResponse = "RESULT_OK";
			}
			else if (iResult.GetResponse() == Result.IAB_RESPONSE_USER_CANCELED) {
				aResponse = "RESULT_USER_CANCELED";
			}
			else {
				aResponse = "RESULT_FAILED";
			}		
			
			HashMap<String, Object> aParameters = new HashMap<String, Object>();
			// iPurchase can be null on failure, so empty strings are sent in its place.
			aParameters.put("ProductID", (iPurchase != null) ? iPurchase.GetProductID() : "");
			aParameters.put("ProductType", (iPurchase != null) ? iPurchase.GetItemType() : "");
			aParameters.put("ResponseCode", aResponse);
			UnityPurchaseActivity.UnitySendMessage("OnRequestPurchaseResponse", aParameters);
			
			// Resolution codes: 0 = failure, 1 = success, 2 = canceled
			// This maps the response text to the resolution codes listed above: OK gives 1, user
			// canceled gives 2, failed gives 0.
			if (iInAppPurchase != null) {
				if (aResponse.equals("RESULT_OK")) {
					iInAppPurchase.recordResolution(1);
				}
				else if (aResponse.equals("RESULT_USER_CANCELED")) {
					iInAppPurchase.recordResolution(2);
				}
				else if (aResponse.equals("RESULT_FAILED")) {
					iInAppPurchase.recordResolution(0);
				}
			}
			
			// Returns before iPurchase is read, which protects the lookup below from a null
			// purchase on failure.
			if (iResult.IsFailure()) {
				Debug.LogError(UnityPurchaseActivity.class, "Error purchasing [" + iResult.GetResponse() + "]:" + iResult.GetMessage());
				return;
			}
						
			Debug.LogDebug(UnityPurchaseActivity.class, "Purchase successful.");			
			
			// Consumables registered through RegisterProduct_InApp are reported only after
			// ConsumeAsync completes in CONSUME_FINISHED_LISTENER, while non-consumables, and
			// products that are not registered (or were cleared meanwhile), are reported immediately.
			Integer aProductType = mProductMap.get(iPurchase.GetProductID());
			if (aProductType != null && aProductType == PRODUCT_CONSUMABLE) {
				Debug.LogDebug(UnityPurchaseActivity.class, "Purchase is " + iPurchase.GetProductID() + ". Starting consumption.");
				mPurchaseManager.ConsumeAsync(iPurchase);
			}
			else if (aProductType == null || aProductType == PRODUCT_NON_CONSUMABLE) {
				Debug.LogDebug(UnityPurchaseActivity.class, "Purchase is " + iPurchase.GetProductID() + ". Congratulating user.");
				CallPurchaseStateChanged(iPurchase);
			}
		}
    };
    
	private PurchaseManager.OnQueryInventoryFinishedListener QUERY_INVENTORY_FINISHED_LISTENER = new PurchaseManager.OnQueryInventoryFinishedListener() {
		
		@Override
		public void OnQueryInventoryFinished(Result iResult, Inventory iInventory) {
			// Sent before ownership is processed; on failure it is the only message Unity gets.
			UnityPurchaseActivity.UnitySendMessage("OnQueryInventoryFinished", "");
			
			if (iResult.IsFailure()) {
				Debug.LogError(UnityPurchaseActivity.class, "Failed to query inventory : " + iResult);
				return;
			} else {
				Debug.LogDebug(UnityPurchaseActivity.class, "Query inventory was successful.");
				if (mProductMap.isEmpty()) {
					return;
				}
				
				List<Purchase> aConsumeList = new ArrayList<Purchase>();
				
				// Only registered IDs are checked, so owned products that were never registered
				// are ignored. With map {a:0, b:1} and both owned, b is reported now and a is
				// collected for one batch consume.
				for (String aProductID : mProductMap.keySet()) {
					if (iInventory.HasPurchase(aProductID)) {
						Purchase aPurchase = iInventory.GetPurchase(aProductID);
						Debug.LogDebug(UnityPurchaseActivity.class, "Purchase : " + aPurchase);
						
						int aProductType = mProductMap.get(aProductID);
						if (aProductType == PRODUCT_CONSUMABLE) {
							aConsumeList.add(aPurchase);
						}
						else {
							CallPurchaseStateChanged(aPurchase);
						}
					}
				}

				if (!aConsumeList.isEmpty()) {				
					// Results of the batch come back through OnConsumeMultiFinished.
					mPurchaseManager.ConsumeAsync(aConsumeList);
				}
			}			
		}
	};
	
    private PurchaseManager.OnConsumeFinishedListener CONSUME_FINISHED_LISTENER = new PurchaseManager.OnConsumeFinishedListener() {

		@Override
		public void OnConsumeFinished(Result iResult, Purchase iPurchase) {
			Debug.LogDebug(UnityPurchaseActivity.class, "Consumption finished. Purchase : " + iPurchase + ", result : " + iResult);
			
			// On failure nothing is sent to Unity, so a consumable whose consumption fails is
			// never reported as purchased.
			if (iResult.IsSuccess() ) {
				Debug.LogDebug(UnityPurchaseActivity.class, "Consumption successful. Provisioning.");
				CallPurchaseStateChanged(iPurchase);
			}
			else {
				Debug.LogError(UnityPurchaseActivity.class, "");
			}
			Debug.LogDebug(UnityPurchaseActivity.class, "End consumption flow.");			
		}

		@Override
		public void OnConsumeMultiFinished(List<Result> iResults,  List<Purchase> iPurchases) {
			// Pairs results and purchases by index, so iPurchases must have at least as many
			// entries as iResults.
			for (int aIndex = 0; aIndex < iResults.size(); ++aIndex) {
				OnConsumeFinished(iResults.get(aIndex), iPurchases.get(aIndex));
			}
		}
    };	
    
	@Override
	public boolean isValidPurchase(String iProductID) {
		// The ads purchase listener may buy only IDs registered through RegisterProduct_InApp.
		return mProductMap.containsKey(iProductID);
	}

	@Override
	public void onInAppPurchaseFinished(InAppPurchaseResult iResult) {
		iResult.getResultCode();
		// Completes the ads SDK's purchase once its result arrives.
		iResult.finishPurchase();
	}

	@Override
	public void onInAppPurchaseRequested(InAppPurchase iPurchase) {
		Debug.LogDebug(getClass(), "onInAppPurchaseRequested");
		
		// Refuses with resolution 0, the failure code, when billing is missing, not set up, or
		// busy.
		if ((mPurchaseManager == null) || (!mPurchaseManager.IsSetup()) || (mPurchaseManager.IsAsyncOperation())) {
			iPurchase.recordResolution(0);
			return;
		}
		
		final InAppPurchase aPurchase = iPurchase;
		
		// The payload uses the value before the increment, but Unity gets the value after it. With
		// a counter of 3, the payload is "IIAP_3" and Unity is sent 4, so passing 4 back to
		// SetPayload never reuses 3.
		final String aPayload = "IIAP_" + mInterstitialPayload;
		mInterstitialPayload++;
		
		HashMap<String, Object> aParameters = new HashMap<String, Object>();
		aParameters.put("Payload", mInterstitialPayload);
		UnityPurchaseActivity.UnitySendMessage("OnUpdatePayload", aParameters);
		
		mMainThreadHandler.post(new Runnable(){
            public void run(){
            	// Passing the InAppPurchase lets PURCHASE_FINISHED_LISTENER record its resolution
            	// when the flow ends.
            	mPurchaseManager.LaunchPurchaseFlow(UnityPurchaseActivity.this, aPurchase.getProductId(), aPayload, aPurchase);
            }
        });		
	}
	
}
