/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which only a Unity
 * build ships. It renders nothing: it records the lifecycle calls it gets and keeps every message
 * sent to the game's scripts, so that the plug-in can run without the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

	/** The activity that hosts the player, as the engine sets it. */
	public static Activity currentActivity;

	/** Each message that the game received: { object, method, text }. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	private final Bundle mSettings = new Bundle();
	private boolean mPaused = true;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
		setFocusable(true);
	}

	public static void UnitySendMessage(String object, String method, String text) {
		// Kept, not delivered: nothing answers, while in the engine the named object's method
		// runs.
		messages.add(new String[] { object, method, text });
	}

	/** The player's settings; the engine fills them from the build, the stand-in starts empty. */
	public Bundle getSettings() {
		return mSettings;
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public void quit() {
		mPaused = true;
	}

	public void configurationChanged(Configuration configuration) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	/** The engine takes every input event that it is handed. */
	public boolean injectEvent(InputEvent event) {
		return true;
	}
}
