/*
 * Stores two nullable strings, an attraction id and a user value, in one private SharedPreferences
 * file held in a static field. initialize must run before any getter or setter; until then the
 * field is null and each call throws a NullPointerException.
 */
package br.com.branenix.carnavalrio2018.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    public static final String PREFS_ATTRACTION_ID = "PREFS_ATTRACTION_ID";
    public final static String PREFS_USER = "PREFS_USER";
    private static final String SHARED_PREFERENCES_CARNAVAL = "shared_preference_manager";
    private static SharedPreferences sSharedPreferences;
    
    /**
     * Returns null when no id has been stored yet.
     */
    public static String getAttractionIdPrefs() {
        return sSharedPreferences.getString(PREFS_ATTRACTION_ID, null);
    }
    
    public static String getStringPrefs() {
        return sSharedPreferences.getString(PREFS_USER, null);
    }
    
    /**
     * Calling this again just replaces the stored handle with one for the same named file.
     */
    public static void initialize(Context context) {
        sSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_CARNAVAL, Context.MODE_PRIVATE);
    }
    
    /**
     * apply writes asynchronously, so the value is visible to the getter at once but may not be on
     * disk yet; passing null removes the key.
     */
    public static void setAttractionIdPrefs(String id) {
        sSharedPreferences.edit().putString(PREFS_ATTRACTION_ID, id).apply();
    }
    
    public static void setStringPrefs(String user) {
        sSharedPreferences.edit().putString(PREFS_USER, user).apply();
    }
}
