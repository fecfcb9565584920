// Stand-in for Google Maps' UiSettings: the map controls that are switched on.
package com.google.android.gms.maps;

public class UiSettings {
	public boolean allGesturesEnabled, myLocationButtonEnabled, compassEnabled;

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
