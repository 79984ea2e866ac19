/*
 * Opens the secondary screens from MainActivity. The map screen must hold one marker at the last
 * simulated fix and draw without errors on any thread. The settings screen opens from the menu or
 * from a long hold on the zone text, and changing its port must send the app's next login line to
 * a new dispatcher.
 */
package com.velrevo.taxi.driver.timisoara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Screen {
    @Test
    public void hartaShowsTheDriverOnTheMap() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.76);
        fix.setLongitude(21.23);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        activity.mapButton.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), started.getComponent().getClassName());
        // The map is built from the intent MainActivity started, and its overlay must hold exactly
        // one item at the simulated fix.
        ActivityController<MapViewActivity> map = Robolectric.buildActivity(MapViewActivity.class, started).setup();
        assertEquals(1, map.get().itemOverlay.size());
        assertEquals(45.76, map.get().itemOverlay.getItem(0).getPoint().getLatitude(), 1e-6);
        assertEquals(21.23, map.get().itemOverlay.getItem(0).getPoint().getLongitude(), 1e-6);
        // Errors on background threads do not fail a JUnit test, so the default handler collects
        // them in a thread-safe list, and finally puts the old handler back.
        List<Throwable> died = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> died.add(error));
        try {
            View view = map.get().mapView;
            // Exact specs give the map a 480×800 size, and drawing onto a bitmap-backed canvas
            // makes it render.
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
            view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            Thread.sleep(2000);  // the tile loaders' own threads
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Compares against an empty list, so a failure prints the collected errors.
        assertEquals(List.of(), died);
        map.pause().stop().destroy();
    }

    @Test
    public void settingsOpenFromMenuAndLongHoldAndSetThePort() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), started.getComponent().getClassName());
        // A quick down and up must start nothing; the second touch holds for 5.1 s of real time
        // before lifting.
        activity.zoneText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        activity.zoneText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.zoneText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(5100);  // the hold is timed by the wall clock
        activity.zoneText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(PrefActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, started).setup().get();
        FakeDispatcher other = new FakeDispatcher();
        ((EditTextPreference) settings.findPreference("port")).setText(String.valueOf(other.port()));
        dispatcher.socket.close();
        assertEquals("AN#|1|sofer|parola|", other.accept());
        other.close();
    }
}
