/*
 * Shows the bike stations nearest the user as a growing list of cards and keeps them current. Each
 * refresh takes a position from the location client if it is connected and has a fix, otherwise
 * from Helpers. It sorts every station entry by great-circle distance and fills one card per slot
 * with the station's address, distance, bikes and free docks. The address label is
 * reverse-geocoded on a worker thread and posted back to the view, and an edit field sends typed
 * text to a geocoding URL on another thread. onCreate must run first, since it sets the static
 * mActivity and starts the client that every later method reads.
 */
package net.sydavik.valenbisi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import net.sydavik.valenbisi.Helpers;
import net.sydavik.valenbisi.MainActivity;
import net.sydavik.valenbisi.ProgressBarAnimation;
import net.sydavik.valenbisi.R;
import net.sydavik.valenbisi.StationEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationsSearch_Fragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener{
	
	/**
	 * Static, so it is shared by all instances; the static sort reads it, which means a fragment
	 * must have passed onCreate before sort is called.
	 */
	public static MainActivity 		mActivity;
	LocationClient 					mLocationClient;
	Location 						mCurrentLocation; 
	/**
	 * Cards inflated so far; the list only grows, and index i shows the i-th nearest station.
	 */
	ArrayList<View> 				cardsList;
	View							rootView;
	/**
	 * How many cards fillStationsCards should ensure exist; starts at 3 and grows by 3 per "show
	 * more" press.
	 */
	private int 					NUMBER_OF_CARDS = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // Connection is asynchronous; until onConnected fires, fillStationsCards falls back to
        // Helpers for the position.
        mLocationClient = new LocationClient(mActivity, this, this);
        mLocationClient.connect();
    }

	// Inflate the layout for this fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.stationssearch_fragment_layout, container, false);					
		mActivity.setTitle("Estaciones mas cercanas");
		cardsList = new ArrayList<View>();		
		fillStationsCards();
		// Button "Show more"
		Button b = (Button) rootView.findViewById(R.id.nearlocations_showmore_button);
		b.setText("Mostrar mas..");		
		b.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	// Stepping 3, 6, … 48 passes the check once more and reaches 51, then stops, so at
		    	// most 51 cards are requested.
		    	if (NUMBER_OF_CARDS<50){
		    		NUMBER_OF_CARDS+=3;
		    		fillStationsCards();
		    	}
		     }
		 });
		final TextView addressTextview = (TextView) rootView.findViewById(R.id.nearlocations_address_textview);
		if (addressTextview!=null) {
			addressTextview.setText("Cargando..");
			
			final ViewSwitcher switcher = (ViewSwitcher) rootView.findViewById(R.id.nearlocations_address_switcher);
			final AutoCompleteTextView edit = (AutoCompleteTextView) rootView.findViewById(R.id.nearlocations_address_editText);
			ImageButton editButton = (ImageButton) rootView.findViewById(R.id.nearlocations_address_edit_button);			
			editButton.setOnClickListener(new View.OnClickListener() {	
				 @Override
			     public void onClick(View arg0) {
			         // The switcher alternates between the label and the edit field; the accept
			         // handler calls showNext again to switch back.
			         switcher.showNext();
			         edit.setText(addressTextview.getText());
			     }
			});
			
			ImageButton acceptButton = (ImageButton) rootView.findViewById(R.id.nearlocations_address_accept_button);
			acceptButton.setOnClickListener(new View.OnClickListener() {	
				 @Override
			     public void onClick(View arg0) {									 
					 	 // The lookup runs on its own thread, so the label is set to the typed
					 	 // text right away without waiting for it.
					 	 findLocation(edit.getText().toString());
				         switcher.showNext();
				         addressTextview.setText(edit.getText());
			     }
			});
			
		    // Attach a non-filtering adapter to edit
		    ArrayAdapter<String> adapter = new ArrayAdapterNoFilter(mActivity,android.R.layout.simple_list_item_1);
		    edit.setAdapter(adapter);
		}			
		return rootView;
	}
	
	// Our handler for received Intents. This will be called whenever an Intent
	// with the action "EVENT_NEWDATA" is broadcasted.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// fillStationsCards posts its work to the UI thread itself, so the receiver can call
			// it directly.
			fillStationsCards();					
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts sent while paused are not delivered
		// and do not trigger a refresh.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver, new IntentFilter(Helpers.BROADCAST_EVENT_NEWDATA_TAG));
	}

	@Override
	public void onPause() {		
		super.onPause();
		// Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the client that onCreate connected.
		mLocationClient.disconnect();
	}
	
	
	/**
	 * 
	* Sort entries by distance
	* It returns a new object sortedByDistanceMap(Double key, Integer value). Contains Stations ordenered from closer to farther.

	**/
	public static TreeMap<Double, Integer> sort(LatLng actualPosition) {
		// A TreeMap keyed by distance iterates in ascending order, nearest first: stations ID 7 at
		// 120.5 m and ID 3 at 80.2 m come out as 3 then 7. Two stations at exactly the same
		// distance share a key, and the later entry replaces the earlier.
		TreeMap<Double, Integer> sortedByDistanceMap = new TreeMap<Double, Integer>();		
		for (StationEntry e: mActivity.getEntriesPackage().getEntries())
        {				        	      	
        	  double distance = SphericalUtil.computeDistanceBetween(e.getLatLng(), actualPosition); // metres
        	  // The ID string must parse as an integer or a NumberFormatException is thrown.
        	  sortedByDistanceMap.put(distance, Integer.parseInt(e.getID()));
		}
		return sortedByDistanceMap;
	}
	
	public Address getAddressFromLocation(	Context ctx,
											LatLng latlong)
			throws IOException {
		
		Address address = null;
		if (latlong != null) {
			// reverse geocoding
			double latitude = latlong.latitude;
			double longitude = latlong.longitude;
			
			int maxResults = 1;

			Geocoder gc = new Geocoder(ctx, Locale.getDefault());
			// reverse geocoding
			List<Address> addresses = gc.getFromLocation(latitude, longitude,maxResults);
			// With maxResults 1, an empty list leaves address null; the caller's getAddressLine
			// then throws and its catch shows the error text.
			if (addresses.size() == 1) {
				address = addresses.get(0);
			}
		}
		return address;
	}

	public void updateAddressText() {
		final TextView	addressTextView = (TextView) rootView.findViewById(R.id.nearlocations_address_textview);
		if (addressTextView!=null) {
			// The geocoder may wait on the network, so the lookup runs off the UI thread and the
			// text is posted back to the view.
			new Thread(new Runnable() {
				public void run() {
					String address;
					try {
						// A null mCurrentLocation, a geocoder failure or a null address all end in
						// the catch below.
						address = getAddressFromLocation(mActivity,new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude())).getAddressLine(0);
					} catch (Exception e) {
						address = "Error buscando nombre de calle ";
					}
					final String text = address;
					// The view may only be changed on the UI thread, so the text is posted there
					// from the worker.
					addressTextView.post(new Runnable() {
						public void run() {
							addressTextView.setText(text);
						}
					});
				}
			}).start();
		}
	}
	
	public void updateCardsText(TextView textview, String text) {		
		Animation blinkAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.blink_animation);
		if (textview!=null) {
			// The view is touched only when the text differs, and the blink is skipped when the
			// old text is empty, so a card's first fill appears without blinking.
			if (textview.getText().toString().compareTo(text)!=0) {
				if (textview.getText().toString().length()!=0)
					textview.startAnimation(blinkAnimation);
				textview.setText(text);
			}
		}
	}
	
	public Location latLng2Location(LatLng latlong) {
		// Only latitude and longitude are set; the provider name is left empty.
		Location loc = new Location("");
		loc.setLongitude(latlong.longitude);
		loc.setLatitude (latlong.latitude);
		return loc;
	}
	
	public void fillStationsCards() {
		mActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {		
				// Nothing happens until the activity has at least one station entry.
				if ((mActivity.getEntriesPackage()!=null)&&(mActivity.getEntriesPackage().getEntries().size()>0)) {
					LinearLayout view 	= (LinearLayout) rootView.findViewById(R.id.startpage_main_linearlayout);
					Animation fadeInAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fadein_animation);
					// Only the missing cards are added: with 3 cards and NUMBER_OF_CARDS 6,
					// indices 3, 4 and 5 are inflated and the first three are reused.
					for (int i = cardsList.size() ; i<NUMBER_OF_CARDS;i++) {
						View cardView = LayoutInflater.from(mActivity).inflate(R.layout.info_station_layout, view, false);
						view.addView(cardView);
						cardsList.add(cardView);
						cardView.startAnimation(fadeInAnimation);	
					}
					
					// When the location client is not connected yet or knows no location, the
					// location comes from Helpers instead.
					if		(mLocationClient!=null && mLocationClient.isConnected() && mLocationClient.getLastLocation()!=null) 	mCurrentLocation 	= mLocationClient.getLastLocation(); 											    
					else {
						LatLng latitudelongitude = Helpers.getMyLocation(mActivity);
						mCurrentLocation = latLng2Location(latitudelongitude);
					}
					// Every refresh starts another reverse-geocoding thread for the label.
					updateAddressText();
														    						    
					TreeMap<Double, Integer> entriesSortedMap = sort(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));			
					Iterator<Double> it = entriesSortedMap.keySet().iterator();
					// When there are fewer stations than cards, the extra cards keep their
					// previous contents.
					for (int i = 0 ; i<cardsList.size();i++) {
						if (it.hasNext()) {
							double distance = it.next();
							// The value stored in the map is the station ID. IDs are 1-based, so
							// station ID minus 1 is its index in the entries list.
							StationEntry entry = mActivity.getEntriesPackage().getEntries().get(entriesSortedMap.get(distance) - 1);
							TextView title  = 	(TextView) cardsList.get(i).findViewById(R.id.card_station_title); 						
							updateCardsText(title, entry.getAddress());
							TextView distanceText   = 	(TextView) cardsList.get(i).findViewById(R.id.card_station_distance); 								
							// The cast truncates: 152.9 m shows as "a 152 metros".
							updateCardsText(distanceText, "a " + (int)distance + " metros");												
							TextView bikesText = 	(TextView) cardsList.get(i).findViewById(R.id.card_stations_bikes); 								
							updateCardsText(bikesText, String.valueOf(entry.getAvailable()));
							TextView freeText = 	(TextView) cardsList.get(i).findViewById(R.id.card_stations_free); 								
							updateCardsText(freeText, String.valueOf(entry.getfree()));
							/** ProgressBar **/
							ProgressBar pb = (ProgressBar) cardsList.get(i).findViewById(R.id.progressBar1);
							if (pb!=null) {
								// Values are scaled by 100 so the animation can move in finer
								// steps: 4 bikes and 6 free give max 1000 and target 400, a bar
								// 40% full, animated from the current progress over 1.5 s.
								int total = entry.getfree()+entry.getAvailable();
								pb.setMax(total*100);										
								ProgressBarAnimation anim = new ProgressBarAnimation(pb, pb.getProgress(), entry.getAvailable()*100);
								anim.setDuration(1500);
								pb.startAnimation(anim);								
							}														
							// Hides the card's loading indicator once it has data.
							cardsList.get(i).findViewById(R.id.card_porttable_progressBar).setVisibility(View.INVISIBLE);
						}											
					}
				}				
			}		
		});		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}
	@Override
	public void onConnected(Bundle arg0) {
		 // The last location can be null here; updateAddressText's worker then falls into its
		 // catch and shows the error text.
		 mCurrentLocation = mLocationClient.getLastLocation();
		 updateAddressText();
		 
	}
	@Override
	public void onDisconnected() {
		
	}
	
	/**
	 * Lets the AutoCompleteTextView hold an adapter whose filter never narrows its items.
	 */
	public class ArrayAdapterNoFilter extends ArrayAdapter<String>
	{

	    private final NoFilter NO_FILTER = new NoFilter();

	    public ArrayAdapterNoFilter(Context context, int textViewResourceId)
	    {
	        super(context, textViewResourceId);
	    }

	    @Override
	    public Filter getFilter()
	    {
	        return NO_FILTER;
	    }

	    private class NoFilter extends Filter {
	        @Override
	        protected FilterResults performFiltering(CharSequence prefix) {
	            FilterResults results = new FilterResults();
	            //do nothing
	            return results;
	        }

	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	        }
	    }
	}
	private void findLocation(final String text) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				// The base URL can be overridden through the valenbisi.geocode_url system
				// property. The typed text is URI-encoded, and the components parameter (with %7C
				// an encoded "|") limits results to Spain and Valencia. Helpers.getHtml runs on
				// this worker thread rather than the UI thread.
				String html = Helpers.getHtml(System.getProperty("valenbisi.geocode_url", "http://maps.googleapis.com/maps/api/geocode/json?address=")+ Uri.encode(text) +"&sensor=true&components=country:ES%7Clocality:Valencia");
				Log.v("", "html " + html);
				parseJSONAddressData(html);
			}
		});	
		t.start();
    }
	
    /**
     * Reads the first result's address_components and logs them; any JSONException, from malformed
     * text, a missing key or an empty results array, is printed and swallowed.
     */
    public static void parseJSONAddressData(String json) {
        try {
            JSONObject obj = new JSONObject(json);
 
            // Get the instance of JSONArray that contains JSONObjects
            JSONArray resultsArray = obj.getJSONArray("results");
            // Throws JSONException when results is empty, which the catch below handles.
            JSONObject firstResult = resultsArray.getJSONObject(0);
            JSONArray address_components = firstResult.getJSONArray("address_components");
            
            Log.d("test", address_components.toString());
                
        } catch (JSONException e1) {
            e1.printStackTrace();
        }   
    }
}
