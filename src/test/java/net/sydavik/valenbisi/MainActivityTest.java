/*
 * Drives MainActivity under Robolectric on the device AppTestBase prepares. It checks the start
 * screen and title, the error dialog without Play services, the refresh cycle and its indicator,
 * drawer navigation, settings and back, and what survives rotation and recreation. Each test
 * builds its own activity and waits with waitFor for work posted from background threads. The
 * screen shown is whatever fragment sits in main_fragment_content.
 */
package net.sydavik.valenbisi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.ListPreference;
import android.view.Gravity;
import android.view.View;

import net.sydavik.valenbisi.fragments.Map_MapFragment;
import net.sydavik.valenbisi.fragments.NearStations_Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_content);
	}

	/** The drawer slides only as it is drawn: each call moves it on by one frame. */
	boolean drawerOpen() {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawer.computeScroll();
		return drawer.isDrawerOpen(Gravity.LEFT);
	}

	@Test
	public void startShowsNearestWithActionsAndOpensTheDrawerOnTheFirstRunOnly() throws Exception {
		startWithCards();
		assertEquals("Nearest stations", activity.getSupportActionBar().getTitle());
		assertTrue(screen() instanceof NearStations_Fragment);
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_action_update_data));
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_action_filters));
		// The drawer opens by itself only on the first start; a second activity built in the same
		// app state starts with it closed.
		assertTrue(drawerOpen());

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(drawerOpen());
	}

	@Test
	public void startShowsTheMapWhenThatIsThePreferredScreen() throws Exception {
		// The value "1" picks the map as start screen, and it is written before the activity is
		// built so the start sees it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_defaultFragment", "1").commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(screen() instanceof Map_MapFragment);
		assertEquals("Map", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void missingPlayServicesShowTheErrorDialog() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Not cancelable, so the dialog cannot be dismissed to carry on without Play services.
		assertFalse(shadowOf(dialog).isCancelable());
	}

	@Test
	public void refreshShowsTheIndicatorStoresTheDataAndTheActionFetchesAgain() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Setup alone leaves the indicator invisible; it turns visible only once the queued
		// refresh runs.
		assertEquals(View.INVISIBLE, activity.getProgressBar().getVisibility());
		// One task at a time: a fast answer could otherwise end the refresh within the same idle.
		for (int i = 0; i < 1000 && activity.getProgressBar().getVisibility() != View.VISIBLE; i++) shadowOf(getMainLooper()).runToNextTask();
		assertEquals(View.VISIBLE, activity.getProgressBar().getVisibility());
		waitFor(() -> activity.getProgressBar().getVisibility() == View.INVISIBLE);
		assertEquals(8, activity.getEntriesPackage().getEntries().size());
		assertEquals("Plaza del Ayuntamiento", activity.getEntriesPackage().getEntries().get(0).getAddress());

		// Every "14" in the served file becomes "2", so the first station's bike count changes.
		// Waiting for that value proves the menu action downloaded again, and the indicator is
		// hidden once it has.
		writeStations(new String(java.nio.file.Files.readAllBytes(stations.toPath()), "UTF-8").replace("\"14\"", "\"2\""));
		shadowOf(activity).clickMenuItem(R.id.menu_action_update_data);
		waitFor(() -> activity.getEntriesPackage().getEntries().get(0).getAvailable() == 2);
		assertEquals(View.INVISIBLE, activity.getProgressBar().getVisibility());
	}

	@Test
	public void anEmptyAnswerShowsTheDownloadErrorAndKeepsTheData() throws Exception {
		startWithCards();
		// An empty body, which getHtml also returns on a failed fetch, shows the download error
		// toast while the eight stored stations stay in place.
		writeStations("");
		shadowOf(activity).clickMenuItem(R.id.menu_action_update_data);
		waitFor(() -> "Could not download the station data".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(8, activity.getEntriesPackage().getEntries().size());
	}

	@Test
	public void drawerEntriesSwitchScreensAndCloseTheDrawer() throws Exception {
		startWithCards();
		activity.findViewById(R.id.navigationDrawer_showMap_button).performClick();
		// A drawer entry both replaces the screen and closes the drawer. Each waitFor round moves
		// the close animation on through drawerOpen.
		waitFor(() -> screen() instanceof Map_MapFragment && !drawerOpen());

		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
		waitFor(() -> drawerOpen());
		activity.findViewById(R.id.navigationdrawer_nearstations_button).performClick();
		waitFor(() -> screen() instanceof NearStations_Fragment && !drawerOpen());

		View others = activity.findViewById(R.id.navigationdrawer_others_list_linearlayout);
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
		waitFor(() -> drawerOpen());
		((android.view.ViewGroup) others).getChildAt(0).findViewById(R.id.button1).performClick();
		waitFor(() -> screen() instanceof SettingsFragment && !drawerOpen());

		((android.view.ViewGroup) others).getChildAt(1).findViewById(R.id.button1).performClick();
		assertEquals("market://details?id=net.sydavik.valenbisi", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsStoreAChangeAndBackPutsItInForceOnNearest() throws Exception {
		startWithCards();
		activity.showPreferencesFragment();
		waitFor(() -> screen() instanceof SettingsFragment);
		assertEquals("Settings", activity.getSupportActionBar().getTitle());
		ListPreference interval = (ListPreference) ((SettingsFragment) screen()).findPreference("pref_DataUpdateTime");
		assertEquals("60000", interval.getValue());
		// Setting the value stores it, but the running interval stays 60000 until back leaves
		// settings.
		interval.setValue("30000");
		assertEquals(60000, activity.PREF_DATA_UPDATE_TIME);

		activity.onBackPressed();
		waitFor(() -> screen() instanceof NearStations_Fragment);
		assertEquals(30000, activity.PREF_DATA_UPDATE_TIME);
		// Back also records Nearest as the last state, replacing the Settings state that
		// SettingsFragment set.
		assertEquals(MainActivity.states.Nearest, activity.getLastState());
	}

	@Test
	public void backFromTheMapReturnsToNearestAndFromNearestLeaves() throws Exception {
		startWithCards();
		activity.findViewById(R.id.navigationDrawer_showMap_button).performClick();
		waitFor(() -> screen() instanceof Map_MapFragment);
		activity.onBackPressed();
		waitFor(() -> screen() instanceof NearStations_Fragment);
		// Back from the map stays inside the activity; only back on Nearest finishes it.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRotationOnNearestTitlesTheNewActivityAsSoonAsTheRetainedScreenShows() throws Exception {
		startWithCards();
		CharSequence[] titleOnStart = new CharSequence[1];
		// The callback captures the new activity's title right after onStart returns, so the check
		// fails if the title is set only at a later step such as resume.
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPostStarted(Activity started) {
				titleOnStart[0] = ((MainActivity) started).getSupportActionBar().getTitle();
			}
			// The interface requires these callbacks; they do nothing here.
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		// recreate replaces the activity with a new one built from saved state, and its title must
		// already read Nearest stations when it starts.
		controller.recreate();
		assertEquals("Nearest stations", titleOnStart[0]);
	}

	@Test
	public void recreationKeepsDataScreenFavouritesAndSelection() throws Exception {
		startWithCards();
		activity.addStationToFavorites("3");
		activity.setSelectedStationID(2);
		activity.showPreferencesFragment();
		waitFor(() -> screen() instanceof SettingsFragment);
		StationEntryPackage pack = activity.getEntriesPackage();

		Bundle state = new Bundle();
		// The old activity is saved and fully torn down before a new one is set up from the same
		// bundle. Every value checked below has to travel through that state.
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup(state);
		activity = controller.get();
		assertEquals(pack.getEntries().size(), activity.getEntriesPackage().getEntries().size());
		assertTrue(screen() instanceof SettingsFragment);
		assertTrue(activity.getFavoritesStations().contains("3"));
		assertEquals(2, activity.getSelectedStationID());
	}
}
