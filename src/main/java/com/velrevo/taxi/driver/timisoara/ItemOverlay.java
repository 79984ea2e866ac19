package com.velrevo.taxi.driver.timisoara;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.b_2;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.a_2;
import org.osmdroid.views.overlay.c;

public class ItemOverlay extends a_2<c> {
    private ArrayList<c> items;

    public ItemOverlay(Drawable defaultMarker, b_2 mapView) {
        super(defaultMarker, mapView);
        this.items = new ArrayList();
        // Runs only after items is assigned, so the list is never null when reached through a() or
        // a(int).
        d();
    }

    public synchronized void addItem(GeoPoint point, String title, String snippet) {
        this.items.add(new c(title, snippet, point));
    }

    protected synchronized c a(int i) {
        return (c) this.items.get(i);
    }

    public int a() {
        return this.items.size();
    }

    /**
     * Returns false for every tap on every item.
     */
    public synchronized boolean a(int index, int itemPosition, Point hitRect, org.osmdroid.a.c mapView) {
        return false;
    }

    public synchronized void clearItems() {
        this.items.clear();
    }

    /**
     * addItem and clearItems do not call d(). Call this afterwards for the change to take effect.
     */
    public void refresh() {
        d();
    }
}
