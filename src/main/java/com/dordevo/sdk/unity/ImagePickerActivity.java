/*
 * Picks an image for Unity from the gallery or the camera and hands it over as pixels. ShowGallery
 * or ShowCamera records the mode in static state and starts this activity. onCreate opens the
 * picker or camera, and onActivityResult stores the image location and sends OnImagePicked
 * "Picked" or "Cancelled". After "Picked", Unity calls CreateBitmap, reads the result through
 * GetPixels, GetWidth and GetHeight, and clears it with ReleaseBitmap. SaveImageData separately
 * writes bytes from Unity to external storage.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePickerActivity extends Activity{
	
	/**
	 * Shared result of CreateBitmap, held until ReleaseBitmap; pixels holds the same image as
	 * packed ARGB ints, row by row.
	 */
	private static Bitmap bitmap = null ;
	private static int[] pixels = null ;

	private static Boolean active;
	
	public static ImagePickerActivity instance = null;
	
	public static String gameObjectName;

	public final static int REQUEST_GALLERY = 0;
	public final static int REQUEST_CAMERA  = 100;

	private static final int SHOW_GALLERY=0;
	private static final int SHOW_CAMERA=1;
	    
	/**
	 * Set before the activity is started and read in onCreate to choose between the picker and the
	 * camera.
	 */
	private static int SHOWMODE=SHOW_GALLERY;
	/**
	 * In camera mode this is the target file chosen before launch; in gallery mode the picked
	 * content URI replaces it on result. CreateBitmap reads from it.
	 */
	private static Uri imageUri;

	/**
	 * Unity may change these before CreateBitmap; an image within both limits is decoded at full
	 * size.
	 */
	public static int maxWidth = 512;
	public static int maxHeight = 512;

	public static void ShowGallery(){
		SHOWMODE = SHOW_GALLERY;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(),ImagePickerActivity.class);
				UnityPlayer.currentActivity.startActivity(intent);
			}
		});
	}
	
	public static void ShowCamera()
	{
		SHOWMODE = SHOW_CAMERA;
		Date currentdatetime = new Date(System.currentTimeMillis());
		SimpleDateFormat dataFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		
		String name = dataFormat.format(currentdatetime) + ".jpg";
		// The file name is IMG_ followed by date and time digits and .jpg, placed under
		// DCIM/Camera on external storage.
		imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera", name));
				
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(),ImagePickerActivity.class);
				UnityPlayer.currentActivity.startActivity(intent);
			}
		});
	}

	public static int[] GetPixels()
	{
		return pixels ;
	}
	
	public static int GetWidth(){
		if(bitmap!=null)
			return bitmap.getWidth() ;
		return 0 ;
	}
	
	public static int GetHeight(){
		if(bitmap!=null)
			return bitmap.getHeight() ;

		return 0 ;
	}
	
	public static void ReleaseBitmap(){
		bitmap = null ;
		pixels = null ;
	}
	
	/**
	 * Writes the bytes as given to a path relative to the external storage root, then asks the
	 * media scanner to index the file as image/png.
	 */
	public static void SaveImageData(byte[] array,String fileName){
		String path = Environment.getExternalStorageDirectory() + "/" + fileName;
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
			bos.write(array);
			bos.flush();
			bos.close();
			
	        String[] files = { path };
	        String[] mimes = { "image/png" };
			MediaScannerConnection.scanFile(UnityPlayer.currentActivity.getApplicationContext(), files, mimes, null);
		}
		catch(Exception e){
			Log.d("Unity", "SaveImageData error");
			// Unity's call gets the failure, so it does not take the image as saved.
			throw new RuntimeException("SaveImageData error", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (SHOWMODE == SHOW_GALLERY) {
			Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent,REQUEST_GALLERY);
		} else if (SHOWMODE == SHOW_CAMERA) {
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			Log.d("Unity", "create " + imageUri);
			// EXTRA_OUTPUT makes the camera write the full image into imageUri, so the result
			// Intent is not read for image data.
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, REQUEST_CAMERA);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Only a gallery result updates imageUri; a camera result relies on the file URI set in
		// ShowCamera.
		if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
			try {
				imageUri = data.getData();
		        UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Picked");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			try {
				UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Picked");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (resultCode == RESULT_CANCELED) {
			UnityPlayer.UnitySendMessage(gameObjectName, "OnImagePicked", "Cancelled");
		}
		instance.finishActivity(requestCode);
		super.finish();
		Log.d("Unity", "finish");
	}

	/**
	 * Call only after OnImagePicked reports "Picked". The image is read through the content
	 * resolver, which opens both the gallery's content URI and the camera's file URI.
	 */
	public static void CreateBitmap() {
		try{
			InputStream is = UnityPlayer.currentActivity.getContentResolver().openInputStream(imageUri);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// This first pass reads only the size and uses up the stream, so the stream is opened
			// again below.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opt);
			is.close();
			int inSampleSize = 1,
			    height = opt.outHeight,
			    width = opt.outWidth;
			is = UnityPlayer.currentActivity.getContentResolver().openInputStream(imageUri);
			if (height <= maxHeight && width <= maxWidth) {
        		bitmap = BitmapFactory.decodeStream(is);
			} else {
		        // The factor comes from the shorter side: 2000x1500 with limits of 512 gives
		        // round(1500/512.0) = round(2.93) = 3.
		        if(width>height){
		            inSampleSize = Math.round(height/(float)maxHeight);
		        }else{
		            inSampleSize = Math.round(width/(float)maxWidth);
		        }
				opt = new BitmapFactory.Options();
		        opt.inSampleSize = inSampleSize;
		        bitmap = BitmapFactory.decodeStream(is, null, opt);
			}
			is.close();
			
			int rWidth = bitmap.getWidth();
			int rHeight = bitmap.getHeight();
			
			// Row-major with stride rWidth, so pixel (x, y) sits at index y*rWidth + x.
			pixels = new int[rWidth * rHeight];
			
			bitmap.getPixels(pixels, 0, rWidth, 0, 0, rWidth, rHeight);
		}
		
		catch(Exception e){
			Log.d("Unity", e.toString());
			e.printStackTrace();
			// No image: Unity reads no pixels and a size of 0, not the previous image.
			ReleaseBitmap();
		}		
	}
}
