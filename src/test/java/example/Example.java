package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.talrarel.time.studio.STFramework.Unity.UnityGameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: a game's part and no more. Android (Robolectric) creates the game's activity with the
 * billing stand-in bound to it, the game's scripts call a few plug-in methods, and every message
 * that Unity receives is printed. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/** The game's activity, as a game writes it: set up on create, keep the screen on, its key. */
	public static class GameActivity extends UnityGameActivity {
		public GameActivity() {
			super(true, true, "YOUR_BASE64_PUBLIC_KEY");
		}
	}

	/** The billing service that the host binds to the game. */
	public static InAppBillingService sBillingService;

	/** The host's part: binds the billing stand-in, then creates, starts and resumes the activity. */
	public static <T extends UnityGameActivity> ActivityController<T> start(Class<T> activityClass) {
		// Registered for this action and package. A bind intent naming others does not reach
		// sBillingService.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// A new service each start, so purchases given earlier are gone.
		sBillingService = Robolectric.setupService(InAppBillingService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), sBillingService.onBind(bind));
		// Cleared before create, so no earlier start's message can answer received.
		UnityPlayer.messages.clear();
		ActivityController<T> controller = Robolectric.buildActivity(activityClass).create().start().resume();
		settle();
		return controller;
	}

	/** Runs what the main thread has been handed, giving the plug-in's own threads a moment first. */
	public static void settle() {
		try {
			// Lets the plug-in's threads post to the main looper first.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Runs only what is queued now. Later posts wait for the next settle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** For the tests: the text of the last such message that Unity got, waiting up to two seconds for it; else null. */
	public static String received(String object, String method) {
		for (int i = 0; i < 100; i++) {
			settle();
			// Plug-in threads add to the list, so size and get need its lock together.
			synchronized (UnityPlayer.messages) {
				// Newest first, so the latest of repeated messages is returned.
				for (int m = UnityPlayer.messages.size() - 1; m >= 0; m--) {
					String[] message = UnityPlayer.messages.get(m);
					if (message[0].equals(object) && message[1].equals(method)) {
						return message[2];
					}
				}
			}
		}
		return null;
	}

	@Test
	public void run() {
		GameActivity game = start(GameActivity.class).get();

		game.RegisterProduct_InApp("coins_100", true);
		System.out.println("CheckBillingSupported_InApp: " + game.CheckBillingSupported_InApp());
		game.QueryInventory();
		game.BeginUserInitiatedSignIn();
		// Waits for the query's answer before the remaining calls and the printout.
		received("ST_PurchaseManager", "OnQueryInventoryFinished");
		game.ReportAchievement("first_win", 100.0);
		System.out.println("IsSignedIn: " + game.IsSignedIn());

		for (String[] message : UnityPlayer.messages) {
			System.out.println("Unity got " + message[0] + "." + message[1] + "(" + message[2] + ")");
		}
	}
}
