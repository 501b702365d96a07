/*
 * Reads and writes the sound on/off flag in the private "UserPreferences" shared preferences
 * through one lazily created instance, defaulting to enabled when the flag was never stored.
 */
package com.jalnenia.trivias.DAO.Reader.Settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsDAO {

	private static SettingsDAO sInstance;

	public static SettingsDAO getInstance(Context context) {
		  // Return the instance
		if(sInstance==null){
			sInstance = new SettingsDAO();
		}
		return sInstance;
	}
	
	public boolean isSoundEnabled(Context context){
		
		SharedPreferences sh = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		
		return sh.getBoolean("SETTINGS_SOUND", true);
	}
	
	public void setSound(boolean value,Context context){
		
		SharedPreferences sh = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sh.edit();
		
		editor.putBoolean("SETTINGS_SOUND", value);
		
		// commit() writes synchronously, so a read straight afterwards sees the new value.
		editor.commit();		
	}
}
