package net.sydavik.valenbisi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import server.StationServer;

/**
 * Not a test: starts the app under Robolectric, its host here, as a phone would start it, and
 * prints what the Nearest screen shows. Run it with the README's start command. Properties:
 * stations (the station file, default stubs/stations.json) and position ("lat,lng", default the
 * city centre).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		HttpServer server = StationServer.start(new File(System.getProperty("stations", "stubs/stations.json")));
		for (String name : new String[] { "com.google.android.gms", "com.google.android.apps.maps" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		String[] position = System.getProperty("position", "39.46970,-0.37630").split(",");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(position[0]));
		location.setLongitude(Double.parseDouble(position[1]));
		location.setTime(System.currentTimeMillis());
		ShadowLocationManager locationManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup cards = (ViewGroup) activity.findViewById(R.id.startpage_main_linearlayout);
		for (int i = 0; i < 500 && (cards.getChildCount() == 0 || activity.getProgressBar().getVisibility() == View.VISIBLE); i++) {
			shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
		System.out.println(activity.getSupportActionBar().getTitle());
		for (int i = 0; i < cards.getChildCount(); i++) {
			View card = cards.getChildAt(i);
			System.out.println(text(card, R.id.card_station_title) + " | " + text(card, R.id.card_station_distance)
					+ " | bikes " + text(card, R.id.card_stations_bikes) + " | free docks " + text(card, R.id.card_stations_free));
		}
		server.stop(0);
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}
}
