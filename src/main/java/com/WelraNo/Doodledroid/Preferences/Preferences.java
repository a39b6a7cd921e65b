/*
 * Shows the settings screen from an XML resource, stored in the private shared preferences file
 * "DD", and keeps the screen-orientation list's summary showing the label of its chosen value,
 * both when the screen opens and whenever the user picks a new value.
 */
package com.WelraNo.Doodledroid.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.WelraNo.Doodledroid.R;

public class Preferences extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private ListPreference screenOrientationPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the name
		getPreferenceManager().setSharedPreferencesName("DD");
		// Name and mode are set before the XML is added, so the preferences it inflates read and
		// write "DD" rather than the default file.
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		
		addPreferencesFromResource(R.xml.preferences);
		
		screenOrientationPref = (ListPreference)findPreference("SCREEN_ORIENTATION");
		screenOrientationPref.setOnPreferenceChangeListener(this);
		
		SharedPreferences prefs = this.getSharedPreferences("DD", Context.MODE_PRIVATE);
		String pref = prefs.getString("SCREEN_ORIENTATION", String.valueOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR));
		
		// The summary is the entry label at the index of the stored value; with nothing stored,
		// the sensor-orientation constant is used as the value.
		screenOrientationPref.setSummary(screenOrientationPref.getEntries()[screenOrientationPref.findIndexOfValue(pref)]);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference == screenOrientationPref) {
			screenOrientationPref.setSummary(screenOrientationPref.getEntries()[screenOrientationPref.findIndexOfValue((String) newValue)]);
		}
		
		// Returning true lets the list store the new value.
		return true;
	}
}
