/*
 * Loads a named native library for Unity and logs the outcome. It returns 1 on success and 0 when
 * linking fails, so the caller gets a number instead of an error.
 */
package com.dordevo.sdk.unity;

import android.util.Log;

public class Util{
	public static int loadLibrary(String libName)
	{
		Log.d("Unity", "loadLibraries called. " + libName);
		try {
			System.loadLibrary(libName);
			Log.d("Unity", "Load native library success: " + libName);
			return 1;
		} catch (UnsatisfiedLinkError e) {
			Log.d("Unity", "Could not load native library: " + libName + " " + e.getMessage());
			return 0;
		}
	}
}
