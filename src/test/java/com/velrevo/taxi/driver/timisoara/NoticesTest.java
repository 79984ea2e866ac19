/*
 * Drives MainActivity through the Screen harness by feeding it dispatcher lines, then checks the
 * toasts, status texts, dialogs and web tab posts those lines produce. Each test starts from the
 * connected but logged-out state that Screen's startApp leaves. Most tests call login first, so
 * their lines reach a logged-in session. The PostingWebView shadow is installed through @Config
 * and keeps the last URL and body passed to postUrl, so the web tab test can read back what the
 * activity posted. Dialog answers go through Screen.press, which idles the main looper so the
 * button's handler has run before the next assertion.
 */
package com.velrevo.taxi.driver.timisoara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoticesTest.PostingWebView.class)
public class NoticesTest extends Screen {
    /** Robolectric's WebView keeps no record of postUrl. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Joins URL and body with "?" into one string so a test compares a single value, and
            // each call overwrites the last. For example, ".../android_get_status.php" with body
            // "curLat=45.75&curLon=21.22&x=CHEIE" gives the string the web tab test expects.
            posted = url + "?" + new String(postData);
        }
    }

    @Test
    public void dispatcherNotices() throws Exception {
        // The 59 line goes out before login, yet its text still follows the session after the 11
        // line, so the activity keeps it across login; the () -> true condition just idles the
        // looper once.
        dispatch("59|Restrans", () -> true);
        login();
        assertEquals("Conectat (101)  Restrans", activity.statusText.getText().toString());
        // Both checks read only the latest toast, so each line's toast is checked before the next
        // line replaces it; the duration check applies to the 58 line's toast.
        dispatch("39|Salut", () -> "Salut".equals(ShadowToast.getTextOfLatestToast()));
        dispatch("58|Atentie", () -> "Atentie".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        dispatch("41|Zona 2", () -> activity.zoneText.getText().toString().equals("Zona 2"));
        dispatch("4|AN#|linie bruta", () -> activity.rawDataText.getText().toString().equals("AN#|linie bruta"));
        // The 38 line carries no text, so the wait accepts any dialog; the next lines then check
        // that this dialog is the update prompt.
        dispatch("38", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(update).getMessage().toString().startsWith("Este disponibila o noua versiune"));
        press(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://127.0.0.1/sofer.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void webTabsPostPositionAndKeyAfterLogin() throws Exception {
        // Opening the stations tab before login must load the not-authenticated page instead of
        // posting.
        activity.tabHost.setCurrentTab(1);
        assertTrue(shadowOf(activity.stationsWebView).getLastLoadData().data.contains("Nu sunteti autentificat"));
        login();
        // The key sent here is the value that later appears as x= in both posts.
        dispatcher.send("15|CHEIE");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.75);
        fix.setLongitude(21.22);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // sent skips the app's other lines up to the first one starting "AN#|9|", which must carry
        // the simulated latitude and longitude as given.
        assertEquals("AN#|9|45.75|21.22", sent("AN#|9|"));
        // Waits until the activity holds both the key and the longitude, because the tab switches
        // below post from those fields.
        idleUntil(() -> "CHEIE".equals(activity.secretKey) && activity.curLon.equals("21.22"));
        // Opening the status tab posts the status page, and the refresh button on tab 0 posts the
        // stations list; both carry the same three parameters.
        activity.tabHost.setCurrentTab(3);
        assertEquals("https://127.0.0.1/android_get_status.php?curLat=45.75&curLon=21.22&x=CHEIE",
                ((PostingWebView) Shadow.extract(activity.statusWebView)).posted);
        activity.tabHost.setCurrentTab(0);
        activity.refreshStatusButton.performClick();
        assertEquals("https://127.0.0.1/android_get_listastatii.php?curLat=45.75&curLon=21.22&x=CHEIE",
                ((PostingWebView) Shadow.extract(activity.stationsWebView)).posted);
    }

    @Test
    public void gpsPromptOpensLocationSettings() {
        // GPS is switched off on the shared LocationManager before a second activity is built, so
        // the prompt comes from that activity's setup; the first activity started with GPS on.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Localizarea GPS nu este activa, activati acum?", shadowOf(prompt).getMessage().toString());
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(second.get()).getNextStartedActivity().getAction());
        // The second activity is torn down here because Screen's stopApp only ends the first one.
        second.pause().stop().destroy();
    }

    @Test
    public void backAsksAndOnlyDaStopsTheService() {
        // The first back press is answered "no" and must leave the activity running; only the
        // second, answered "yes", stops TaxiService and finishes.
        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Inchideti aplicatia?", shadowOf(close).getMessage().toString());
        press(close, AlertDialog.BUTTON_POSITIVE);
        assertEquals(TaxiService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
