/*
 * Hosts the app's screens: a navigation drawer, and a main area that shows the nearest-stations
 * list, the map or the settings fragment according to lastState. A Handler-driven runnable starts
 * a download when the activity resumes and repeats it every PREF_DATA_UPDATE_TIME ms until pause
 * or stop. Each result reaches notifyEntriesChanged, which replaces packEntries and sends a local
 * broadcast. The activity also holds state that others read and write through its accessors: the
 * current filter, the selected station, the sorted station list and the favourite IDs. The
 * favourite IDs are kept both in the "settings" preferences file and in the saved instance state.
 */
package net.sydavik.valenbisi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

import net.sydavik.valenbisi.fragments.Map_MapFragment;
import net.sydavik.valenbisi.fragments.NavigationDrawer_Fragment;
import net.sydavik.valenbisi.fragments.NearStations_Fragment;

public class MainActivity extends ProgressActivity { 
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState, so the two must keep
	 * using the same constants.
	 */
	protected static final String SAVEINSTANCE_FAVOURITES_KEY = "SAVEINSTANCE_FAVOURITES_KEY";
	protected static final String SAVEINSTANCE_LASTSTATE_KEY = "LASTSTATE_KEY";
	protected static final String SAVEINSTANCE_PACKENTRIES_KEY = "PACKENTRIES_KEY";
	protected static final String SAVEINSTANCE_SELECTEDSTATION_KEY = "SELECTEDSTATION_KEY";

	
	/**
	 * Starts as an empty package so it is not null before the first download; it is replaced whole
	 * on each new result and on restore.
	 */
	public StationEntryPackage packEntries=new StationEntryPackage(new ArrayList<StationEntry>());

	ActionBarDrawerToggle drawerToggle;
	Menu actionbarMenu;
	/**
	 * Row picked in the open filters dialog; it becomes the filter only when OK is pressed.
	 */
	filters newFilter;
	
	Location lastLocation;
	/**
	 * Milliseconds between automatic downloads, read from pref_DataUpdateTime.
	 */
	protected long PREF_DATA_UPDATE_TIME;
	protected long PREF_LOCATION_UPDATE_TIME;
	private int PREF_LOCATION_UPDATE_PRIORITY;
	private boolean PREF_ANIMATION;
	private states PREF_PREFERRED_FRAGMENT;
	
	
	/**
	 * Screen that onResume builds; loadPreferences resets it to the preferred screen.
	 */
	private states lastState=states.Nearest;

	private filters filter=filters.ALL;
	
	
	NavigationDrawer_Fragment nDrawer;
	
	Handler timerHandler = new Handler();
	


	// Downloads the station data and reschedules itself
	Runnable timerRunnable = new Runnable() {

	    @Override

	    public void run() {
	    	
			// Shows the progress bar that notifyEntriesChanged hides once data arrives.
			getProgressBar().setVisibility(View.VISIBLE);
	    	new Helpers.DownloadStationsTask(MainActivity.this).execute();
	        // Reposting itself keeps the cycle going, and onPause and onStop remove the pending
	        // post to end it. Each run starts a new task whether or not the previous one has
	        // finished.
	        timerHandler.postDelayed(this, PREF_DATA_UPDATE_TIME);
	    }
	};
	

	/**
	 * Cleared to null whenever the filter changes.
	 */
	private ArrayList<Mergesort.DistanceHelper> orderedStationsIDs;
	/**
	 * Starts at -1 and survives recreation through the saved instance state.
	 */
	private int selectedStationID=-1;
	private ArrayList<String> favoritesStations;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
			
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the fragment container and drawer below are looked up.
		setContentView(R.layout.activity_main);			

		getProgressBar().setVisibility(View.INVISIBLE);
		
        // Put the navigation drawer content in place
		nDrawer=new NavigationDrawer_Fragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.left_drawer_framelayout, nDrawer);
        transaction.commit();
        
	
		

		// The toggle links the action bar home button to the drawer. onPostCreate syncs its icon,
		// and onOptionsItemSelected passes it clicks first.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawer, R.drawable.ic_drawer, R.string.app_name, R.string.app_name);
		drawer.setDrawerListener(drawerToggle);
		
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		
		//show Drawer when is the First Time
		if (Helpers.isTheFirstTime(this)){
			// The flag is cleared right after, so the drawer opens by itself only on the first
			// launch.
			drawer.openDrawer(Gravity.LEFT);
			Helpers.setIsTheFirstTime(this);
		}

		
		// Starts empty; onRestoreInstanceState may replace it and onResume merges in the stored
		// favourites.
		setFavoritesStations(new ArrayList<String>());
		
		// With readAgain false, the XML defaults are written only if they have never been set, so
		// the reads in loadPreferences find values.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		loadPreferences();
	}

	
	
	
	/**
	 * List preferences hold numbers as strings, so each is parsed with Integer.parseInt, and the
	 * given defaults apply when a key is absent. It ends by making the preferred screen the
	 * current one, so calling it also changes which fragment onResume shows.
	 */
	public void loadPreferences(){
		// Loading preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		PREF_DATA_UPDATE_TIME=Integer.parseInt(sharedPref.getString("pref_DataUpdateTime", "60000"));
		
		setLOCATION_UPDATE_TIME(Integer.parseInt(sharedPref.getString("pref_LocationRequestInterval", "60000")));
		setLOCATION_UPDATE_PRIORITY(Integer.parseInt(sharedPref.getString("pref_LocationRequestPriority", "100")));
		
		setPREF_ANIMATION(sharedPref.getBoolean("pref_animation", true));
		int fragmentType=Integer.parseInt(sharedPref.getString("pref_defaultFragment", "0"));
			
		// 1 selects the map; 0 and any other value select the nearest-stations list.
		switch(fragmentType){
		case 1:
			PREF_PREFERRED_FRAGMENT=states.Map;
			break;
		default:
			PREF_PREFERRED_FRAGMENT=states.Nearest;
			break;
	
		}
		lastState=PREF_PREFERRED_FRAGMENT;
	}
		

	/**
	 * Each value maps to one fragment in onResume.
	 */
	public enum states
	{
		  Nearest , Map, Settings    
	}

	
	/**
	 * Also called after a filter change to redraw with the current data. The broadcast intent
	 * carries only its action, with no extras.
	 */
	public void notifyEntriesChanged(StationEntryPackage pack){
		
		this.packEntries=pack;		
		Intent intent = new Intent(Helpers.BROADCAST_EVENT_NEWDATA_TAG);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		getProgressBar().setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Returns false and writes nothing when the ID is already present. Otherwise the whole list is
	 * stored again in the "settings" file.
	 */
	public boolean addStationToFavorites(String ID){
		if (!getFavoritesStations().contains(ID)) {
			getFavoritesStations().add(ID);
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
			editor.putString("FAVORITES_LIST", generateFavouritesString());
			editor.commit();
		
	    	Toast toast = Toast.makeText(this, getString(R.string.favourites_added), Toast.LENGTH_SHORT);
	    	toast.show();
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Merges the stored IDs into the current list without duplicates. It never removes an ID. The
	 * empty piece before the leading ";" is no ID and is skipped.
	 */
	public void readFavorites() {
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		String favList = settings.getString("FAVORITES_LIST", "");
		String[] stations = favList.split(";");
		for (int i=0; i<stations.length; i++) {
			if (stations[i].length()>0 && !getFavoritesStations().contains(stations[i])) getFavoritesStations().add(stations[i]);
		}
		}
	
	/**
	 * Mirror of addStationToFavorites: it returns false with no write when the ID is absent, and
	 * otherwise stores the list without that ID.
	 */
	public boolean removeStationFromFavorites(String ID){	
		if (getFavoritesStations().contains(ID)) {		
			getFavoritesStations().remove(ID);
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("FAVORITES_LIST", generateFavouritesString());
	        editor.commit();
	        
	    	Toast toast = Toast.makeText(this, getString(R.string.favourites_removed), Toast.LENGTH_SHORT);
	    	toast.show();
	        return true;
		}
		else return false;
	}
	
	/**
	 * Puts ";" before every ID, so an empty list gives the empty string and IDs 12 then 7 give
	 * ";12;7".
	 */
	private String generateFavouritesString() {
		String line = "";
		for (String s : getFavoritesStations()) {
			line = line + ";" + s;
		}
		return line;
	}
	
	/**
	 * Saves the data package, screen, favourites and selected station so a recreated activity has
	 * data before its first download.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable(SAVEINSTANCE_PACKENTRIES_KEY, packEntries);
		savedInstanceState.putSerializable(SAVEINSTANCE_LASTSTATE_KEY, getLastState());
		savedInstanceState.putSerializable(SAVEINSTANCE_FAVOURITES_KEY, getFavoritesStations());
		savedInstanceState.putInt(SAVEINSTANCE_SELECTEDSTATION_KEY, selectedStationID);
	}

	
	/**
	 * Runs after onCreate, so these values replace the empty favourites and the screen chosen by
	 * loadPreferences; onResume then builds the fragment for the restored screen.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		packEntries=(StationEntryPackage)savedInstanceState.getSerializable(SAVEINSTANCE_PACKENTRIES_KEY);
		setLastState((states)savedInstanceState.getSerializable(SAVEINSTANCE_LASTSTATE_KEY));
		setSelectedStationID(savedInstanceState.getInt(SAVEINSTANCE_SELECTEDSTATION_KEY));
		setFavoritesStations((ArrayList<String>)savedInstanceState.getSerializable(SAVEINSTANCE_FAVOURITES_KEY));
	}

	
	@Override
    public void onPause() {
    super.onPause();

	// Stops the download cycle while the activity is not in front; onResume starts it again.
	timerHandler.removeCallbacks(timerRunnable);

    }

    @Override
	protected void onStop() {
    	super.onStop();
    	// removeCallbacks does nothing when onPause has already removed the post.
    	timerHandler.removeCallbacks(timerRunnable);
	}
	
	@Override
	public void onResume(){
		super.onResume();	
		// Merges the stored favourites into the list in memory; IDs held only in memory are kept.
		readFavorites();
		checkGooglePlayServicesAvailability();
		// The first download starts 120 ms after resuming.
		timerHandler.postDelayed(timerRunnable, 120l);
    	
    	Fragment newFragment = null;
	
    	
		// A new fragment is built on every resume and replaces whatever the content area held.
		switch (this.getLastState()){
		case Nearest:
			newFragment=new NearStations_Fragment();
			break;
		case Map:
			newFragment=new Map_MapFragment();
			break;
		case Settings:
			newFragment=new SettingsFragment();
			break;
		}       
    	
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_content, newFragment);
        transaction.commit();
		
	}
	


	public void setTitle(String string) {
		this.getSupportActionBar().setTitle(string);	
	}


	public StationEntryPackage getEntriesPackage() {
		return this.packEntries;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu);
		this.actionbarMenu=menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		switch(item.getItemId()) {
		case R.id.menu_action_update_data:
	        // Runs the download at once through the same runnable, which then schedules itself
	        // again.
	        timerHandler.postDelayed(timerRunnable, 0);
			return true;
		case R.id.menu_action_filters:
			showFiltersDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	

	/**
	 * The row listener only records the pick in newFilter; the OK listener applies it, and cancel
	 * drops it.
	 */
	public void showFiltersDialog() {
		// A pick left from a cancelled dialog does not carry over: the dialog opens on the filter
		// in use.
		newFilter=getFilter();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.filters_title);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) { 
				// Nothing happens when the pick equals the current filter, or before the options
				// menu exists, since the icon is changed through actionbarMenu.
				if (actionbarMenu!=null && newFilter!=null && newFilter!=getFilter()){

					switch (newFilter) {
					case ALL:
						setFilter(filters.ALL);
						actionbarMenu.findItem(R.id.menu_action_filters).setIcon(R.drawable.ic_action_settings);
						break;
					case FREE_SPACE:
						setFilter(filters.FREE_SPACE);
						actionbarMenu.findItem(R.id.menu_action_filters).setIcon(R.drawable.filters_greenred);
						break;
					case BIKES:
						setFilter(filters.BIKES);
						actionbarMenu.findItem(R.id.menu_action_filters).setIcon(R.drawable.filters_greenblue);
						break;
					case FAVOURITES:
						setFilter(filters.FAVOURITES);
						actionbarMenu.findItem(R.id.menu_action_filters).setIcon(R.drawable.ic_action_favorite_on);	
						break;
					default: break;
					}
					
					// Clears the sorted list and sends the current package again, so the data
					// broadcast fires under the new filter without a download.
					setOrderedStationsIDs(null);
					notifyEntriesChanged(packEntries);
				}
			} 
		});    
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) { 

			} 
		});
		    
		// The checked row is the current filter's ordinal, so the rows of filters_array must
		// follow the order of the filters enum; rows 0 to 3 map back to it in the switch below.
		builder.setSingleChoiceItems(R.array.filters_array, getFilter().ordinal(), new DialogInterface.OnClickListener() { 
		    public void onClick(DialogInterface dialog, int which) { 
		    	switch (which) {
		    	case 0:
		    		newFilter=filters.ALL;
		    		break;
		    	case 1:
		    		newFilter=filters.FREE_SPACE;
		    		break;
		    	case 2:
		    		newFilter=filters.BIKES;
		    		break;
		    	case 3:
		    		newFilter=filters.FAVOURITES;
		    		break;
		    		default: break;
		    	}
		    } 
		}
		);
		    
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * Order matters: ordinal() picks the checked row in the filters dialog.
	 */
	public enum filters
	{
		  ALL, FREE_SPACE, BIKES, FAVOURITES; 
	}

	public void closeDrawer() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawers();
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Synchronize the toggle state after onRestoreInstanceState has occurred.
	    drawerToggle.syncState();
	}
	
	
    public void setTitle(CharSequence title) {
        getActionBar().setTitle(title);
    }




	public int getSelectedStationID() {
		return selectedStationID;
	}

	public void setSelectedStationID(int selectedStationID) {
		this.selectedStationID = selectedStationID;
	}




	public states getLastState() {
		return lastState;
	}




	public void setLastState(states lastState) {
		this.lastState = lastState;
	}

	
	

	@Override
	public void onBackPressed() {
		
		
		
		// Back from the map or settings shows the nearest-stations list instead of leaving; only
		// from that list does the default back handling run.
		if (lastState!=states.Nearest){
			

			// Leaving settings reads the preferences again so changes take effect. This also
			// resets lastState to the preferred screen.
			if (lastState==states.Settings) loadPreferences();
			
	    	Fragment newFragment = new NearStations_Fragment();
	    	
	        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.main_fragment_content, newFragment);
	        transaction.commit();
			
		
		}
		else {
			super.onBackPressed();
		}

	}


	
	  /** Check that Google Play services is available, 
	  * showing an error dialog if not. */
	public void checkGooglePlayServicesAvailability() {
		
	  // Check that Google Play services is available
	  int resultCode =
	   GooglePlayServicesUtil.
	    isGooglePlayServicesAvailable(this);
	  // On failure, a non-cancelable error dialog is shown when the library supplies one;
	  // otherwise nothing is shown.
	  if (ConnectionResult.SUCCESS != resultCode) {
	   // Google Play services was not available for some reason
	   // resultCode holds the error code
	   Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 69);
	   // If Google Play services can provide an error dialog
	   // Show the error dialog
	   	if (errorDialog!=null) {
	   		errorDialog.setCancelable(false);
	   		errorDialog.show();
	   	}
	  }
	}


	/**
	 * Replaces the main content with settings without changing lastState here.
	 */
	public void showPreferencesFragment() {
	       
    	Fragment newFragment = new SettingsFragment();
    	
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_content, newFragment);
        transaction.commit();
		
	}




	public ArrayList<String> getFavoritesStations() {
		return favoritesStations;
	}




	public void setFavoritesStations(ArrayList<String> favoritesStations) {
		this.favoritesStations = favoritesStations;
	}




	public filters getFilter() {
		return filter;
	}




	public void setFilter(filters filter) {
		this.filter = filter;
	}




	public ArrayList<Mergesort.DistanceHelper> getOrderedStationsIDs() {
		return orderedStationsIDs;
	}




	public void setOrderedStationsIDs(ArrayList<Mergesort.DistanceHelper> orderedStationsIDs) {
		this.orderedStationsIDs = orderedStationsIDs;
	}




	public long getLOCATION_UPDATE_TIME() {
		return PREF_LOCATION_UPDATE_TIME;
	}




	public void setLOCATION_UPDATE_TIME(long lOCATION_UPDATE_TIME) {
		PREF_LOCATION_UPDATE_TIME = lOCATION_UPDATE_TIME;
	}




	public int getLOCATION_UPDATE_PRIORITY() {
		return PREF_LOCATION_UPDATE_PRIORITY;
	}




	public void setLOCATION_UPDATE_PRIORITY(int lOCATION_UPDATE_PRIORITY) {
		PREF_LOCATION_UPDATE_PRIORITY = lOCATION_UPDATE_PRIORITY;
	}




	public boolean isPREF_ANIMATION() {
		return PREF_ANIMATION;
	}




	public void setPREF_ANIMATION(boolean pREF_ANIMATION) {
		PREF_ANIMATION = pREF_ANIMATION;
	}




}
