/*
 * Loads the settings from XML and fills the navIndex list in code, so its entries and values must
 * stay paired by position.
 */
package activities.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import me.almetia.R;

/**
 * The user's settings, stored in the default shared preferences where SyncOperator and
 * HomeScreen read them.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The values are HomeScreen's drawer positions of its channel and post lists.
		ListPreference navIndex = (ListPreference) findPreference("navIndex");
		navIndex.setEntries(new String[] { "All Channels", "Subscribed Channels", "Managed Channels",
				"Important Channels", "All Posts", "Subscribed Posts", "Managed Posts", "Starred Posts",
				"Events" });
		// Choosing "All Posts" stores the string "8". ListPreference keeps its values as strings,
		// and positions 6 and 7 are simply not offered.
		navIndex.setEntryValues(new String[] { "2", "3", "4", "5", "8", "9", "10", "11", "12" });
	}
}
