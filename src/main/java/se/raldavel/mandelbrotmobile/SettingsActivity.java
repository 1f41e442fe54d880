package se.raldavel.mandelbrotmobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences in res/xml/prefs.xml; they are stored in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
