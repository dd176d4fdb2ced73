package com.talrarel.time.studio.STFramework.Unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.purchase.InAppPurchase;
import com.unity3d.player.UnityPlayer;

import example.Example;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPurchaseActivityTest {

	/**
	 * The Unity object that the plug-in's billing messages go to; Received only matches messages
	 * sent to it.
	 */
	private static final String PURCHASE_MANAGER = "ST_PurchaseManager";
	/**
	 * Made once per class load and shared by every test, so KeyedGame's public key and
	 * FinishFlowPaid's signatures come from the same pair.
	 */
	private static final KeyPair STORE_KEYS = NewKeyPair();

	/** A game whose public key is the half of the test's own key pair. */
	public static class KeyedGame extends UnityGameActivity {
		public KeyedGame() {
			// getEncoded gives the RSA public key in X.509 form, which is Base64-encoded here as
			// the game's store key.
			super(true, false, Base64.getEncoder().encodeToString(STORE_KEYS.getPublic().getEncoded()));
		}
	}

	/** Records the resolution of an ad's purchase request. */
	private static class AdPurchase implements InAppPurchase {
		/**
		 * -1 means that no resolution has been recorded yet; per the stub interface, 0 is failure,
		 * 1 success and 2 cancelled.
		 */
		int mResolution = -1;

		public String getProductId() {
			// A fixed id, so the request is valid only when "coins" is registered.
			return "coins";
		}

		public void recordResolution(int iResolution) {
			mResolution = iResolution;
		}
	}

	/**
	 * Checked exceptions are wrapped so that this can initialise the static STORE_KEYS field.
	 */
	private static KeyPair NewKeyPair() {
		try {
			KeyPairGenerator aGenerator = KeyPairGenerator.getInstance("RSA");
			aGenerator.initialize(1024);
			return aGenerator.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The signature covers the UTF-8 bytes of the exact JSON text, so the same string must go to
	 * both the service and the result intent.
	 */
	private static String Sign(PrivateKey iKey, String iData) throws Exception {
		Signature aSignature = Signature.getInstance("SHA1withRSA");
		aSignature.initSign(iKey);
		aSignature.update(iData.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(aSignature.sign());
	}

	private static String PurchaseData(String iProductID, String iPayload) {
		return "{\"orderId\":\"order." + iProductID + "\",\"productId\":\"" + iProductID + "\",\"purchaseTime\":1400000000000,"
				+ "\"purchaseState\":0,\"developerPayload\":\"" + iPayload + "\",\"purchaseToken\":\"token." + iProductID + "\"}";
	}

	/** Hands the activity the result of the purchase flow that it started. */
	private static void FinishFlow(Activity iGame, int iResultCode, Intent iData) {
		// Settling first lets the plug-in's pending launch of the buy intent run;
		// getLastIntentSenderRequest only sees a launch that has already happened.
		Example.settle();
		// Reuses the launch's own request code, so the activity can match the result to the flow
		// it started.
		shadowOf(iGame).callOnActivityResult(shadowOf(iGame).getLastIntentSenderRequest().requestCode, iResultCode, iData);
	}

	/** The store's buy screen answers the flow. */
	private static void FinishFlowOnBuyScreen(Activity iGame) {
		// BuyScreen sets RESULT_CANCELED with RESPONSE_CODE 1 and finishes inside onCreate, so
		// after create its recorded result is the store's answer.
		Activity aBuyScreen = Robolectric.buildActivity(InAppBillingService.BuyScreen.class).create().get();
		FinishFlow(iGame, shadowOf(aBuyScreen).getResultCode(), shadowOf(aBuyScreen).getResultIntent());
	}

	/** The store grants the purchase, signed with iKey, as its buy screen would after payment. */
	private static void FinishFlowPaid(Activity iGame, String iProductID, PrivateKey iKey) throws Exception {
		// The payload is always "level-2", whatever the game requested; the consumable test
		// requests that same payload.
		String aData = PurchaseData(iProductID, "level-2");
		String aSignature = Sign(iKey, aData);
		// The service must also own the purchase so that a later consume or inventory query finds
		// it by its token.
		Example.sBillingService.givePurchase("inapp", aData, aSignature);
		FinishFlow(iGame, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", aData).putExtra("INAPP_DATA_SIGNATURE", aSignature));
	}

	private static JSONObject Received(String iMethod) throws Exception {
		String aText = Example.received(PURCHASE_MANAGER, iMethod);
		// Example.received waits about two seconds before giving null, so each assertNull on this
		// costs that wait.
		return (aText == null) ? null : new JSONObject(aText);
	}

	@Test
	public void BillingSupportFollowsTheService() throws Exception {
		KeyedGame aGame = Example.start(KeyedGame.class).get();
		assertTrue(Received("OnBillingSupported").getBoolean("Supported"));
		assertTrue(aGame.CheckBillingSupported_InApp());
		assertTrue(aGame.CheckBillingSupported_Subscription());

		// Later binds to the billing action fail, so the next start is expected to report billing
		// as unsupported.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		aGame = Example.start(KeyedGame.class).get();
		assertFalse(Received("OnBillingSupported").getBoolean("Supported"));
		assertFalse(aGame.CheckBillingSupported_InApp());
	}

	@Test
	public void CancelledPurchasesAreReported() throws Exception {
		KeyedGame aGame = Example.start(KeyedGame.class).get();
		assertTrue(aGame.RegisterProduct_InApp("coins", true));
		assertTrue(aGame.RequestPurchase_InApp("coins"));
		FinishFlowOnBuyScreen(aGame);
		assertEquals("RESULT_USER_CANCELED", Received("OnRequestPurchaseResponse").getString("ResponseCode"));

		// "vip" is never registered, yet the subscription request is still expected to start a
		// flow.
		assertTrue(aGame.RequestPurchase_Subscription("vip"));
		FinishFlowOnBuyScreen(aGame);
		assertEquals("RESULT_USER_CANCELED", Received("OnRequestPurchaseResponse").getString("ResponseCode"));
		// Neither cancelled flow may produce a purchase state change.
		assertNull(Received("OnPurchaseStateChange"));
	}

	@Test
	public void VerifiedConsumableIsConsumedThenReported() throws Exception {
		KeyedGame aGame = Example.start(KeyedGame.class).get();
		aGame.RegisterProduct_InApp("coins", true);
		aGame.RequestPurchase_InApp("coins", "level-2");
		FinishFlowPaid(aGame, "coins", STORE_KEYS.getPrivate());

		assertEquals("RESULT_OK", Received("OnRequestPurchaseResponse").getString("ResponseCode"));
		JSONObject aState = Received("OnPurchaseStateChange");
		assertEquals("PURCHASED", aState.getString("PurchaseState"));
		assertEquals("coins", aState.getString("ProductID"));
		assertEquals("level-2", aState.getString("DeveloperPayload"));

		// Consumed, and the manager free again: the store owns nothing for the game any more.
		UnityPlayer.messages.clear();
		// Messages were cleared just above, so an OnPurchaseStateChange here could only come from
		// this query; consumption removed the token from the service.
		assertTrue(aGame.QueryInventory());
		assertNotNull(Example.received(PURCHASE_MANAGER, "OnQueryInventoryFinished"));
		assertNull(Received("OnPurchaseStateChange"));
	}

	@Test
	public void PurchaseOfAClearedProductIsReported() throws Exception {
		KeyedGame aGame = Example.start(KeyedGame.class).get();
		aGame.RegisterProduct_InApp("coins", true);
		aGame.RequestPurchase_InApp("coins");
		// Products are cleared while the flow is still open; the test expects the paid result to
		// be reported anyway.
		aGame.ClearProducts();
		FinishFlowPaid(aGame, "coins", STORE_KEYS.getPrivate());
		assertEquals("coins", Received("OnPurchaseStateChange").getString("ProductID"));
	}

	@Test
	public void WrongSignatureIsRefused() throws Exception {
		KeyedGame aGame = Example.start(KeyedGame.class).get();
		aGame.RegisterProduct_InApp("coins", true);
		aGame.RequestPurchase_InApp("coins");
		// A fresh pair's private key, whose signature fails against the STORE_KEYS public key the
		// game holds.
		FinishFlowPaid(aGame, "coins", NewKeyPair().getPrivate());

		assertEquals("RESULT_FAILED", Received("OnRequestPurchaseResponse").getString("ResponseCode"));
		assertNull(Received("OnPurchaseStateChange"));
	}

	@Test
	public void QueryInventoryReportsOwnedProducts() throws Exception {
		KeyedGame aGame = Example.start(KeyedGame.class).get();
		aGame.RegisterProduct_InApp("noads", false);
		aGame.RegisterProduct_InApp("coins", true);
		// Both purchases are owned before the query, with an empty payload.
		for (String aProductID : new String[] { "noads", "coins" }) {
			String aData = PurchaseData(aProductID, "");
			Example.sBillingService.givePurchase("inapp", aData, Sign(STORE_KEYS.getPrivate(), aData));
		}
		assertTrue(aGame.QueryInventory());

		// The non-consumable is reported at once, the consumable once it is consumed.
		List<String> aReported = new ArrayList<String>();
		// Polls up to 100 settles, about two seconds at 20 ms each, until two reports arrive. The
		// list is rebuilt from a snapshot on each try because plug-in threads may add messages in
		// between.
		for (int aTry = 0; aTry < 100 && aReported.size() < 2; aTry++) {
			Example.settle();
			aReported.clear();
			// toArray on the synchronized list copies it in one locked step.
			for (String[] aMessage : UnityPlayer.messages.toArray(new String[0][])) {
				if (aMessage[1].equals("OnPurchaseStateChange")) {
					aReported.add(new JSONObject(aMessage[2]).getString("ProductID"));
				}
			}
		}
		// The order matters: "noads" is expected first because only the consumable waits for its
		// consume.
		assertEquals(Arrays.asList("noads", "coins"), aReported);
	}

	@Test
	public void AdPurchaseRequests() throws Exception {
		KeyedGame aGame = Example.start(KeyedGame.class).get();
		aGame.RegisterProduct_InApp("coins", true);
		// Only registered products are expected to count as valid ad purchases.
		assertTrue(aGame.isValidPurchase("coins"));
		assertFalse(aGame.isValidPurchase("gems"));

		aGame.SetPayload(4);
		AdPurchase aRequest = new AdPurchase();
		aGame.onInAppPurchaseRequested(aRequest);
		// With the payload set to 4, the ad request is expected to announce 5, one more than
		// before.
		assertEquals(5, Received("OnUpdatePayload").getInt("Payload"));
		FinishFlowOnBuyScreen(aGame);
		// 2 is the cancelled resolution, matching the buy screen's cancel.
		assertEquals(2, aRequest.mResolution);

		// Without a billing binding, the ad's request is expected to resolve at once as a failure
		// (0), with no flow.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		aGame = Example.start(KeyedGame.class).get();
		aRequest = new AdPurchase();
		aGame.onInAppPurchaseRequested(aRequest);
		assertEquals(0, aRequest.mResolution);
	}
}
