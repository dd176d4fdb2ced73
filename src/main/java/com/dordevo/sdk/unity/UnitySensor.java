/*
 * Forwards proximity sensor readings to Unity. RegisterListnerProximitySensor stores the target
 * object and callback name, then registers for the first proximity sensor on the UI thread.
 * onSensorChanged sends each reading to that callback, and UnregisterListnerProximitySensor
 * removes the listener stored in the static instance.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class UnitySensor implements SensorEventListener {
	
	private String gameObjectName;
	private String onProximitySensorChangedCallback;
	private SensorManager manager;
	/**
	 * Static, so both register and unregister act on whichever object last called
	 * RegisterListnerProximitySensor.
	 */
	private static UnitySensor instance;
	
	public void RegisterListnerProximitySensor(String gameObjectName, String callback) {
		instance = this;
		instance.gameObjectName = gameObjectName;
		instance.onProximitySensorChangedCallback = callback;
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				manager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
				List<Sensor> list = manager.getSensorList(Sensor.TYPE_PROXIMITY);
				// On a device without a proximity sensor nothing is registered, so the callback
				// never fires.
				if (list.size() > 0) {
					Sensor sensor = list.get(0);
					manager.registerListener(instance, sensor, SensorManager.SENSOR_DELAY_UI);
				}
			}
		});
	}
	
	public void UnregisterListnerProximitySensor() {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				manager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
				List<Sensor> list = manager.getSensorList(Sensor.TYPE_PROXIMITY);
				if (list.size() > 0) {
					Sensor sensor = list.get(0);
					manager.unregisterListener(instance, sensor);
				}
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// Sends values[0] as text, e.g. "0.0" or "5.0".
			UnityPlayer.UnitySendMessage(this.gameObjectName, this.onProximitySensorChangedCallback, "" + event.values[0]);
		}
	}
}
