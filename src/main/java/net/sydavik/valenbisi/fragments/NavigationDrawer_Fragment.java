/*
 * Builds the navigation drawer's contents: two buttons that swap the main content area for the
 * nearby-stations list or the map, and a lower list with settings and rate-app entries. Each entry
 * closes the drawer through the activity stored in a static field by onCreate.
 */
package net.sydavik.valenbisi.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import net.sydavik.valenbisi.MainActivity;
import net.sydavik.valenbisi.R;

public class NavigationDrawer_Fragment extends Fragment {
	LinearLayout portTablesListLayout;
	int selectedItem = -1;
	
	/**
	 * Static, set in onCreate, so the click listeners can reach the activity's drawer and settings
	 * methods.
	 */
	public static MainActivity mActivity;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mActivity = (MainActivity) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.navigation_drawer_layout, container, false);
		
		// populate list of possible shortcuts to other points
		populateOthersList((LinearLayout) rootView.findViewById(R.id.navigationdrawer_others_list_linearlayout));
		
		Button nearStationsButton = (Button) rootView.findViewById(R.id.navigationdrawer_nearstations_button);
		nearStationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fManager = getFragmentManager();
				// replace drops whatever fragment is in main_fragment_content, so only one content
				// fragment is shown at a time.
				fManager.beginTransaction().replace(R.id.main_fragment_content, new NearStations_Fragment()).commit();
				
				// The button is marked pressed before the drawer closes, as a visual cue of the
				// chosen entry.
				v.setPressed(true);
				mActivity.closeDrawer();
			}
		});
		
		Button showMapButton = (Button) rootView.findViewById(R.id.navigationDrawer_showMap_button);
		showMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				// A new map fragment is created on each tap, which resets its markers and
				// selection in onCreate.
				fragmentManager.beginTransaction().replace(R.id.main_fragment_content, new Map_MapFragment()).commit();
				
				v.setPressed(true);
				mActivity.closeDrawer();
			}
		});
		return rootView;
	}
	
	/**
	 * Populate the lower part of the drawer with 'other' useful entries
	 */
	public void populateOthersList(LinearLayout list) {
		// Clearing first keeps entries from being added twice if this runs again for the same
		// layout.
		list.removeAllViews();
		// settings?
		LinearLayout settingsEntryView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.navigation_drawer_button_latout, null);
		Button settingsButton = (Button) settingsEntryView.findViewById(R.id.button1);
		settingsButton.setText(getString(R.string.settings));
		settingsButton.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_preferences, 0, 0, 0);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.showPreferencesFragment();
				
				v.setPressed(true);
				mActivity.closeDrawer();
			}
		});
		list.addView(settingsEntryView);
		
		// rate app?
		LinearLayout rateEntryView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.navigation_drawer_button_latout, null);
		Button rateButton = (Button) rateEntryView.findViewById(R.id.button1);
		rateButton.setText(getString(R.string.button_navigationDrawer_rateApp));
		rateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_good, 0, 0, 0);
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The intent carries the app's market URI as its data, used to reach its store
				// page.
				Intent intent = new Intent();
				intent.setData(Uri.parse("market://details?id=net.sydavik.valenbisi"));
				startActivity(intent);
				
				mActivity.closeDrawer();
			}
		});
		list.addView(rateEntryView);
	}
}
