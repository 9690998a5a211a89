/*
 * Stores the dream-screen settings and shows a preference screen for them. The static getters read
 * the same default SharedPreferences that the screen edits, and fall back to defaults when a key
 * is absent.
 */
package com.nortetra.dhammapada;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;


public class DreamConfigure extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static int getChapterVerse(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("dream_chapter_verse", 0);
    }

    public static int getUpdateInterval(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String s = sp.getString("dream_update_interval", "30");
        // The list preference stores its value as a string, so it is parsed here. The default "30"
        // applies when the key is unset, and a non-numeric stored value throws
        // NumberFormatException.
        return Integer.parseInt(s);
    }

    public static boolean isScreenBright(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("dream_screen_bright", false);
    }

    public static void setChapterVerse(Context context, int chapverse) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("dream_chapter_verse", chapverse);
        // commit writes synchronously, so a read right afterwards sees the new value.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it.
        SettingsActivity.applyTheme(this, this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.dreamPreferences);
        // Registered here and removed in onDestroy, so the interval summary follows each new
        // choice.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        SettingsActivity.updateSummary((ListPreference)findPreference("dream_update_interval"));
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (key.equals("dream_update_interval")) {
            SettingsActivity.updateSummary((ListPreference)findPreference(key));
        }
    }
}
