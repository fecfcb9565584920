/*
 * Prepares the device for every test class that extends it. Before each test it points a station
 * server at a temporary JSON file and refills that file from stubs/stations.json. It also installs
 * the two Google packages the app checks for and gives GPS a last known position. Tests then start
 * MainActivity through startWithCards and read the Nearest screen with cards and cardText. They
 * change the served data with writeStations and drive the main looper with idle or waitFor.
 */
package net.sydavik.valenbisi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import server.StationServer;

/**
 * The device and data that the tests share: the station server stand-in on a local port, Play
 * services and the Maps app installed, and a position in the city centre.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The null check in setUpDevice creates this file and starts the server only while the field
	 * is still null, so the later tests reuse both and only rewrite the content.
	 */
	static File stations;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUpDevice() throws Exception {
		if (stations == null) {
			stations = File.createTempFile("stations", ".json");
			stations.deleteOnExit();
			StationServer.start(stations);
		}
		// Rewritten before every test, so data a test changed with writeStations does not carry
		// into the next one.
		writeStations(new String(Files.readAllBytes(Paths.get("stubs/stations.json")), "UTF-8"));
		install("com.google.android.gms");
		install("com.google.android.apps.maps");
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.46970, -0.37630));
	}

	static void writeStations(String json) throws Exception {
		Files.write(stations.toPath(), json.getBytes("UTF-8"));
	}

	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static ShadowLocationManager locationManager() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
	}

	static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Starts MainActivity and waits until the first refresh has filled the Nearest screen. */
	void startWithCards() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> cards().getChildCount() > 0);
	}

	ViewGroup cards() {
		return (ViewGroup) activity.findViewById(R.id.startpage_main_linearlayout);
	}

	String cardText(int card, int id) {
		return ((TextView) cards().getChildAt(card).findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the main looper, and lets background work end, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 16 ms of looper time plus 10 ms of real sleep, so about ten
		// seconds of waiting before the assertion fails. The sleep gives background threads time
		// to post their results to the looper.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
