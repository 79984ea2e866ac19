/*
 * Builds an osmdroid map in code with zoom and multi-touch controls, gives it one marker overlay
 * and makes it the whole screen. The position is read once at creation, so later fixes do not move
 * the map.
 */
package com.velrevo.taxi.driver.timisoara;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Map centred on the driver's last known GPS position, shown through ItemOverlay. With no fix
 * yet it centres on Timisoara and shows no marker.
 */
public class MapViewActivity extends Activity {
	MapView mapView;
	ItemOverlay itemOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceProxy resourceProxy = new DefaultResourceProxyImpl(this);
		mapView = new MapView(this, 256, resourceProxy);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(15);
		// The overlay is made before the location lookup so the marker can be added to it. It is
		// attached to the map either way, and stays empty when there is no fix.
		itemOverlay = new ItemOverlay(resourceProxy.getDrawable(ResourceProxy.bitmap.marker_default), resourceProxy);
		GeoPoint center = new GeoPoint(45.7489, 21.2087);
		// getLastKnownLocation returns the cached GPS fix without waiting for a new one, and null
		// when the provider has none.
		Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			center = new GeoPoint(location.getLatitude(), location.getLongitude());
			itemOverlay.addItem(center, "Pozitia mea", "");
			itemOverlay.refresh();
		}
		mapView.getOverlays().add(itemOverlay);
		mapView.getController().setCenter(center);
		setContentView(mapView);
	}
}
