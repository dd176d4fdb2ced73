/*
 * Stand-in for Google's GameHelper sample class (com.google.example.games.basegameutils), which no
 * registry here serves, over the GoogleApiClient stand-in; a sign-in service is not rebuilt. A
 * sign-in always succeeds on this device.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

	public interface GameHelperListener {
		void onSignInSucceeded();

		void onSignInFailed();
	}

	/** Why a sign-in failed; the stand-in's sign-in does not fail. */
	public static class SignInFailureReason {
	}

	private static final String TAG = "GameHelper";

	private final Activity mActivity;
	private final int mRequestedClients;
	private final GoogleApiClient mClient = new GoogleApiClient();
	private GameHelperListener mListener;
	private boolean mDebugLog = false;
	// The player signed in and did not sign out: onStart connects again.
	private boolean mConnectOnStart = false;

	public GameHelper(Activity activity, int clients) {
		mActivity = activity;
		mRequestedClients = clients;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		debugLog("setup, clients " + mRequestedClients);
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public boolean isSignedIn() {
		return mClient.isConnected();
	}

	/**
	 * This calls onSignInSucceeded before returning; the real GameHelper connects asynchronously
	 * and tells the listener later.
	 */
	public void beginUserInitiatedSignIn() {
		mConnectOnStart = true;
		mClient.connect();
		mListener.onSignInSucceeded();
	}

	public void signOut() {
		mConnectOnStart = false;
		mClient.disconnect();
	}

	public void reconnectClient() {
		mClient.disconnect();
		mClient.connect();
	}

	public void onStart(Activity activity) {
		if (mConnectOnStart) {
			mClient.connect();
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}

	public void onStop() {
		mClient.disconnect();
	}

	/**
	 * This only logs; the real GameHelper uses this call to finish a sign-in resolution, which has
	 * no effect here.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		debugLog("onActivityResult " + requestCode + ", " + responseCode);
	}

	public String getInvitationId() {
		return null;
	}

	public boolean hasSignInError() {
		return false;
	}

	public SignInFailureReason getSignInError() {
		return null;
	}

	public Dialog makeSimpleDialog(String text) {
		return new AlertDialog.Builder(mActivity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}

	public Dialog makeSimpleDialog(String title, String text) {
		return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}
}
