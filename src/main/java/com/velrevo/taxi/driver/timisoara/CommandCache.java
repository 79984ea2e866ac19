/*
 * Declares a state holder with lists of cached objects and command GeoPoints, a selected marker,
 * and dirty and visible flags that start false and true.
 */
package com.velrevo.taxi.driver.timisoara;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class CommandCache {

    private static class CacheMarker {
    }

    public static class CacheState {
        private List<Object> cache = new ArrayList<>();
        private List<GeoPoint> commands = new ArrayList<>();
        private boolean dirty = false;
        private CacheMarker selected = null;
        private boolean visible = true;
    }
}
