/*
 * Opens the map through the drawer after the first refresh and checks several things: one marker
 * per station, coloured by what the station offers; taps that fill or clear the info panel and set
 * the selection; snippets that follow a new download; the filters; and the install dialog when the
 * Maps app is missing. The GoogleMap from Map_MapFragment exposes its markers, camera and
 * listeners as fields, which the tests read and call directly.
 */
package net.sydavik.valenbisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.sydavik.valenbisi.fragments.Map_MapFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapTest extends AppTestBase {

	GoogleMap openMap() throws Exception {
		startWithCards();
		activity.findViewById(R.id.navigationDrawer_showMap_button).performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_content) instanceof Map_MapFragment);
		GoogleMap map = ((Map_MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_content)).getMap();
		// Markers are added after the fragment is shown, so the helper waits for the first one
		// before returning the map.
		waitFor(() -> map.markers.size() > 0);
		return map;
	}

	/**
	 * Returns the first marker with that title, or null, which is what the filter checks expect
	 * for a hidden station.
	 */
	Marker marker(GoogleMap map, String title) {
		for (Marker m : map.markers) if (m.getTitle().equals(title)) return m;
		return null;
	}

	String panel(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theMapShowsAColouredMarkerPerStationAndATapFillsTheInfoPanel() throws Exception {
		GoogleMap map = openMap();
		assertEquals(8, map.markers.size());
		assertEquals(39.46970, map.cameraTarget.latitude, 1e-9);
		assertEquals(15, map.cameraZoom, 0);
		Marker full = marker(map, "Calle de San Vicente Martir");
		assertEquals("Bikes 20/20", full.getSnippet());
		// 20 bikes out of 20 gives blue. Plaza de la Reina, which the BIKES filter below hides, is
		// red, and Mercado Central is green.
		assertEquals(R.drawable.blue_map_marker, full.getIcon().resourceId);
		assertEquals(R.drawable.red_map_marker, marker(map, "Plaza de la Reina").getIcon().resourceId);
		assertEquals(R.drawable.green_map_marker, marker(map, "Mercado Central").getIcon().resourceId);

		map.onMarkerClickListener.onMarkerClick(full);
		assertEquals("Calle de San Vicente Martir", panel(R.id.map_infoview_title));
		assertEquals("Bikes 20/20", panel(R.id.map_infoview_other));
		// The selection reads 1 for this marker, while the star stores the ID "2" for the same
		// station.
		assertEquals(1, activity.getSelectedStationID());
		((CheckBox) activity.findViewById(R.id.card_favorite_toggle)).performClick();
		assertTrue(activity.getFavoritesStations().contains("2"));

		writeStations(new String(java.nio.file.Files.readAllBytes(stations.toPath()), "UTF-8").replace("\"20\"", "\"5\""));
		shadowOf(activity).clickMenuItem(R.id.menu_action_update_data);
		// After "20" becomes "5" in the file and the data is refreshed, the marker object held
		// from before changes its snippet, and the open panel follows.
		waitFor(() -> "Bikes 5/5".equals(full.getSnippet()));
		assertEquals("Bikes 5/5", panel(R.id.map_infoview_other));

		map.onMapClickListener.onMapClick(new LatLng(39.5, -0.4));
		assertEquals("Choose a station", panel(R.id.map_infoview_title));
		// A tap away from any marker clears the selection to -1 and puts back the panel's prompt.
		assertEquals(-1, activity.getSelectedStationID());
	}

	void showWithFilter(GoogleMap map, MainActivity.filters filter, int markers, String hidden) throws Exception {
		activity.setFilter(filter);
		// notifyEntriesChanged with the current data makes the screen apply the filter just set.
		activity.notifyEntriesChanged(activity.getEntriesPackage());
		waitFor(() -> map.markers.size() == markers);
		assertNull(marker(map, hidden));
	}

	@Test
	public void eachFilterLimitsTheMarkersAsItLimitsTheCards() throws Exception {
		GoogleMap map = openMap();
		activity.addStationToFavorites("5");
		// Six of the eight stations have bikes and six have free docks. With only station 5 a
		// favourite, the favourites filter leaves Mercado Central alone.
		showWithFilter(map, MainActivity.filters.BIKES, 6, "Plaza de la Reina");
		showWithFilter(map, MainActivity.filters.FAVOURITES, 1, "Plaza de la Reina");
		assertEquals("Mercado Central", map.markers.get(0).getTitle());
		showWithFilter(map, MainActivity.filters.FREE_SPACE, 6, "Calle de San Vicente Martir");
	}

	@Test
	public void withoutTheMapsAppADialogOffersToInstallIt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.apps.maps");
		startWithCards();
		activity.findViewById(R.id.navigationDrawer_showMap_button).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The map needs the Google Maps app.", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button led to the store page of the Maps app.
		assertEquals("market://details?id=com.google.android.apps.maps", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
