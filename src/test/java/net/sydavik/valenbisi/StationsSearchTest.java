/*
 * Runs the stations-search fragment end to end in one test and checks what it shows. It first
 * checks the first three station cards. Two presses of show-more should give nine cards. The
 * address switcher should open its editor and then close again, showing the typed address. The
 * geocoding reply for that address should be logged. Finally, with no last known location, an
 * update should change the first card's distance.
 */
package net.sydavik.valenbisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import net.sydavik.valenbisi.fragments.StationsSearch_Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StationsSearchTest extends AppTestBase {

	@Test
	public void searchCardsShowTheStationAtTheirDistanceAndAnAddressIsLookedUp() throws Exception {
		startWithCards();
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_fragment_content, new StationsSearch_Fragment()).commit();
		idle();
		// Waiting on the title as well as the count keeps the asserts from reading a card whose
		// text is still empty.
		waitFor(() -> cards().getChildCount() == 3 && cardText(0, R.id.card_station_title).length() > 0);
		assertEquals("Plaza del Ayuntamiento", cardText(0, R.id.card_station_title));
		assertEquals("a 26 metros", cardText(0, R.id.card_station_distance));
		assertEquals("14", cardText(0, R.id.card_stations_bikes));
		assertEquals("Calle de San Vicente Martir", cardText(1, R.id.card_station_title));
		assertEquals("0", cardText(1, R.id.card_stations_free));

		activity.findViewById(R.id.nearlocations_showmore_button).performClick();
		activity.findViewById(R.id.nearlocations_showmore_button).performClick();
		// The test expects each press to add three cards, 3 + 3 + 3 = 9, so index 7 is the eighth
		// station.
		waitFor(() -> cards().getChildCount() == 9 && cardText(7, R.id.card_station_title).length() > 0);
		assertEquals("Ciudad de las Artes y las Ciencias", cardText(7, R.id.card_station_title));
		assertEquals("20", cardText(7, R.id.card_stations_free));

		ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.nearlocations_address_switcher);
		activity.findViewById(R.id.nearlocations_address_edit_button).performClick();
		// Child 1 of the switcher is the edit form; accepting returns it to child 0, the plain
		// address text.
		assertEquals(1, switcher.getDisplayedChild());
		((EditText) activity.findViewById(R.id.nearlocations_address_editText)).setText("Calle de Colon");
		activity.findViewById(R.id.nearlocations_address_accept_button).performClick();
		assertEquals(0, switcher.getDisplayedChild());
		assertEquals("Calle de Colon", ((TextView) activity.findViewById(R.id.nearlocations_address_textview)).getText().toString());
		waitFor(() -> !ShadowLog.getLogsForTag("test").isEmpty());
		// The stub geocoding server echoes the typed address as long_name, so this checks that the
		// reply for this search reached the "test" log.
		assertTrue(ShadowLog.getLogsForTag("test").get(0).msg.contains("\"long_name\":\"Calle de Colon\""));

		// Connected, but with no known location: the cards follow the fallback position.
		locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// The menu's update action forces the reload, so the cards are recomputed after the
		// location is cleared.
		shadowOf(activity).clickMenuItem(R.id.menu_action_update_data);
		waitFor(() -> cardText(0, R.id.card_station_distance).equals("a 111 metros"));
	}
}
