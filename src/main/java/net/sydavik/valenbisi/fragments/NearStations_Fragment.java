/*
 * Shows the bike stations nearest to the device as a list of cards, ordered by distance. A
 * location client connected in onStart feeds onLocationChanged, which looks up the street address,
 * re-sorts the stations and refills the cards; a local "new data" broadcast also refills them. The
 * distance-ordered list is cached in the activity and reused, so sort refreshes distances in place
 * instead of rebuilding it. fillStationsCards works on a background thread and hands view changes
 * to the UI thread: first trimming surplus cards, then one posted update per card, which creates
 * cards as needed. The static mActivity is shared by the static sort and filter helpers.
 */
package net.sydavik.valenbisi.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sydavik.valenbisi.Helpers;
import net.sydavik.valenbisi.MainActivity;
import net.sydavik.valenbisi.Mergesort;
import net.sydavik.valenbisi.ProgressBarAnimation;
import net.sydavik.valenbisi.R;
import net.sydavik.valenbisi.StationEntry;

public class NearStations_Fragment extends Fragment implements
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener{
    /**
     * Null until the first location arrives; replaced only when latitude or longitude differs.
     */
    Location mCurrentLocation;
	/**
	 * Card views in display order: card i shows the station at position i of the sorted list.
	 * Rebuilt for each new view.
	 */
	ArrayList<View> cardsList;
	/**
	 * Cards to show; starts at 3 and grows by 3 per "show more" click while below 50 (3, 6, …, 48,
	 * 51), so it tops out at 51. The instance is retained, so the count survives rotation.
	 */
	private int NUMBER_OF_CARDS = 3;
	/**
	 * Static so that sort and shouldEntryBeAdded can reach the activity.
	 */
	public static MainActivity mActivity;
	View rootView;
	LocationClient mLocationClient;
	LocationRequest mLocationRequest;
	
	/**
	 * Registered only between onResume and onPause, so data arriving while paused causes no
	 * refill.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			 fillStationsCards();
		    	 
		  }
		};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			mActivity = (MainActivity) getActivity();
			
			// This fragment serves as both connection and failure callback; connect happens in
			// onStart, disconnect in onStop.
			mLocationClient = new LocationClient(mActivity, this, this);
			
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(mActivity.getLOCATION_UPDATE_PRIORITY());
			Log.v("", " " + mActivity.getLOCATION_UPDATE_PRIORITY());
			mLocationRequest.setInterval(mActivity.getLOCATION_UPDATE_TIME());
		    // Updates come no more often than every 30000 ms, even if other clients ask for faster
		    // ones.
		    mLocationRequest.setFastestInterval(30000);
		
		// The fragment and its fields (location, client, card count) outlive configuration
		// changes, so onCreate runs only once.
		setRetainInstance(true);
		mActivity.setLastState(MainActivity.states.Nearest);

		// notify user if location service is disabled
		if (!isLocationEnabled(mActivity)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
			dialog.setTitle(getString(R.string.locationservice_dialog_title));
			dialog.setMessage(getString(R.string.locationservice_dialog_text));
			dialog.setPositiveButton(getString(R.string.enable_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					// open location settings
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mActivity.startActivity(myIntent);
				}
			});
			// Cancel just dismisses the dialog.
			dialog.setNegativeButton(getString(android.R.string.cancel),  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					
				}
			});
			dialog.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 rootView = inflater.inflate(R.layout.nearstations_fragment_layout, container, false);
		 // A retained instance gets no onCreate on the activity made after a rotation, so the
		 // reference is renewed here, where each activity gets this fragment's view.
		 mActivity = (MainActivity) getActivity();
		 mActivity.setTitle(getResources().getString(R.string.nearstations_fragment_title));
		 // A fresh list for the fresh view; cards from an earlier view belong to a layout no
		 // longer shown.
		 cardsList = new ArrayList<View>();
		 
		 // Returns early if no location is known yet; after a rotation the retained location lets
		 // cards appear at once.
		 fillStationsCards();
		 
		 Button b = (Button) rootView.findViewById(R.id.nearlocations_showmore_button);
		 b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(NUMBER_OF_CARDS < 50)
				{
					NUMBER_OF_CARDS+=3;
					fillStationsCards();
				}
			}
		}); 
		 
		// -1 clears any selection; showStationInfo later sets the chosen entry index.
		mActivity.setSelectedStationID(-1);
		 
        return rootView;
	}
	@Override 
	public void onResume() {
		super.onResume(); 
	LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver,new IntentFilter(Helpers.BROADCAST_EVENT_NEWDATA_TAG));
	 
	}
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
	/**
	 * Applies the activity's current filter: ALL keeps every station, FREE_SPACE needs at least
	 * one free dock, BIKES at least one bike, FAVOURITES needs the ID in the favourites. A station
	 * with 0 bikes passes ALL and FREE_SPACE (if docks are free) but fails BIKES.
	 */
	public static boolean shouldEntryBeAdded(StationEntry e)
	{
		return 
				(mActivity.getFilter() == MainActivity.filters.ALL) ||
				(mActivity.getFilter() == MainActivity.filters.FREE_SPACE && e.getfree() > 0) ||
				(mActivity.getFilter() == MainActivity.filters.BIKES && e.getAvailable() > 0) ||
				(mActivity.getFilter() == MainActivity.filters.FAVOURITES && mActivity.getFavoritesStations().contains(e.getID()));
	}
	/**
	 * Returns null when there are no entries. Without a cached list, builds one from the stations
	 * passing the filter. With a cached list, keeps the same set of stations and only recomputes
	 * their distances, so the filter is applied only when a list is built. Either way the list is
	 * ordered and stored back in the activity.
	 */
	public static ArrayList<Mergesort.DistanceHelper> sort(LatLng actualPosition)
	{
		ArrayList<Mergesort.DistanceHelper> list = null;
		ArrayList<Mergesort.DistanceHelper> aux;
		
		
		if(mActivity.getEntriesPackage() != null && mActivity.getEntriesPackage().getEntries().size() != 0)
		{
				aux = mActivity.getOrderedStationsIDs();
			
			if( aux == null )
			{
				list = new ArrayList<Mergesort.DistanceHelper>();
				for(int i = 0; i < mActivity.getEntriesPackage().getEntries().size(); i++)
				{
					StationEntry e = mActivity.getEntriesPackage().getEntries().get(i);
					
					if(shouldEntryBeAdded(e))
					{
						double distance = SphericalUtil.computeDistanceBetween(e.getLatLng(), actualPosition);
						list.add( new Mergesort.DistanceHelper(e.getID(), distance ));
					}
				}
			}
			else
			{
				// The cached object itself is updated and ordered, not a copy.
				list = aux;
				for(int i = 0; i < aux.size(); i++)
				{
					// IDs are strings, and station n sits at entries index n-1: ID "7" reads
					// entries.get(6).
					final int id = Integer.valueOf(aux.get(i).getID()) - 1;
					StationEntry e = mActivity.getEntriesPackage().getEntries().get( id );
					double distance = SphericalUtil.computeDistanceBetween(e.getLatLng(), actualPosition);
					list.get(i).setDistance(distance);
				}
			}
			// Any return value is ignored; the list stored next is the same object passed in.
			Mergesort.sort(list);
			mActivity.setOrderedStationsIDs(list);
		}
		return list;
	}
	public void showStationInfo(int i)
	{
		mActivity.setSelectedStationID(i);
		// The map fragment replaces this one and reads the selected ID set just before.
		getFragmentManager().beginTransaction().replace(R.id.main_fragment_content, new Map_MapFragment()).commit();
	}
	/* 	
	 *	Getting Address from Lattitude and Longitude
	 */
	public Address getAddressFromLocation(Context context, LatLng latlong) throws IOException {

		// Returns null for a null position or when the geocoder gives no match; IOException from
		// the geocoder reaches the caller.
		Address address = null;
		if (latlong != null) {
			double latitude = latlong.latitude;
			double longitude = latlong.longitude;

			// With at most one result, a size of exactly 1 is the success case.
			int maxResults = 1;
			Geocoder gc = new Geocoder(context, Locale.getDefault());
		
			List<Address> addresses = gc.getFromLocation(latitude, longitude,
					maxResults);
			
			if (addresses.size() == 1) {
				address = addresses.get(0);
			}
		}
		return address;
	}	
	/*  
	 *	 UpdateAddressText:	update the address text on the top of the listview 
	 */
	public void updateAddressText()
	{
		final TextView addressTextView = (TextView) rootView.findViewById(R.id.nearlocations_address_textview);
		if(addressTextView != null)
		{
		 // The geocoder may wait on the network, so the lookup runs off the UI thread and the text
		 // is posted back to the view.
		 new Thread(new Runnable() {
			@Override
			public void run() {
				String actualLocation = mActivity.getString( R.string.nearstations_fragment_actuallocation ) + " ";
				try
				{
					Address address;
					address = getAddressFromLocation(mActivity, new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude() ));
					// A null address throws NullPointerException here, so "no match" also ends in
					// the error text below.
					actualLocation+= address.getAddressLine(0);
				}
				catch (Exception e)
				{
					actualLocation = mActivity.getResources().getString(R.string.nearstations_fragment_erroraddress);
				}
				final String text = actualLocation;
				// post runs the setText on the UI thread, where views may be changed.
				addressTextView.post(new Runnable() {
					@Override
					public void run() {
						addressTextView.setText(text);
					}
				});
			}
		 }).start();
		}
	}
	/*  
	 *	 UpdateCardsText:	update the cards's text and starts the blink animation
	 *  INPUT: text to display and TextView to display the text
	 */
	public void updateCardsText(TextView textview, String text)
	{
		// Sets the text either way. Animations are on, the text differs and the old text is not
		// empty: only then does the card blink, so a newly created, empty card never blinks.
		if(textview != null)
		{
					
			if(mActivity.isPREF_ANIMATION())
			{
				
				if(textview.getText().toString().compareTo(text) != 0)
				{
			
					Animation blinkAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.blink_animation);
						
					if(textview.getText().toString().length() != 0)
					{
					textview.startAnimation(blinkAnimation);
					}
				}
			}
				textview.setText(text);
		}
	}
	/*  
	 *	 Latlng2Location:	converts from LatLng class to Location class
	 *  INPUT: a LatLong
	 *  OUTPUT: a location
	 */
	public Location latLng2Location(LatLng latlong)
	{
		// Only latitude and longitude are copied; no time, accuracy or bearing.
		Location loc = new Location("");
		loc.setLongitude(latlong.longitude);
		loc.setLatitude(latlong.latitude);
		return loc;
	}
	/*  
	 *	createCard:	inflate the xml card, adds it to the parent Layout and adds it to the cardsList ArrayList
	 */
	public void createCard()
	{
		// Each card is appended both to the layout and to cardsList, so positions in the two stay
		// equal.
		LinearLayout v = (LinearLayout) rootView.findViewById(R.id.startpage_main_linearlayout);
		
		
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// attachToRoot is false so the card gets the parent's layout params but is added
		// explicitly on the next line.
		View cView = inflater.inflate(R.layout.nearstations_station_card_layout, v, false);
				
		v.addView(cView);

		cardsList.add(cView);
		
		// fadein anim
		if(mActivity.isPREF_ANIMATION())
		{
		Animation fadeInAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.fadein_animation);
		cView.startAnimation(fadeInAnimation);
		}
	}
	/*  
	 *	 fillCardText: if the views are already created, update the text on every card
	 *  INPUT: the entry to show, the index of the card to update and the distance between you and the station
	 */
	public void fillCardText(final StationEntry entry, final int i, final double distance, final int index)
	{
		// getView post is used to queue the update of cards on the GUI thread
			if(getView() != null)
			{
			// Skipped entirely when the fragment has no view; otherwise runs later on the UI
			// thread.
			getView().post(new Runnable() {
				@Override
				public void run() {
			
					
				// Creates at most one card per call. The loop in fillStationsCards posts i = 0, 1,
				// 2… in order, so when cardsList holds 3 cards the update for i = 3 appends
				// exactly the card it needs.
				if(i > cardsList.size()-1)
				{
					createCard();
				}
				final TextView titleTextView = (TextView) cardsList.get(i).findViewById(R.id.card_station_title);
				TextView distanceTextView = (TextView) cardsList.get(i).findViewById(R.id.card_station_distance);
				TextView availabilityTextView = (TextView) cardsList.get(i).findViewById(R.id.card_stations_bikes);
				TextView freeSpacesTextView = (TextView) cardsList.get(i).findViewById(R.id.card_stations_free);
				
				
				ImageView statusImage = ((ImageView) cardsList.get(i).findViewById(R.id.card_station_status_image));
				
				
				FrameLayout frame = ((FrameLayout) cardsList.get(i).findViewById(R.id.card_porttable_framelayout));
				// Listeners are replaced on every refresh, so a reused card opens whichever
				// station now fills its slot.
				frame.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showStationInfo(index);
					}
				});
				CheckBox b = ((CheckBox) cardsList.get(i).findViewById(R.id.card_favorite_toggle));
				b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked)
						mActivity.addStationToFavorites(entry.getID());
							else mActivity.removeStationFromFavorites(entry.getID());
					}
				});
				// The listener is set first, so if this changes the box it calls add or remove
				// with the state the favourites already hold.
				b.setChecked(mActivity.getFavoritesStations().contains(entry.getID()));
				
				// Blue: bikes but no free docks (5 bikes, 0 free). Red: no bikes (0 bikes, 3 free;
				// also 0 and 0, since blue needs bikes). Green: everything else.
				if(entry.getAvailable() > 0 && entry.getfree() <= 0 )
				{
					statusImage.setImageResource(R.drawable.ic_blue_circle);
					titleTextView.setTextColor(getResources().getColor(R.color.blue));
				}
				else
				if(entry.getAvailable() == 0)
				{
					statusImage.setImageResource(R.drawable.ic_red_circle);
					titleTextView.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					statusImage.setImageResource(R.drawable.ic_green_circle);
					titleTextView.setTextColor(getResources().getColor(R.color.green));
				}
				
				updateCardsText(titleTextView,entry.getAddress());
				updateCardsText(distanceTextView, Integer.toString((int)distance)+ " " + getResources().getString(R.string.units_meters));
				updateCardsText(availabilityTextView,String.valueOf(entry.getAvailable()));
				updateCardsText(freeSpacesTextView,String.valueOf(entry.getfree()));
				
				
				// progress bar control
				ProgressBar pb = ((ProgressBar) cardsList.get(i).findViewById(R.id.progressBar1));
				if(pb != null)
				{							
					// Both max and progress are scaled by 100, so the ratio is unchanged: 4 bikes
					// and 6 free give max 1000, progress 400, or 40%.
					int total = entry.getfree() + entry.getAvailable();
					pb.setMax(100 * total);
					if(mActivity.isPREF_ANIMATION())
					{
							// Animates from the bar's current value, so a refresh slides between
							// old and new counts.
							ProgressBarAnimation anim = new ProgressBarAnimation(pb, pb.getProgress(), 100 * entry.getAvailable());
							anim.setDuration(1500);
							pb.startAnimation(anim);
					}
					else
					pb.setProgress(100*entry.getAvailable());
				}
				
				// Once a card is filled, its loading indicator is hidden and "show more" becomes
				// visible.
				cardsList.get(i).findViewById(R.id.card_porttable_progressBar).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.nearlocations_showmore_button).setVisibility(View.VISIBLE);
				}});
			}
	}
		/*  
		 *	 fillStationsCards: loop to add or update all the cards
		 */
		public void fillStationsCards()
		{	
			// nothing to show until we have a location and station data
			if(mCurrentLocation == null || mActivity.getEntriesPackage() == null) return;
			// Distance work and list access run off the UI thread; only the view changes are
			// handed back.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					ArrayList<Mergesort.DistanceHelper> aux;
					if(mActivity.getEntriesPackage() != null && mActivity.getEntriesPackage().getEntries().size() > 0)
					{	
						// Reuses the cached ordering; onLocationChanged re-sorts before calling
						// here, so the distances match the newest location.
						aux = mActivity.getOrderedStationsIDs();
						if(aux == null)
						// if not sorted, sort
							aux = sort(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()));
						final ArrayList<Mergesort.DistanceHelper> entriesSortedList = aux;
					
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Removes cards from the end while there are more cards than
								// stations, for example after a narrower filter leaves 2 stations
								// for 3 cards.
								while(entriesSortedList.size() < cardsList.size())
								{
											final int lastPos = cardsList.size()-1;
											
											((ViewGroup)cardsList.get(lastPos).getParent()).removeView(cardsList.get(lastPos));
											cardsList.remove(lastPos);
								
								}
								Button showmore_button = (Button)rootView.findViewById(R.id.nearlocations_showmore_button);
								// Disabled when the stations can't fill the current card count: 2
								// stations with 3 cards disables it.
								if(entriesSortedList.size() < NUMBER_OF_CARDS ){
									showmore_button.setEnabled(false);
								}
								else showmore_button.setEnabled(true);
								
							}
						});
						
						// E.g. 3 cards and 2 stations fill only 2 cards.
						int limit = Math.min(NUMBER_OF_CARDS,entriesSortedList.size());
						for( int i = 0; i < limit; i++)
						{
							double distance = entriesSortedList.get(i).getDistance();
							// Same ID-to-index rule as in sort; this index is also the one passed
							// to showStationInfo.
							final int entryIndex = Integer.parseInt(entriesSortedList.get(i).getID()) -1;
							final StationEntry entry = mActivity.getEntriesPackage().getEntries().get( entryIndex );
							
							fillCardText(entry,i,distance,entryIndex);
						}
					}
				}
			});
			t.start();
			
		}
		@Override
		public void onConnectionFailed(ConnectionResult arg0) {
			
		}
		@Override
		public void onConnected(Bundle arg0) {
		       // The last location may be null. In that case fillStationsCards returns early until
		       // a location update arrives. A known one counts as the first update, since later
		       // updates from a device that stays still bring the same coordinates.
		       Location lastLocation = mLocationClient.getLastLocation();
		       if(lastLocation != null) onLocationChanged(lastLocation);
		       // Updates follow the priority and intervals set in onCreate.
		       mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
		@Override
		public void onLocationChanged(Location location) {
			// A repeated fix with the same coordinates skips the geocoding, sorting and refill.
			if(mCurrentLocation == null || mCurrentLocation.getLatitude() != location.getLatitude() || mCurrentLocation.getLongitude() != location.getLongitude())
			{
				mCurrentLocation = location;
				updateAddressText();
				// Sorting first updates the cached list's distances, which fillStationsCards then
				// reads without sorting again.
				sort(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()));
		    	fillStationsCards();
			}
		}
		@Override
		public void onStart() {
			super.onStart();
			mLocationClient.connect();
		}
		@Override
		public void onDisconnected() {
			
		}
		@Override
		public void onStop() {
			
			 // If the client is connected
	        if (mLocationClient.isConnected()) {
	          
	            // Updates can be removed only while connected; disconnect is called either way.
	            mLocationClient.removeLocationUpdates(this);
	        }
	        mLocationClient.disconnect();
			super.onStop();
		}

		 /**
		  * Gets the state of Location service
		  * @param context
		  * @return true if the Location service is on or false
		  */
		 public static boolean isLocationEnabled(Context context) {
		  // 0 is the value of LOCATION_MODE_OFF, so a missing setting on KitKat or later reads as
		  // disabled.
		  int locationMode = 0;
		  String locationProviders;
		 
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

		   try {
		    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

		   } catch (Settings.SettingNotFoundException e) {
		    e.printStackTrace();
		   }

		   return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		  }else{
		   // Before KitKat the setting lists the allowed providers; null or empty means none are
		   // enabled.
		   locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		   return !TextUtils.isEmpty(locationProviders);
		  }
		 }
}
