/*
 * Shows bike stations as coloured markers on a Google map, with an info panel above the map for
 * the station the user selects. State is held in static fields (activity, info view,
 * marker-to-index map, selected marker) so the static helpers and the static marker task can read
 * it. On resume the fragment listens for new-data broadcasts and either rebuilds every marker
 * through AddMarkers2MapTask or refreshes the existing markers and panel in place. The selection
 * is kept in step with the activity's selected station ID, where -1 means no selection.
 */
package net.sydavik.valenbisi.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sydavik.valenbisi.Helpers;
import net.sydavik.valenbisi.MainActivity;
import net.sydavik.valenbisi.R;
import net.sydavik.valenbisi.StationEntry;
import net.sydavik.valenbisi.StationEntryPackage;

public class Map_MapFragment extends SupportMapFragment {

	static MainActivity mActivity;
	static View infoView;
	/**
	 * Maps each marker on the map to the zero-based index of its station in the activity's entries
	 * list, and is cleared together with the map.
	 */
	private static Map<Marker,Integer> markersMap;
	static Marker markerSelected = null;

	/**
	 * On a new-data broadcast, markers are rebuilt only when shouldPopulateMap says so; otherwise
	 * each marker's icon and snippet are refreshed from the new entries and the selected station's
	 * panel is redrawn.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			if (shouldPopulateMap()) {
				populateMap();
			} else {
				// update text
				mActivity.runOnUiThread(new Runnable() {
	                @Override
					public void run() {
	        			// update map markers
	        			if (mActivity.getEntriesPackage() != null)
	        				for (Marker m : markersMap.keySet()) {
	        					setMarkerInfo(m,mActivity.getEntriesPackage().getEntries().get(markersMap.get(m)));
		            		}
	                }
				});
				// Every check is needed before unboxing: a marker missing from markersMap would
				// make get return null.
				if (markerSelected != null && infoView != null && markersMap != null &&  markersMap.containsKey(markerSelected) && markersMap.get(markerSelected) != null) {
					// update infoView
					int id = markersMap.get(markerSelected);
		        	updateInfoView(id);
		        	// Reopening the info window shows the snippet that setMarkerInfo has just
		        	// changed.
		        	markerSelected.showInfoWindow();
				}
			}
	    }
	};
	
	public Map_MapFragment() {
	}
	
	public static SupportMapFragment newInstance() {        
           return createInstance();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		mActivity = (MainActivity) getActivity();
		// A fresh map and a null selection on each creation stop markers from an earlier map
		// instance from being looked up.
		markersMap = new HashMap<Marker,Integer>();
		mActivity.setLastState(MainActivity.states.Map);
		
		markerSelected = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View mapView = super.onCreateView(inflater, container, savedInstanceState);
	    
	    // The fragment's root is a vertical layout with the info panel at the top and the map
	    // below it.
	    LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		
		// Add the info view at the top of the fragment
		infoView = inflater.inflate(R.layout.map_infoview_layout, null);
		if (infoView != null)
			view.addView(infoView);
	    
	    // add the remaining view from super
	    view.addView(mapView);
		
		// show the map. if GoogleMaps is installed, if not ask to install it
		mActivity.setTitle(getResources().getString(R.string.map_fragment_title));
		if (isGoogleMapsInstalled()) {
			if (getMap() != null) {
				initMap(mActivity.getSelectedStationID());
			}
		} else {
			// Without the Google Maps app, a dialog that cannot be dismissed with Back offers only
			// the store install button.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(getResources().getString(R.string.install_googlemaps));
			builder.setCancelable(false);
			// Add the buttons
			builder.setPositiveButton(getResources().getString(R.string.install_googlemaps_button), getGoogleMapsListener());
			// Create the AlertDialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		// Recording the current filter means the filter clause in shouldPopulateMap fires only
		// after a later filter change; the first fill comes from the marker count being below the
		// entry count.
		lastFilter = mActivity.getFilter();
		return view;
	}
	
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so broadcasts only reach a visible fragment.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver,
      	      new IntentFilter(Helpers.BROADCAST_EVENT_NEWDATA_TAG));
		
		if (shouldPopulateMap()) {
			populateMap();
		}

	}
	
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	public static Map_MapFragment createInstance() {
		return new Map_MapFragment();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	MainActivity.filters lastFilter;
	
	/**
	 * Returns true, and records the current filter, when the map and panel exist and the filter
	 * has changed since the last fill, or when fewer markers exist than there are station entries.
	 */
	public boolean shouldPopulateMap() {
		boolean populate = false;
		if ((getMap() != null && infoView != null && lastFilter != mActivity.getFilter())
			|| (markersMap.size() < mActivity.getEntriesPackage().getEntries().size())) {
			populate = true;
			lastFilter = mActivity.getFilter();
		}
		
		return populate;
	}
	
	/**
	 * Starts from an empty map: markers, selection, panel and the activity's selected ID are all
	 * reset before the task adds the filtered markers again.
	 */
	public void populateMap() {
		if (getMap() != null) {
			markersMap.clear();
			getMap().clear();
			if (markerSelected != null) {
				markerSelected.hideInfoWindow();
				markerSelected = null;
				resetInfoView();
				mActivity.setSelectedStationID(-1);
			}
			new AddMarkers2MapTask(mActivity,getMap()).execute(mActivity.getEntriesPackage());
		}
	}
	
	/**
	 * Adds a marker for every station that passes the current filter
	 */
	public static class AddMarkers2MapTask extends AsyncTask<StationEntryPackage, Integer, ArrayList<StationEntry>> {
		MainActivity mActivity;
		GoogleMap map;
		
		public AddMarkers2MapTask (MainActivity activity,GoogleMap m) {
			mActivity = activity;
			map = m;
		}
		
		@Override
		protected ArrayList<StationEntry> doInBackground(StationEntryPackage... pack) {
			ArrayList<StationEntry> ret = null;
			if (pack != null && pack.length != 0) {
				ret = pack[0].getEntries();
			}
			
			return ret;
		}
		
	    protected void onPostExecute(ArrayList<StationEntry> entries) {
	    	// Runs on the UI thread, where markers can be added. A station passes when the filter
	    	// is ALL, or is FREE_SPACE with at least one free slot, or is BIKES with at least one
	    	// bike, or is FAVOURITES and its ID is in the favourites.
	    	if (entries != null && map != null) {
        		for (StationEntry e : entries) {
        			if (mActivity.getFilter() == MainActivity.filters.ALL
        				|| (mActivity.getFilter() == MainActivity.filters.FREE_SPACE && e.getfree() > 0)
        				|| (mActivity.getFilter() == MainActivity.filters.BIKES && e.getAvailable() > 0)
        				|| (mActivity.getFilter() == MainActivity.filters.FAVOURITES && mActivity.getFavoritesStations().contains(e.getID()))) {
	            		Marker m = map.addMarker(new MarkerOptions().
	                    		snippet("").position(e.getLatLng()));
	            		// The selected ID is stored as a list index, e.g. station "12" is index
	            		// 11.
	            		if (mActivity.getSelectedStationID() == Integer.parseInt(e.getID()) - 1 && mActivity.getSelectedStationID() >= 0) {
	            			Map_MapFragment.markerSelected = m;
	            		}
	            		setMarkerInfo(m,e);
	            		markersMap.put(m, Integer.parseInt(e.getID()) - 1);
        			}
            	}
	        }
	        // After the loop, a marker that matched the stored selection gets its info window
	        // opened and its station shown in the panel.
	        if (markerSelected != null && markersMap != null) {
	        	markerSelected.showInfoWindow();
	            if (markersMap.containsKey(markerSelected)) {
	            	updateInfoView(markersMap.get(markerSelected));
	            }
      		}
		}
	}
    
	/**
	 * Picks the icon from the counts: bikes but no free slots is blue (5 bikes, 0 free), no bikes
	 * is red (0 bikes, 8 free), anything else is green (3 bikes, 7 free). The snippet shows bikes
	 * over total capacity, e.g. "3/10".
	 */
	private static void setMarkerInfo(Marker marker,StationEntry e) {
		// mark the marker as blue, green or red, depending on available and free bikes
		BitmapDescriptor gIcon = BitmapDescriptorFactory.fromResource(R.drawable.green_map_marker);
		BitmapDescriptor bIcon = BitmapDescriptorFactory.fromResource(R.drawable.blue_map_marker);
		BitmapDescriptor rIcon = BitmapDescriptorFactory.fromResource(R.drawable.red_map_marker);
		BitmapDescriptor icon = gIcon;
		if (e.getAvailable() > 0 && e.getfree() <= 0) {
			icon = bIcon;
		} else if (e.getAvailable() == 0) {
			icon = rIcon;
		} else {
			icon = gIcon;
		}
		if (e != null) {
			marker.setIcon(icon);
			marker.setSnippet(mActivity.getResources().getString(R.string.available_bikes) + " " + e.getAvailable() + "/" + (e.getAvailable() + e.getfree()));
			marker.setTitle(e.getAddress());
		}
	}
	
	// fill the info view with the data of the given station
	private static void updateInfoView(int itemID) {
		if (infoView != null) {
			final StationEntry entry  = mActivity.getEntriesPackage().getEntries().get(itemID);

			TextView titleTextView = (TextView) infoView.findViewById(R.id.map_infoview_title);
			TextView otherText = (TextView) infoView.findViewById(R.id.map_infoview_other);
			ImageView statusImage = (ImageView) infoView.findViewById(R.id.card_station_status_image);
			
			titleTextView.setText(entry.getAddress());
			otherText.setText(mActivity.getResources().getString(R.string.available_bikes) + " " + entry.getAvailable() + "/" + (entry.getAvailable() + entry.getfree()));
			
			if (entry.getAvailable() > 0 && entry.getfree() <= 0) {
				statusImage.setImageResource(R.drawable.ic_blue_circle);
				titleTextView.setTextColor(mActivity.getResources().getColor(R.color.blue));
			} else if (entry.getAvailable() == 0) {
				statusImage.setImageResource(R.drawable.ic_red_circle);
				titleTextView.setTextColor(mActivity.getResources().getColor(R.color.red));
			} else {
				statusImage.setImageResource(R.drawable.ic_green_circle);
				titleTextView.setTextColor(mActivity.getResources().getColor(R.color.green));
			}
			
			CheckBox favoriteToggle = (CheckBox) infoView.findViewById(R.id.card_favorite_toggle);
			// The listener is attached before setChecked, so setting the box from the favourites
			// list also calls it, with a state that matches the current membership.
			favoriteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    	// Is the toggle on?
			        if (isChecked) {
			        	mActivity.addStationToFavorites(entry.getID());
			        } else {
			        	mActivity.removeStationFromFavorites(entry.getID());
			        }
				}
			});
			favoriteToggle.setChecked(mActivity.getFavoritesStations().contains(entry.getID()));
			
			ProgressBar bar = (ProgressBar) infoView.findViewById(R.id.map_infoview_progressBar);
			// The bar's maximum is the station's capacity, bikes plus free slots, so 3 bikes and 7
			// free gives 3 of 10.
			bar.setMax(entry.getfree() + entry.getAvailable());
			bar.setProgress(entry.getAvailable());
		}
	}
	
	private void initMap(int selectedStationId) {
		GoogleMap map = getMap();
		if (map != null) {
			UiSettings settings = map.getUiSettings();
			settings.setAllGesturesEnabled(true);
			settings.setMyLocationButtonEnabled(true);
			settings.setCompassEnabled(true);
			map.setMyLocationEnabled(true);
			
			// The camera opens at zoom 15 on the selected station, or on the location from Helpers
			// when no station is selected.
			if (selectedStationId >= 0) {
				StationEntry se = mActivity.getEntriesPackage().getEntries().get(selectedStationId);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(se.getLatLng(),15));
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(Helpers.getMyLocation(mActivity), 15));
			}

			GoogleMap.OnMarkerClickListener mOnMarkerClickListener =  new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					if (infoView != null) {
						if (markersMap.containsKey(marker)) {
							markerSelected = marker;
							int id = markersMap.get(marker);
							updateInfoView(id);
							mActivity.setSelectedStationID(id);
						}
					}
					marker.showInfoWindow();
					return false;
				}
			};
			map.setOnMarkerClickListener(mOnMarkerClickListener);
			
			GoogleMap.OnInfoWindowClickListener iViewListener = new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker arg0) {
				}
			};
			map.setOnInfoWindowClickListener(iViewListener);
			GoogleMap.OnMapClickListener mClickListener = new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					markerSelected = null;
					resetInfoView();
					mActivity.setSelectedStationID(-1);
				}
			};
			map.setOnMapClickListener(mClickListener);
		}
	}

	/**
	 * With markers on the map the title asks the user to choose a station; with none it shows the
	 * updating title instead.
	 */
	public static void resetInfoView() {
		String title;
		if (markersMap.size() > 0) {
			title = mActivity.getResources().getString(R.string.map_infoview_choose_station);
		} else {
			title = mActivity.getResources().getString(R.string.map_infoview_updating_title);
		}
		((TextView) infoView.findViewById(R.id.map_infoview_title)).setText(title);
		((TextView) infoView.findViewById(R.id.map_infoview_other)).setText("");
	}
	
	public boolean isGoogleMapsInstalled() {
	    try {
	        // getApplicationInfo throws NameNotFoundException when the Maps package is absent,
	        // which is turned into false.
	        mActivity.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
	        return true;
	    } catch(PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	public DialogInterface.OnClickListener getGoogleMapsListener() {
		return new DialogInterface.OnClickListener() {
		           @Override
			public void onClick (DialogInterface dialog, int id) {
		        	   // Opens the Maps app's page in the store through a market URI.
		        	   Intent intent = new Intent(Intent.ACTION_VIEW, 
		        			   Uri.parse("market://details?id=com.google.android.apps.maps"));
		        	   startActivity(intent);
		           }
		       };
	}
	
}
