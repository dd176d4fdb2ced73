/*
 * Robolectric tests that start the game activity and then drive the device helpers: image picking
 * from the gallery and the camera, saving image data, a user list saved under a seed, backup
 * requests, the proximity sensor callback and native library loading. Whatever the helpers send
 * toward the game is read back with Example.received by game object and method name.
 */
package com.dordevo.sdk.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import example.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private static Activity StartGame() {
		// Set before the game starts, so the picker's messages arrive under "Picker", the name the
		// assertions read.
		ImagePickerActivity.gameObjectName = "Picker";
		return Example.start(Example.GameActivity.class).get();
	}

	/** The picker that the game's call started, created as Android would, and the intent it started in turn. */
	private static ImagePickerActivity Picker(Activity game) {
		return Robolectric.buildActivity(ImagePickerActivity.class, shadowOf(game).getNextStartedActivity()).create().get();
	}

	private static File Picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		// Writes a black PNG of the given size, creating parent folders first so cache subfolders
		// work.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void GalleryPicksAndDownsamples() throws Exception {
		Activity game = StartGame();
		ImagePickerActivity.ShowGallery();
		ImagePickerActivity picker = Picker(game);
		assertEquals(Intent.ACTION_PICK, shadowOf(picker).getNextStartedActivityForResult().intent.getAction());
		// At 2048 by 1536 the picked image must come back smaller on both sides once the bitmap is
		// created.
		File big = Picture(new File(game.getCacheDir(), "big.png"), 2048, 1536);
		shadowOf(picker).callOnActivityResult(ImagePickerActivity.REQUEST_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		assertEquals("Picked", Example.received("Picker", "OnImagePicked"));
		assertTrue(picker.isFinishing());

		ImagePickerActivity.CreateBitmap();
		assertTrue(ImagePickerActivity.GetWidth() < 2048 && ImagePickerActivity.GetHeight() < 1536);
		// The pixel array holds one entry per pixel, so its length is width times height.
		assertEquals(ImagePickerActivity.GetWidth() * ImagePickerActivity.GetHeight(), ImagePickerActivity.GetPixels().length);
		ImagePickerActivity.ReleaseBitmap();
		// Releasing the bitmap also drops the pixel array.
		assertNull(ImagePickerActivity.GetPixels());

		ImagePickerActivity.ShowGallery();
		// A cancel with no data intent must report "Cancelled".
		shadowOf(Picker(game)).callOnActivityResult(ImagePickerActivity.REQUEST_GALLERY, Activity.RESULT_CANCELED, null);
		assertEquals("Cancelled", Example.received("Picker", "OnImagePicked"));
	}

	@Test
	public void CameraPhotoIsRead() throws Exception {
		Activity game = StartGame();
		ImagePickerActivity.ShowCamera();
		ImagePickerActivity picker = Picker(game);
		// The picture is written to the output URI the picker handed the camera, and the result
		// carries no data, so the picker must read from its own output path.
		Uri output = shadowOf(picker).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Picture(new File(output.getPath()), 300, 200);
		shadowOf(picker).callOnActivityResult(ImagePickerActivity.REQUEST_CAMERA, Activity.RESULT_OK, null);
		assertEquals("Picked", Example.received("Picker", "OnImagePicked"));

		ImagePickerActivity.CreateBitmap();
		// At 300 by 200 the photo is small enough to keep its full size.
		assertEquals(300, ImagePickerActivity.GetWidth());
		assertEquals(200, ImagePickerActivity.GetHeight());
	}

	@Test
	public void SaveImageDataWritesAndScans() throws Exception {
		StartGame();
		byte[] data = { 1, 2, 3 };
		ImagePickerActivity.SaveImageData(data, "shot.png");
		File saved = new File(Environment.getExternalStorageDirectory(), "shot.png");
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
		// Writing into a folder that does not exist must fail with a RuntimeException instead of
		// passing quietly.
		assertThrows(RuntimeException.class, () -> ImagePickerActivity.SaveImageData(data, "no-such-folder/shot.png"));
	}

	@Test
	public void UserListRoundTripsUnderItsSeed() throws Exception {
		StartGame();
		PersistentService.saveUserList("alice,bob", "seed-1");
		assertEquals("alice,bob", PersistentService.loadUserList("seed-1"));
		// The second seed hashes to a different AES key, so the GCM tag check in Encryptor fails
		// and the load gives null rather than garbage.
		assertNull(PersistentService.loadUserList("seed-2"));
	}

	@Test
	public void RequestBackupTellsTheBackupManager() {
		Activity game = StartGame();
		TheBackupAgent agent = new TheBackupAgent();
		agent.AddHelper();
		agent.RequestBackup();
		assertTrue(shadowOf(new BackupManager(game)).isDataChanged());
	}

	@Test
	public void ProximityReachesTheCallback() {
		Activity game = StartGame();
		SensorManager manager = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(manager).addSensor(proximity);
		UnitySensor sensor = new UnitySensor();
		sensor.RegisterListnerProximitySensor("Sensor", "OnProximity");
		// A reading of 5 must reach the callback as the string "5.0".
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
		assertEquals("5.0", Example.received("Sensor", "OnProximity"));

		sensor.UnregisterListnerProximitySensor();
		// Unregistering must remove the listener from the sensor manager.
		assertFalse(shadowOf(manager).hasListener(sensor));
	}

	@Test
	public void LoadLibraryGivesZeroForAMissingLibrary() {
		// A library that cannot be loaded is reported as 0 instead of throwing.
		assertEquals(0, Util.loadLibrary("no_such_library"));
	}
}
