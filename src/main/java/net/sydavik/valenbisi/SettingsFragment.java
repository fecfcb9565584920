package net.sydavik.valenbisi;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings screen. Changes are stored in the default shared preferences, and MainActivity reloads
 * them when back leaves this screen.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity mActivity = (MainActivity) getActivity();
		mActivity.setLastState(MainActivity.states.Settings);
		mActivity.setTitle(getResources().getString(R.string.settings));
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.preferences);
	}
}
