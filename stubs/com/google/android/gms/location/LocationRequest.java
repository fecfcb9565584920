// Stand-in for Google Play services' location request: the priority and intervals asked for.
package com.google.android.gms.location;

public class LocationRequest {
	private int priority;
	private long interval;
	private long fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
