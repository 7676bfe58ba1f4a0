/*
 * Only inflates R.xml.preferences. PreferenceActivity saves each change itself, so the next search
 * sees it without a restart.
 */
package com.mellavel.cctube;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The search filters that YoutubeConnector.search reads from the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
