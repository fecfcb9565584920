/*
 * Checks the Nearest screen. It covers the three closest stations in distance order with their
 * counts and animated fill, reordering and a new address line when the device moves, and the
 * show-more button. It also covers a card tap opening the map, the location-off dialog, the filter
 * dialog and the favourite star. Most tests wait for the count to reach three after
 * startWithCards, because that helper returns as soon as the first card exists.
 */
package net.sydavik.valenbisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.sydavik.valenbisi.fragments.Map_MapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NearStationsTest extends AppTestBase {

	String titles() {
		String titles = "";
		for (int i = 0; i < cards().getChildCount(); i++) titles += cardText(i, R.id.card_station_title) + ";";
		return titles;
	}

	@Test
	public void cardsShowTheNearestStationsByDistanceAndFollowTheDevice() throws Exception {
		startWithCards();
		waitFor(() -> cards().getChildCount() == 3);
		assertEquals("Plaza del Ayuntamiento;Calle de San Vicente Martir;Estacion del Norte;", titles());
		assertEquals("26 m", cardText(0, R.id.card_station_distance));
		assertEquals("14", cardText(0, R.id.card_stations_bikes));
		assertEquals("0", cardText(1, R.id.card_stations_free));
		ProgressBar bar = (ProgressBar) cards().getChildAt(0).findViewById(R.id.progressBar1);
		// Max 2000 and a final progress of 1400 match 20 docks and 14 bikes scaled by 100 (14
		// available and 6 free, as HelpersTest reads). The fill is animated, so the test waits for
		// it.
		assertEquals(2000, bar.getMax());
		waitFor(() -> bar.getProgress() == 1400);
		// Station 2, which has no free docks, gets a blue title, the same colour as its full
		// marker on the map.
		assertEquals(activity.getResources().getColor(R.color.blue),
				((TextView) cards().getChildAt(1).findViewById(R.id.card_station_title)).getCurrentTextColor());

		locationManager().simulateLocation(location(39.47910, -0.37610));
		// A move north reorders the cards around the new position. Without a geocoder shadow
		// giving results, the address line shows the not-found text.
		waitFor(() -> titles().startsWith("Torres de Serranos;Plaza de la Reina;"));
		waitFor(() -> address().equals("Address not found"));
	}

	String address() {
		return ((TextView) activity.findViewById(R.id.nearlocations_address_textview)).getText().toString();
	}

	/** A geocoder that names every position, and notes a lookup made on the main thread. */
	@Implements(Geocoder.class)
	public static class NamingGeocoder {
		static boolean askedOnTheMainThread;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// The or-assignment keeps the flag true once any lookup has run on the main looper's
			// thread.
			askedOnTheMainThread |= Looper.myLooper() == Looper.getMainLooper();
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, latitude + "," + longitude);
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = NamingGeocoder.class)
	public void theAddressLineNamesThePositionWithoutBlockingTheScreen() throws Exception {
		NamingGeocoder.askedOnTheMainThread = false;
		startWithCards();
		locationManager().simulateLocation(location(39.47910, -0.37610));
		// 39.47910 prints as 39.4791, so the line shows the shadow's name after the app's prefix.
		// The flag staying false shows the lookup ran off the main thread.
		waitFor(() -> address().equals("You are at 39.4791,-0.3761"));
		assertFalse(NamingGeocoder.askedOnTheMainThread);
	}

	@Test
	public void showMoreAddsThreeCardsUpToFiftyOne() throws Exception {
		String json = "{";
		for (int i = 0; i < 60; i++) {
			// Sixty stations, each a thousandth of a degree further north of the set position, so
			// their distance order is their index order.
			json += (i > 0 ? "," : "") + "\"" + i + "\": {\"id\": \"" + (i + 1) + "\", \"address\": \"S" + i + "\", \"free\": \"1\","
					+ " \"available\": \"1\", \"lat\": \"" + (39.47 + i / 1000.0) + "\", \"lng\": \"-0.3763\", \"lastCheck\": \"\"}";
		}
		writeStations(json + "}");
		startWithCards();
		waitFor(() -> cards().getChildCount() == 3);
		for (int press = 1; press <= 20; press++) {
			activity.findViewById(R.id.nearlocations_showmore_button).performClick();
			// Press 1 gives 6 cards and press 16 gives 3 + 48 = 51. Presses 17 to 20 leave 51 even
			// though 60 stations exist.
			int expected = Math.min(3 + 3 * press, 51);
			waitFor(() -> cards().getChildCount() == expected);
		}
	}

	@Test
	public void aCardTapOpensTheMapOnThatStation() throws Exception {
		startWithCards();
		waitFor(() -> cards().getChildCount() == 3);
		cards().getChildAt(0).findViewById(R.id.card_porttable_framelayout).performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_content) instanceof Map_MapFragment);
		Map_MapFragment map = (Map_MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_content);
		// The camera centres on the tapped station 1, at 39.46975, and the selection becomes 0.
		assertEquals(39.46975, map.getMap().cameraTarget.latitude, 1e-9);
		waitFor(() -> "Plaza del Ayuntamiento".equals(((TextView) activity.findViewById(R.id.map_infoview_title)).getText().toString()));
		assertEquals(0, activity.getSelectedStationID());
	}

	@Test
	public void locationOffOffersTheLocationSettings() throws Exception {
		locationManager().setLocationEnabled(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location is off", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void aNewFilterFromTheDialogChangesTheIconAndTheCards() throws Exception {
		startWithCards();
		waitFor(() -> cards().getChildCount() == 3);
		shadowOf(activity).clickMenuItem(R.id.menu_action_filters);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("All stations,Free docks,Bikes,Favourites", String.join(",", shadowOf(dialog).getItems()));
		// Item 1 is Free docks. It applies only when positive is pressed, which also swaps the
		// menu icon to filters_greenred.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MainActivity.filters.FREE_SPACE, activity.getFilter());
		assertEquals(R.drawable.filters_greenred,
				shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_action_filters).getIcon()).getCreatedFromResId());
		// With free docks required, Calle de San Vicente Martir (0 free) drops out and Plaza de
		// Toros moves up to third.
		waitFor(() -> titles().equals("Plaza del Ayuntamiento;Estacion del Norte;Plaza de Toros;"));

		shadowOf(activity).clickMenuItem(R.id.menu_action_filters);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming without choosing an item keeps FREE_SPACE.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(MainActivity.filters.FREE_SPACE, activity.getFilter());
	}

	@Test
	public void theStarStoresAFavouriteThatTheFavouritesFilterShowsAndResumeMergesBack() throws Exception {
		startWithCards();
		waitFor(() -> cards().getChildCount() == 3);
		((CheckBox) cards().getChildAt(2).findViewById(R.id.card_favorite_toggle)).performClick();
		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		((CheckBox) cards().getChildAt(0).findViewById(R.id.card_favorite_toggle)).performClick();
		((CheckBox) cards().getChildAt(0).findViewById(R.id.card_favorite_toggle)).performClick();
		assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
		String stored = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("FAVORITES_LIST", null);
		// Starring card 2 (station 4), then starring and unstarring card 0 (station 1), leaves a
		// stored list that ends in ;4 and holds no 1.
		assertTrue(stored, stored.endsWith(";4") && !stored.contains("1"));

		activity.setFilter(MainActivity.filters.FAVOURITES);
		activity.setOrderedStationsIDs(null);
		activity.notifyEntriesChanged(activity.getEntriesPackage());
		waitFor(() -> titles().equals("Estacion del Norte;"));
		assertTrue(((CheckBox) cards().getChildAt(0).findViewById(R.id.card_favorite_toggle)).isChecked());

		// Storage now holds 7 and 4 while memory holds 4 and 2. Resume merges them without a
		// second 4, and adding 7 again returns false because it is already present.
		activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("FAVORITES_LIST", ";7;4").commit();
		activity.getFavoritesStations().add("2");
		controller.pause().resume();
		assertTrue(activity.getFavoritesStations().containsAll(java.util.Arrays.asList("2", "4", "7")));
		assertEquals(1, java.util.Collections.frequency(activity.getFavoritesStations(), "4"));
		assertFalse(activity.addStationToFavorites("7"));
	}
}
