// Stand-in for Google Play services' location client. It hands on to Android's LocationManager:
// the last known location of the best enabled provider, and that provider's updates on the main
// thread. connect() answers later on the main thread, as the real client does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void connect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
				if (code == ConnectionResult.SUCCESS) {
					connected = true;
					callbacks.onConnected(null);
				} else {
					failedListener.onConnectionFailed(new ConnectionResult(code));
				}
			}
		});
	}

	public void disconnect() {
		for (android.location.LocationListener l : listeners.values()) manager.removeUpdates(l);
		listeners.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		// The provider is LocationManager's best enabled one, unlike the real client, which reads
		// the fused location.
		String provider = manager.getBestProvider(new Criteria(), true);
		return provider == null ? null : manager.getLastKnownLocation(provider);
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		String provider = manager.getBestProvider(new Criteria(), true);
		if (provider == null) return;
		android.location.LocationListener l = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		removeLocationUpdates(listener);
		listeners.put(listener, l);
		// Only the request's interval reaches LocationManager, with a minimum distance of 0; its
		// priority and fastest interval are ignored, unlike the real client.
		manager.requestLocationUpdates(provider, request.getInterval(), 0, l, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener l = listeners.remove(listener);
		if (l != null) manager.removeUpdates(l);
	}
}
