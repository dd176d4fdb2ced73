/*
 * Tests the sign-in state and achievement reporting of the game activity, reading its results from
 * messages sent to ST_GameCenter.
 */
package com.talrarel.time.studio.STFramework.Unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.Games;

import example.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UnityGameActivityTest {

	private static final String GAME_CENTER = "ST_GameCenter";

	@Test
	public void SignInAndOut() {
		Example.GameActivity aGame = Example.start(Example.GameActivity.class).get();
		assertFalse(aGame.IsSignedIn());

		aGame.BeginUserInitiatedSignIn();
		assertNotNull(Example.received(GAME_CENTER, "OnSignInSucceeded"));
		assertTrue(aGame.IsSignedIn());

		aGame.SignOut();
		assertNotNull(Example.received(GAME_CENTER, "OnSignOut"));
		assertFalse(aGame.IsSignedIn());
	}

	@Test
	public void Achievements() {
		Example.GameActivity aGame = Example.start(Example.GameActivity.class).get();
		// The client's live set of unlocked achievements, read only after all the reports below.
		Set<String> aUnlocked = aGame.GetGameHelper().getApiClient().getUnlockedAchievements();
		aGame.ReportAchievement("before_sign_in", 100.0);

		aGame.BeginUserInitiatedSignIn();
		Example.received(GAME_CENTER, "OnSignInSucceeded");
		aGame.ReportAchievement("half_way", 50.0);
		aGame.ReportAchievement("first_win", 100.0);
		aGame.SignOut();
		Example.received(GAME_CENTER, "OnSignOut");
		aGame.ReportAchievement("after_sign_out", 100.0);
		// Only first_win may be unlocked: reports before sign-in and after sign-out are dropped,
		// and a 50 percent report does not unlock.
		assertEquals(Set.of("first_win"), aUnlocked);

		aGame.ShowAchievements();
		ShadowActivity.IntentForResult aStarted = shadowOf(aGame).getNextStartedActivityForResult();
		assertEquals(Games.Achievements.ACTION_VIEW_ACHIEVEMENTS, aStarted.intent.getAction());
		// 10001 is the achievements request code, kept apart from PurchaseManager's 10002 so the
		// two results cannot be confused.
		assertEquals(10001, aStarted.requestCode);
	}
}
