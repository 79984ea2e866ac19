/*
 * Sets up each test with a fresh FakeDispatcher, preferences that point the app at it, a created
 * TaxiService registered as the binding target, and a set-up MainActivity that has already sent
 * its login line and shows "Conectat". Subclasses drive the app with dispatch, sent, press,
 * seconds and row. These helpers idle the main looper, so work the app posts runs on the test
 * thread, and stopApp tears down only what a test left alive.
 */
package com.velrevo.taxi.driver.timisoara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * MainActivity bound to TaxiService, as the host joins them, with the service linked to a
 * FakeDispatcher. Robolectric creates no services, so this does the host's part.
 */
abstract class Screen {
    FakeDispatcher dispatcher;
    ServiceController<TaxiService> service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    String loginLine;

    @Before
    public void startApp() throws Exception {
        // Created first because its port goes into the preferences the app reads when it connects.
        dispatcher = new FakeDispatcher();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("host", "127.0.0.1").putString("port", String.valueOf(dispatcher.port()))
                .putString("username", "sofer").putString("password", "parola").commit();
        // Runs after the preferences are written and before the service or activity exists; the
        // default does nothing.
        beforeStart();
        service = Robolectric.buildService(TaxiService.class).create();
        // The binder must be registered before the activity is set up, so that its bindService
        // call receives this service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TaxiService.class), service.get().onBind(new Intent()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Keeps the first line the app sent, which StartTest checks.
        loginLine = dispatcher.accept();
        // Waits for exactly "Conectat", the state before any 11 line; login then waits for
        // "Conectat (101)".
        idleUntil(() -> activity.statusText.getText().toString().equals("Conectat"));
    }

    void beforeStart() {
    }

    @After
    public void stopApp() throws Exception {
        // Some tests destroy the activity or stop the service themselves, so each one is torn down
        // only if still alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (TaxiService.isServiceRunning()) {
            service.destroy();
        }
        dispatcher.close();
    }

    void login() throws Exception {
        dispatcher.send("11|101");
        idleUntil(() -> activity.statusText.getText().toString().startsWith("Conectat (101)"));
    }

    /** Sends a dispatcher line and waits until the screen shows what it should. */
    void dispatch(String line, Callable<Boolean> shown) throws Exception {
        dispatcher.send(line);
        idleUntil(shown);
    }

    /** The next line from the app that starts with prefix, skipping others (positions, tracking). */
    String sent(String prefix) throws Exception {
        String[] line = new String[1];
        // Each poll removes a line, so non-matching lines are dropped for good and a later sent
        // call cannot see them; the one-element array carries the line out of the lambda.
        idleUntil(() -> (line[0] = dispatcher.received.poll()) != null && line[0].startsWith(prefix));
        return line[0];
    }

    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Uses a 10-second wall-clock limit, and the 10 ms sleep between idles gives the app's own
        // threads time to deliver lines to the looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Presses a dialog button; the dialog answers through the main looper. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void seconds(int n) {
        // Moves the looper clock forward and runs delayed work due within n seconds, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** Row i of the DISP list, laid out. */
    View row(int i) {
        // Measuring and laying out the list with a fixed 480×4000 size makes it create its child
        // rows.
        ListView list = activity.findViewById(R.id.listView1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // Order rows start at child 1, so child 0 is never returned; a missing child or one
        // without txtTitle gives null, which tests use to wait for a row to disappear.
        View row = list.getChildAt(i + 1);
        return row != null && row.findViewById(R.id.txtTitle) != null ? row : null;
    }
}
