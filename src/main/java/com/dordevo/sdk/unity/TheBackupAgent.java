/*
 * Android backup agent that registers a SharedPreferencesBackupHelper for the preferences file
 * PersistentService writes, under the key "fgc_prefs", so the stored user list is included in the
 * app's backup. Unity can repeat the registration with AddHelper and call RequestBackup to tell
 * the backup manager that the data changed. Both hop onto the UI thread of Unity's current
 * activity.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class TheBackupAgent extends BackupAgentHelper {
	
	static final String PREFS_BACKUP_KEY = "fgc_prefs";
	
	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PersistentService.PREFS);
		addHelper(PREFS_BACKUP_KEY, helper);
	}
	
	/**
	 * Repeats the onCreate registration under the same key, using the application context of
	 * Unity's activity.
	 */
	public void AddHelper() {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = a.getApplicationContext();
				SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(context, PersistentService.PREFS);
				addHelper(PREFS_BACKUP_KEY, helper);
				Log.d("Unity", "Backup AddHelper");
			}
		});
	}
	
	public void RequestBackup() {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = a.getApplicationContext();
				BackupManager bm = new BackupManager(context);
				// dataChanged only schedules a backup; the system decides when the registered
				// helper runs.
				bm.dataChanged();
				Log.d("Unity", "Backup RequestBackup");
			}
		});
	}
}
