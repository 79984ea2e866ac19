package com.velrevo.taxi.driver.timisoara;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that TaxiService reads: user name, password, dispatcher host and port.
 */
public class PrefActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
