package net.sydavik.valenbisi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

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
		AppTestBase.install("com.google.android.gms");
		AppTestBase.install("com.google.android.apps.maps");
		String[] position = System.getProperty("position", "39.46970,-0.37630").split(",");
		AppTestBase.locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppTestBase.locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER,
				AppTestBase.location(Double.parseDouble(position[0]), Double.parseDouble(position[1])));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup cards = (ViewGroup) activity.findViewById(R.id.startpage_main_linearlayout);
		for (int i = 0; i < 500 && (cards.getChildCount() == 0 || activity.getProgressBar().getVisibility() == View.VISIBLE); i++) {
			shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// The cards come one post at a time from a background thread: let the last ones in.
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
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
