/*
 * Handles one incoming push, delivered as Intent extras holding a JSON "meta" string and an
 * "object" string. When meta carries version 0.2, both strings are wrapped into one JSON text and
 * sent to Unity's OnMessage on the object named by Gcm.gameObjectName. While pause is true, a
 * notification whose title comes from meta is also posted. IntentService runs this work on a
 * worker thread, and the normal path ends with GCMReceiver.completeWakefulIntent, which releases
 * the receiver's wake lock.
 */
package com.dordevo.sdk.unity;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GCMIntentService extends IntentService {
	/**
	 * Read for every message and starts true; when false, messages still reach Unity but no
	 * notification is posted.
	 */
	public static boolean	pause = true;
    private static final String TAG = "Unity";
    /**
     * One fixed id, so each new notification replaces the previous one instead of stacking.
     */
    private static final int ID_NOTIFICATION = 100;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (!extras.isEmpty()) {
            JSONObject meta = null;
            // Messages without meta, or whose meta has no version, keep 0.1, which matches neither
            // 0.2 branch, so they reach neither Unity nor the notification bar.
            double version = 0.1;
            try {
                String message_meta = extras.getString("meta");
                String message_object = extras.getString("object");
                if (message_meta != null) {
                    meta = new JSONObject(message_meta);
                    if (meta.has("version") == true) {
                        version = meta.getDouble("version");
                    }
                }

                // Exact double compare: a meta version of 0.2 or 0.20 parses to the same double
                // and matches; 0.21 does not.
                if (version == 0.2) {
                    // The raw strings are spliced in, not reparsed: meta {"version":0.2} and
                    // object {"a":1} give {"meta":{"version":0.2},"object":{"a":1}}, and a missing
                    // object becomes the JSON literal null.
                    String result = "{\"meta\":" + message_meta + ",\"object\":" + message_object + "}";
                    // Without a live Unity activity the message is dropped here, but a
                    // notification may still be posted below.
                    if (UnityPlayer.currentActivity != null) {
                        UnityPlayer.UnitySendMessage(Gcm.gameObjectName, "OnMessage", result);
                    }
                }
            } catch (Exception e) {
                // A failure while parsing or forwarding releases the wake lock here and skips the
                // notification.
                Log.e(TAG, "message", e);
                GCMReceiver.completeWakefulIntent(intent);
                return;
            }

            if (pause) {
                try {
                    if (this == null) {
                        Log.d(TAG, "this == null");
                        return;
                    }

                    Context context = getApplicationContext();
                    String notification_title;

                    if (context == null) {
                        Log.d(TAG, "context == null");
                        return;
                    }
                    if (version == 0.2) {
                        if (meta == null) {
                            return;
                        }
                        // Title rule: a resource containing both "group" and "conference" (e.g.
                        // "group/conference/7") gives the fixed text, an explicit title overrides
                        // it, and otherwise the title stays empty.
                        notification_title = "";
                        if (meta.has("resource") == true) {
                            String resource = meta.getString("resource");
                            if (resource.indexOf("group") >= 0 && resource.indexOf("conference") >= 0) {
                                notification_title = "Group conference created.";
                            }
                        }
                        if (meta.has("title") == true) {
                            notification_title = meta.getString("title");
                        }

                        // The label as the app declares it, a resource or a literal string.
                        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());

                        Resources res = context.getResources();

                        // getIdentifier returns 0 when no drawable has that name, which triggers
                        // the app_icon fallback.
                        int small_icon_id = res.getIdentifier("ic_stat_notify_small", "drawable", this.getPackageName());
                        if (small_icon_id == 0) {
                            small_icon_id = res.getIdentifier("app_icon", "drawable", this.getPackageName());
                        }

                        int large_icon_id = res.getIdentifier("app_icon", "drawable", this.getPackageName());
                        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), large_icon_id);

                        // The action is the package name plus ".NotificationAction"; tapping the
                        // notification starts whichever activity handles that action.
                        Intent notificationi = new Intent(context.getPackageName() + ".NotificationAction");
                        PendingIntent contentIntent =
                        		PendingIntent.getActivity(
										context,
										0,
										notificationi, 0
                        							);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                        builder.setTicker(notification_title);
                        builder.setContentTitle(appName);
                        builder.setContentText(notification_title);
                        builder.setContentInfo("info");
                        builder.setWhen(System.currentTimeMillis());
                        builder.setContentIntent(contentIntent);

                        builder.setSmallIcon(small_icon_id);
                        builder.setLargeIcon(largeIcon);

                        Notification notification = builder.build();

                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        // Plain assignment replaces any flags the builder set with auto-cancel
                        // alone, so tapping dismisses the notification.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;

                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notification.defaults |= Notification.DEFAULT_SOUND;

                        manager.notify(ID_NOTIFICATION, notification);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "message", e);
                }
            }
        }
        // Releases the wake lock that GCMReceiver took, whether or not a notification was posted.
        GCMReceiver.completeWakefulIntent(intent);
    }
}
