/*
 * Tests push registration and incoming message handling. Registration runs through Gcm with an
 * empty sender ID and then a numeric one. Messages are broadcast as the push service would send
 * them, travel through GCMReceiver's wakeful start into GCMIntentService, and are checked for
 * which meta versions reach the game and the notification shade, and for the wake lock being
 * released on every path.
 */
package com.dordevo.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import example.Example;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void Registration() {
		Example.start(Example.GameActivity.class);
		Gcm.gameObjectName = "Push";
		// An empty sender ID must report OnError and no registration.
		Gcm.sendID = "";
		Gcm.registrationID = null;
		Gcm.registerInBackground();
		assertNotNull(Example.received("Push", "OnError"));
		assertNull(Example.received("Push", "OnRegistered"));

		Gcm.sendID = "123456789";
		Gcm.registerInBackground();
		String aID = Example.received("Push", "OnRegistered");
		assertFalse(aID.isEmpty());
		// After clearing the stored ID, registering again must restore the same ID that was
		// reported.
		Gcm.registrationID = null;
		Gcm.registerInBackground();
		assertEquals(aID, Gcm.registrationID);
	}

	/** Sends a push message to the app and runs the service that the receiver started; the notifications after it. */
	private static NotificationManager Push(String iMeta, String iObject) {
		Application aApplication = RuntimeEnvironment.getApplication();
		// Cleared so the next started service is the one this broadcast caused.
		shadowOf(aApplication).clearStartedServices();
		aApplication.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("meta", iMeta).putExtra("object", iObject));
		// Lets the broadcast reach GCMReceiver before the started service is read.
		Example.settle();
		Intent aStarted = shadowOf(aApplication).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), aStarted.getComponent().getClassName());
		// The receiver's wakeful start took this lock; the service has to release it when it
		// finishes.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Runs the service's work directly on the test thread, so results can be checked right
		// after.
		Robolectric.buildService(GCMIntentService.class, aStarted).create().get().onHandleIntent(aStarted);
		return (NotificationManager) aApplication.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void Messages() throws Exception {
		Example.start(Example.GameActivity.class);
		Gcm.gameObjectName = "Push";

		// A meta with version 0.1 must be neither forwarded to the game nor shown.
		NotificationManager aManager = Push("{\"version\":0.1,\"title\":\"Old\"}", "{}");
		assertNull(Example.received("Push", "OnMessage"));
		assertEquals(0, shadowOf(aManager).getAllNotifications().size());

		// Version 0.2 is forwarded with meta and object joined in one JSON message, and its title
		// becomes the notification text.
		aManager = Push("{\"version\":0.2,\"title\":\"Your turn\"}", "{\"room\":7}");
		JSONObject aMessage = new JSONObject(Example.received("Push", "OnMessage"));
		assertEquals("Your turn", aMessage.getJSONObject("meta").getString("title"));
		assertEquals(7, aMessage.getJSONObject("object").getInt("room"));
		Notification aNotification = shadowOf(aManager).getAllNotifications().get(0);
		assertEquals("Your turn", aNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// A malformed meta, or a message while pause is off, posts nothing but still releases the wake lock.
		Push("{\"version\":", "{}");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// pause is a static flag, so it is set back to true straight after, leaving the default
		// for other tests.
		GCMIntentService.pause = false;
		aManager = Push("{\"version\":0.2,\"title\":\"Later\"}", "{}");
		GCMIntentService.pause = true;
		aNotification = shadowOf(aManager).getAllNotifications().get(0);
		assertEquals("Your turn", aNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
