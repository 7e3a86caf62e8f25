/*
 * A started, unbound service that listens for GPS fixes between onCreate and onDestroy and
 * republishes each one through static fields any screen can read. For each fix, onLocationChanged
 * stores the coordinates and tries a reverse geocode for the city. If a screen has set mHandler,
 * it then sends a GPS_MSG carrying all three values.
 */
package com.valrolor.android.activity;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.IOException;
import java.util.List;

/**
 * GPS定位: keeps the last fix in the static fields and posts it to mHandler as GPS_MSG with the
 * data "city" (String), "latitude" and "longitude" (double, degrees).
 */
public class GpsService extends Service implements LocationListener {

	public static final int GPS_MSG = 1001;
	/** Receives GPS_MSG; null until a screen sets it. */
	public static Handler mHandler;
	/** "" until a fix is resolved to a city. */
	public static String city = "";
	/**
	 * Stays 0.0 until the first fix arrives, and so does longitude.
	 */
	public static double latitude;
	public static double longitude;
	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, so it must be run with startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// 每分钟或移动100米更新一次
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, this);
	}

	@Override
	public void onDestroy() {
		// Stops callbacks before the service is torn down.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// The city keeps its last value when no geocoder is present or it finds none.
		if (Geocoder.isPresent()) {
			try {
				// A maximum of 1 result keeps only the best match.
				List<Address> list = new Geocoder(this).getFromLocation(latitude, longitude, 1);
				if (list != null && list.size() > 0 && list.get(0).getLocality() != null) {
					city = list.get(0).getLocality();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mHandler != null) {
			// obtainMessage targets mHandler, so sendToTarget delivers the message on that
			// handler's thread.
			Message msg = mHandler.obtainMessage(GPS_MSG);
			Bundle b = new Bundle();
			b.putString("city", city);
			b.putDouble("latitude", latitude);
			b.putDouble("longitude", longitude);
			msg.setData(b);
			msg.sendToTarget();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
