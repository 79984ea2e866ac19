/*
 * Robolectric tests of the dispatcher link as the screen shows it: a refused login, a dropped
 * socket and reconnection, push message logging, and lines that fail to parse.
 */
package com.velrevo.taxi.driver.timisoara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends Screen {
    @Test
    public void refusedLoginShowsTheReason() throws Exception {
        // The code 13 text is shown after the fixed prefix, and the map and refresh buttons stay
        // hidden.
        dispatch("13|Parola gresita", () -> activity.statusText.getText().toString().equals("NU ESTI AUTENTIFICAT.Parola gresita"));
        assertEquals(View.GONE, activity.mapButton.getVisibility());
        assertEquals(View.GONE, activity.refreshStatusButton.getVisibility());
    }

    @Test
    public void lostLinkShowsDeconectatAndReconnectsWithTheRefreshedPushToken() throws Exception {
        login();
        // The reconnect login is then expected to carry the token from FirebaseInstanceId.
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        dispatcher.socket.close();
        idleUntil(() -> activity.statusText.getText().toString().equals("Deconectat"));
        // After its three-second pause the service reconnects, and accept returns the new login
        // line with the test's username sofer and password parola.
        assertEquals("AN#|1|sofer|parola|" + FirebaseInstanceId.getInstance().getToken(), dispatcher.accept());
        login();
    }

    @Test
    public void pushMessageIsLogged() {
        Robolectric.buildService(MyFirebaseMessagingService.class)
                .withIntent(new Intent().putExtra("from", "dispecer").putExtra("body", "Comanda noua")).create().startCommand(0, 1);
        // Entries are picked by position under the FCM tag, so each push is expected to log in a
        // fixed order.
        assertEquals("Notification Message Body: Comanda noua", ShadowLog.getLogsForTag("FCM Service").get(1).msg);
        Robolectric.buildService(MyFirebaseMessagingService.class)
                .withIntent(new Intent().putExtra("from", "date")).create().startCommand(0, 1);
        assertEquals("From: date", ShadowLog.getLogsForTag("FCM Service").get(2).msg);
    }

    @Test
    public void badLinesAreDroppedAndTheLinkGoesOn() throws Exception {
        login();
        // Each line fails differently: unknown code, non-numeric code, empty and non-numeric int
        // values, too few order fields, and an order line that leaves no order.
        for (String line : new String[] {"99|x", "abc", "16", "16|liber", "12|502|3", "12|502|abc|0|1|45.75|21.22|Str. X (10 m)|0"}) {
            dispatcher.send(line);
        }
        // Lines are handled in order, so once this valid line shows, every bad line before it has
        // been processed and the link is still up.
        dispatch("41|Zona Nord", () -> activity.zoneText.getText().toString().equals("Zona Nord"));
        assertTrue(TaxiService.isServiceRunning());
        assertTrue(service.get().comenzi.isEmpty());
    }
}
