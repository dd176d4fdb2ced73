/*
 * Stand-in for the Unity engine's native library. NativeActivity.onCreate loads the engine's
 * native code through a BaseDexClassLoader, which Robolectric has not: this shadow runs
 * Activity.onCreate in its place, and the UnityPlayer stand-in does the engine's part.
 */
package com.unity3d.player;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

	@RealObject
	private NativeActivity mRealActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike NativeActivity.onCreate, this loads no native code and takes no surface.
		reflector(ActivityReflector.class, mRealActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
