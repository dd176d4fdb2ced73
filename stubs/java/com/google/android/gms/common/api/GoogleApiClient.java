/*
 * Stand-in for Google Play services' API client (com.google.android.gms.common.api.GoogleApiClient),
 * which no registry here serves; a sign-in service is not rebuilt. It is connected or not, and
 * keeps what the signed-in player unlocked.
 */
package com.google.android.gms.common.api;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleApiClient {

	private boolean mConnected = false;
	private final Set<String> mUnlockedAchievements = new LinkedHashSet<String>();

	public void connect() {
		// Connects at once, while the real client connects asynchronously.
		mConnected = true;
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public Set<String> getUnlockedAchievements() {
		return mUnlockedAchievements;
	}
}
