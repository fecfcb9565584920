/*
 * Checks the Helpers utilities on the shared device. It covers the update check against the
 * package version code, the position lookup with and without providers, the HTTP fetch from the
 * served file and from a closed port, and the JSON parser on the stub data and on edited copies of
 * it.
 */
package net.sydavik.valenbisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import java.nio.file.Files;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpersTest extends AppTestBase {

	@Test
	public void isANewUpdateOncePerHigherVersionCode() {
		Context context = RuntimeEnvironment.getApplication();
		// Each version code is reported as new once: true then false, and again true then false
		// after the package's versionCode is raised to 2.
		assertTrue(Helpers.isANewUpdate(context));
		assertFalse(Helpers.isANewUpdate(context));
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
		assertTrue(Helpers.isANewUpdate(context));
		assertFalse(Helpers.isANewUpdate(context));
	}

	@Test
	public void getMyLocationGivesTheLastKnownPositionElseTheFallback() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LatLng position = Helpers.getMyLocation(activity);
		assertEquals(39.46970, position.latitude, 1e-9);
		assertEquals(-0.37630, position.longitude, 1e-9);
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locationManager().setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		// With all three providers off, the GPS fix set up in setUpDevice is no longer returned
		// and the fixed fallback position comes back.
		position = Helpers.getMyLocation(activity);
		assertEquals(39.473703, position.latitude, 1e-9);
		assertEquals(-0.375338, position.longitude, 1e-9);
	}

	@Test
	public void getHtmlGivesTheBodyLineByLineAndNothingOnFailure() throws Exception {
		writeStations("{\n\"0\": {}\n}");
		// Every line of the body comes back followed by a newline, the last one included. Nothing
		// is expected to answer on port 1 of localhost, so the failed fetch gives an empty string.
		assertEquals("{\n\"0\": {}\n}\n", Helpers.getHtml(Helpers.API_URL));
		assertEquals("", Helpers.getHtml("http://localhost:1/"));
	}

	@Test
	public void parseJSONDataDropsIncompleteEntriesSkipsMissingKeysAndRejectsInvalidJson() throws Exception {
		String json = new String(Files.readAllBytes(stations.toPath()), "UTF-8");
		assertEquals(8, Helpers.parseJSONData(json).getEntries().size());
		StationEntry first = Helpers.parseJSONData(json).getEntries().get(0);
		assertEquals("1", first.getID());
		assertEquals(14, first.getAvailable());
		assertEquals(6, first.getfree());
		assertEquals(39.46975, first.getLatLng().latitude, 1e-9);

		String incomplete = json.replace("\"address\": \"Plaza de la Reina\", ", "");
		// Removing the one address field drops that station, so eight entries become seven.
		assertEquals(7, Helpers.parseJSONData(incomplete).getEntries().size());
		String gap = json.replace("\"2\": {\"id\": \"3\"", "\"9\": {\"id\": \"3\"");
		// A missing key 2 is skipped and reading goes on. The entry moved to key 9, and in the
		// next case to key 10, does not appear at all.
		assertEquals("1,2,4,5,6,7,8", ids(Helpers.parseJSONData(gap)));
		String beyond = json.replace("\"7\": {\"id\": \"8\"", "\"10\": {\"id\": \"8\"");
		assertEquals("1,2,3,4,5,6,7", ids(Helpers.parseJSONData(beyond)));
		try {
			// assertTrue(false) fails the test if non-JSON input returns without throwing
			// JSONException.
			Helpers.parseJSONData("<html>");
			assertTrue(false);
		} catch (JSONException expected) {
		}
	}

	/**
	 * Joins the entry IDs with commas in list order, so the gap cases compare the whole result as
	 * one string.
	 */
	static String ids(StationEntryPackage pack) {
		String ids = "";
		for (StationEntry e : pack.getEntries()) ids += (ids.isEmpty() ? "" : ",") + e.getID();
		return ids;
	}
}
