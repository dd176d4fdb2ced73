package com.dordevo.sdk.unity;

import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class Gcm {

	/**
	 * SenderIDをセットする。
	 * Googleからもらったsenderidを入れる。
	 */
	public static String sendID;
	/**
	 * GCM GameObject をセットする
	 */
	public static String gameObjectName;
	/**
	 * ApiKeyをセットする
	 */
	public static String apiKey;
    public static String registrationID;

	/**
	 * Tries registration up to three times, stopping at the first non-empty id.
	 */
	public static void registerInBackground() {
        Log.d("Unity", "plugin registerInBackground called");
        for (int retry=0; retry < 3; retry++) {
        	try {
        		GoogleCloudMessaging gcm;
        		gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
        		registrationID = gcm.register(sendID);
        	} catch (Throwable t) {
				// A thrown exception reports OnError once and goes on to the next try, so an id
				// from an earlier call is not reported as this one's.
				UnityPlayer.UnitySendMessage(Gcm.gameObjectName, "OnError","Push register is failed");
				Log.d("Unity", "Push register is failed");
				continue;
        	}
        	if (registrationID != null && !registrationID.equals("")) {
        		UnityPlayer.UnitySendMessage(Gcm.gameObjectName, "OnRegistered", registrationID);
        		break;
        	}
			UnityPlayer.UnitySendMessage(Gcm.gameObjectName, "OnError","Push register is failed");
    	}
	}
}
