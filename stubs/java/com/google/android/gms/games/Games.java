/*
 * Stand-in for Google Play Games' entry point (com.google.android.gms.games.Games), which no
 * registry here serves; a sign-in service is not rebuilt. Only Achievements, as the plug-in calls it.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

	public static final class Achievements {

		public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

		/** Unlocks the achievement for the player signed in on the client; nothing without one. */
		public static void unlock(GoogleApiClient client, String id) {
			if (client.isConnected()) {
				client.getUnlockedAchievements().add(id);
			}
		}

		/** The intent of the achievements screen. */
		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent(ACTION_VIEW_ACHIEVEMENTS);
		}
	}
}
