/*
 * Abstract base that reads and writes typed values in the app's default SharedPreferences,
 * committing each write at once.
 */
package com.synerex.libs.sys.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class Preferences {
	
	private SharedPreferences preferences = null;
	
	public Preferences(Context context){
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean getBoolean(String key){
		// A missing boolean key reads as true here, unlike the zero and empty-string defaults of
		// the other single-argument getters.
		return getBoolean(key, true);
	}
	
	public boolean getBoolean(String key, boolean defValue){
		return preferences.getBoolean(key, defValue);
	}
	
	public void putBoolean(String key, boolean value){
		// commit writes synchronously and blocks the caller until the value is stored.
		preferences.edit().putBoolean(key, value).commit();
	}
	
	public String getString(String key){
		return getString(key,"");
	}
	
	public String getString(String key, String defValue){
		return preferences.getString(key,defValue);
	}
	
	public void putString(String key, String value){
		preferences.edit().putString(key, value).commit();
	}
	
	
	public long getLong(String key){
		return preferences.getLong(key, 0);
	}
	
	public void putLong(String key, long value){
		preferences.edit().putLong(key, value).commit();
	}
	
	public int getInt(String key){
		return getInt(key, 0);
	}
	
	public int getInt(String key, int def_value){
		return preferences.getInt(key, def_value);
	}
	
	public void putInt(String key, int value){
		preferences.edit().putInt(key, value).commit();
	}
	
	/**
	 * Exposes the underlying store for types or batched edits that the wrappers don't cover.
	 */
	public SharedPreferences getPreferences(){
		return preferences;
	}
	
}
