/*
 * Checks the plain model classes directly, with no service or screen: Comanda's status names,
 * distance and parcel round trip, ComandaComparator's order, HistoryItem's start time and state,
 * and the setters reached through a_2.a. Robolectric supplies Parcel and AccessibilityEvent.
 */
package com.velrevo.taxi.driver.timisoara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.support.v4.view.a.a_2;
import android.support.v4.view.a.i;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static Comanda comanda(String id, String code, String address) {
        // Only the id, status code and address vary; the round trip below reads the fixed values
        // back as eta 60, startTime 5, priceEstimate 2 and active 1.
        return new Comanda(id, "60", "5", code, "45.75", "21.22", address, "2");
    }

    @Test
    public void comandaStatusCodesAndParcelRoundTrip() {
        String[] names = {"asteptare", "accept_refuz", "imbarcare", "debarcare", "comanda_posibila", "just_text",
                "finalizare", "ocupat_fara_comanda", "asteptare_cu_timeout"};
        // The code is an index into the names table, 0 to 8; code 9, one past the table, gives an
        // empty status.
        for (int code = 0; code < names.length; code++) {
            assertEquals(names[code], comanda("1", String.valueOf(code), "x").status);
        }
        assertEquals("", comanda("1", "9", "x").status);
        Comanda c = comanda("501", "2", "Str. Paris 5 (850 m)");
        // The distance comes from the "(850 m)" suffix of the address, and remaining starts at 60.
        assertEquals(850, c.getDistance());
        assertEquals(60, c.remaining);
        c.notes = "nota";
        Parcel parcel = Parcel.obtain();
        c.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first field written.
        parcel.setDataPosition(0);
        Comanda copy = Comanda.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("501", "Str. Paris 5 (850 m)", "imbarcare", "nota", "45.75", "21.22"),
                Arrays.asList(copy.orderId, copy.address, copy.status, copy.notes, copy.latitude, copy.longitude));
        assertEquals(Arrays.asList(60, 5, 2, 1), Arrays.asList(copy.eta, copy.startTime, copy.priceEstimate, copy.active));
        // The copy reports distance 0 even though its address still ends in "(850 m)".
        assertEquals(0, copy.getDistance());
    }

    @Test
    public void comenziSortByDistanceWithoutDistanceFirst() {
        List<Comanda> list = new ArrayList<Comanda>(Arrays.asList(comanda("a", "1", "A (900 m)"), comanda("b", "1", "B"),
                comanda("c", "1", "C (80 m)")));
        // An address without a distance sorts first, and the rest follow in rising distance: B
        // (none), then C at 80, then A at 900.
        Collections.sort(list, new ComandaComparator());
        assertEquals(Arrays.asList("b", "c", "a"), Arrays.asList(list.get(0).orderId, list.get(1).orderId, list.get(2).orderId));
    }

    @Test
    public void historyItemTakesTimeFromNameAndAgesUnheardMessages() {
        long now = System.currentTimeMillis();
        HistoryItem recent = new HistoryItem("45", "101", "1", "Dispecerat", 1, "45-1-" + (now - 30000) + ".3gp", 0);
        // The start time is read from the number in the file name "45-1-<millis>.3gp".
        assertEquals(now - 30000, recent.getStartMillis());
        assertEquals(0, recent.getState());
        // With a last argument of 0, a message 30 seconds old is state 0 and one 90 seconds old is
        // state 2; with a last argument of 1, the 90-second message is state 1.
        assertEquals(2, new HistoryItem("45", "101", "1", "D", 1, "45-1-" + (now - 90000) + ".3gp", 0).getState());
        assertEquals(1, new HistoryItem("45", "101", "1", "D", 1, "45-1-" + (now - 90000) + ".3gp", 1).getState());
        HistoryItem unnamed = new HistoryItem("45", "101", "1", "D", 1, "fara-timp", 0);
        assertEquals(0, unnamed.getState());
        // A name without a number gives state 0 and a start time no earlier than the test's clock.
        assertTrue(unnamed.getStartMillis() >= now);
    }

    @Test
    public void accessibilitySettersReachTheRecord() {
        AccessibilityEvent event = AccessibilityEvent.obtain();
        // Passes only if the seven int calls land, in the order listed, in item count, from and to
        // index, scroll X and Y, and max scroll X and Y, if the boolean call makes the event
        // scrollable, and if a second a_2.a call on the same event returns an equal record.
        i record = a_2.a(event);
        record.b(7);
        record.a(2);
        record.d(5);
        record.e(30);
        record.c(40);
        record.f(300);
        record.g(400);
        record.a(true);
        assertEquals(Arrays.asList(7, 2, 5, 30, 40, 300, 400), Arrays.asList(event.getItemCount(), event.getFromIndex(),
                event.getToIndex(), event.getScrollX(), event.getScrollY(), event.getMaxScrollX(), event.getMaxScrollY()));
        assertTrue(event.isScrollable());
        assertEquals(record, a_2.a(event));
    }
}
