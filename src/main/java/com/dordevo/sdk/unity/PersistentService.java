/*
 * Keeps one user-list string in a private SharedPreferences file under a single key. saveUserList
 * passes the UTF-8 bytes through Encryptor with a key made from the seed string and stores them as
 * text. loadUserList parses that text back to bytes, decrypts it with a key from the same seed and
 * returns the string. Errors in either method are logged and not rethrown.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

public class PersistentService {

	private static final String KEY_USERLIST = "key_fgc_userlist";
	
	/**
	 * Package-visible so TheBackupAgent backs up this same file.
	 */
	static final String PREFS = "fgc_user_preferences";
	
	public static String loadUserList(String seedString) throws GeneralSecurityException {
		String userList = null;
		
		try {
			
			Activity ac = UnityPlayer.currentActivity;
			Context context = ac.getApplicationContext();
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
			String enc = prefs.getString(KEY_USERLIST, null);
			
			
			
			if (enc != null) {
				
				// Reverses Arrays.toString: "[12, -3]" becomes "12, -3" and then bytes 12 and -3.
				// A stored "[]" leaves one empty string, which parseByte rejects, so control
				// reaches the catch.
				enc = enc.substring(1, enc.length()-1);
				String[] encArray = enc.split(", ");
				byte[] buffurArray = new byte[encArray.length];
				for (int i = 0; i<encArray.length; i++) {
					buffurArray[i] = Byte.parseByte(encArray[i]);
				}
				Key key = Encryptor.getKey(seedString.getBytes());
				byte[] decurptedBule = Encryptor.decrypt(buffurArray, key);
				userList = new String(decurptedBule,"UTF-8");
			}

		} catch (Exception e) {
			Log.d("Unity", e.toString());
		}
		
		// Null when nothing is stored or when any step above throws.
		return userList;
	}
	
	public static void saveUserList(String userList, String seedString) throws GeneralSecurityException {
		
		try {
			Activity ac = UnityPlayer.currentActivity;
			Context context = ac.getApplicationContext();
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = prefs.edit();
			Key key = Encryptor.getKey(seedString.getBytes());
			
			byte[] planeArray = userList.getBytes("UTF-8");
			byte[] encryptArray = Encryptor.encrypt(planeArray, key);
			
			
			// Stored as readable decimal text such as "[12, -3]", the format loadUserList parses.
			String saveThis = Arrays.toString(encryptArray);
			editor.putString(KEY_USERLIST, saveThis);
			
			// commit writes before returning; its boolean result is not checked.
			editor.commit();
			 
		} catch (Exception e) {
			Log.d("Unity", e.toString());
		}
	}
}
