package com.velrevo.taxi.driver.timisoara;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ItemOverlay extends ItemizedOverlay<OverlayItem> {
    private ArrayList<OverlayItem> items;

    public ItemOverlay(Drawable defaultMarker, ResourceProxy resourceProxy) {
        super(defaultMarker, resourceProxy);
        this.items = new ArrayList<OverlayItem>();
        // Runs only after items is assigned, so the list is never null when reached through size() or
        // createItem(int).
        populate();
    }

    public synchronized void addItem(GeoPoint point, String title, String snippet) {
        this.items.add(new OverlayItem(title, snippet, point));
    }

    protected synchronized OverlayItem createItem(int i) {
        return this.items.get(i);
    }

    public int size() {
        return this.items.size();
    }

    /**
     * Returns false for every tap on every item.
     */
    public synchronized boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        return false;
    }

    public synchronized void clearItems() {
        this.items.clear();
    }

    /**
     * addItem and clearItems do not call populate(). Call this afterwards for the change to take effect.
     */
    public void refresh() {
        populate();
    }
}
