/*
 * Checks that the game activity hosts the Unity player as its content view's first child, sets
 * itself as the player's current activity and goes fullscreen. It keeps the screen on only while
 * resumed and pauses and resumes the player with the activity. It also expects the activity to
 * report inapp billing support to ST_PurchaseManager and, with debug on, to log under the purchase
 * activity's tag.
 */
package com.talrarel.time.studio.STFramework.Unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.talrarel.time.studio.STFramework.Debug;
import com.unity3d.player.UnityPlayer;

import example.Example;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {

	private static boolean HasFlag(Example.GameActivity iGame, int iFlag) {
		// Tests one bit of the window's layout flags.
		return (iGame.getWindow().getAttributes().flags & iFlag) != 0;
	}

	@Test
	public void HostsThePlayer() throws Exception {
		// Debug is turned on for the log check at the end and turned off again so other tests run
		// without it.
		Debug.SetDebug(true);
		ActivityController<Example.GameActivity> aController = Example.start(Example.GameActivity.class);
		Example.GameActivity aGame = aController.get();

		UnityPlayer aPlayer = (UnityPlayer) ((ViewGroup) aGame.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(aGame, UnityPlayer.currentActivity);
		assertTrue(HasFlag(aGame, WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertFalse(aPlayer.isPaused());
		assertTrue(HasFlag(aGame, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

		aController.pause();
		assertTrue(aPlayer.isPaused());
		assertFalse(HasFlag(aGame, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		aController.resume();
		assertFalse(aPlayer.isPaused());
		assertTrue(HasFlag(aGame, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

		JSONObject aSupported = new JSONObject(Example.received("ST_PurchaseManager", "OnBillingSupported"));
		assertTrue(aSupported.getBoolean("Supported"));
		assertEquals("inapp", aSupported.getString("ProductType"));
		assertFalse(ShadowLog.getLogsForTag("ST[UnityPurchaseActivity]").isEmpty());
		Debug.SetDebug(false);
	}
}
