/*
 * Checks how offer lines (code 12) become rows in the DISP list and what each row button sends
 * back to the dispatcher. A row is found by laying out the list through Screen.row, so every check
 * waits with idleUntil until the looper has drawn or removed it. The tests cover accepting with
 * one button or three, refusing, the countdown expiring, boarding and drop-off with tracking, the
 * status buttons, and an offer arriving while the screen is paused.
 */
package com.velrevo.taxi.driver.timisoara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends Screen {
    /**
     * In the row, the eighth field becomes the title, and the status value 1 produces the accept
     * and refuse buttons; with this line the countdown reaches progress 2 after one second and
     * removes the row after three.
     */
    static final String OFFER = "12|501|3|0|1|45.75|21.22|Str. Paris 5 (850 m)|0";

    /**
     * Returns false when the row is missing, so a wait can poll before the row exists; it expects
     * every id it is given to exist in the row layout.
     */
    boolean shown(int row, int id) {
        View view = row(row);
        return view != null && view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Has no null check, so the row must already be on screen.
     */
    void click(int row, int id) {
        row(row).findViewById(id).performClick();
    }

    @Test
    public void offerComesToFrontCountsDownAndExpires() throws Exception {
        login();
        assertEquals(View.VISIBLE, activity.freeButton.getVisibility());
        // Tab 1 is made current first, so the tab check below shows that the offer brings the DISP
        // tab back to the front.
        activity.tabHost.setCurrentTab(1);
        dispatch(OFFER, () -> shown(0, R.id.btnAccept));
        assertEquals(0, activity.tabHost.getCurrentTab());
        assertEquals("Str. Paris 5 (850 m)", ((TextView) row(0).findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(shown(0, R.id.btnRefuz));
        // The free button hides while the offer is open and returns when it expires.
        assertEquals(View.GONE, activity.freeButton.getVisibility());
        // Advances the looper clock rather than real time: after one second the progress bar reads
        // 2, and two more seconds remove the expired row.
        seconds(1);
        idleUntil(() -> ((ProgressBar) row(0).findViewById(R.id.progressbar_Horizontal)).getProgress() == 2);
        seconds(2);
        idleUntil(() -> row(0) == null);
        assertEquals(View.VISIBLE, activity.freeButton.getVisibility());
    }

    @Test
    public void offerWhileTheScreenIsNotShownIsNotified() throws Exception {
        login();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing sends "AN#|54|0"; the paused screen draws no row, so the wait checks
        // service.comenzi, and the offer shows as notification 31337, which destroying the
        // activity cancels.
        controller.pause();
        assertEquals("AN#|54|0", sent("AN#|54|"));
        dispatch(OFFER, () -> service.get().comenzi.size() == 1);
        assertNotNull(shadowOf(notifications).getNotification(31337));
        controller.stop().destroy();
        assertNull(shadowOf(notifications).getNotification(31337));
    }

    @Test
    public void acceptWithOneButtonWaitsForTheDispatcher() throws Exception {
        login();
        dispatch(OFFER, () -> shown(0, R.id.btnAccept));
        click(0, R.id.btnAccept);
        // The last field depends on the button pressed: 3 here, and 6 for the middle button under
        // accept style 3.
        assertEquals("AN#|6|501|1|3", sent("AN#|6|"));
        // After accepting, the row swaps both buttons for "Asteptati..." and the order's status
        // becomes asteptare until the dispatcher answers.
        idleUntil(() -> shown(0, R.id.txtServerResponse));
        assertEquals("Asteptati...", ((TextView) row(0).findViewById(R.id.txtServerResponse)).getText().toString());
        assertEquals("asteptare", service.get().comenzi.get(0).status);
        assertTrue(!shown(0, R.id.btnAccept) && !shown(0, R.id.btnRefuz));
    }

    @Test
    public void acceptStyleThreeOffersThreeButtons() throws Exception {
        login();
        // The 40|3 line switches rows to three accept buttons plus btnRefuz2 and hides the single
        // btnAccept.
        dispatcher.send("40|3");
        dispatch(OFFER, () -> shown(0, R.id.btnAccept2));
        assertTrue(shown(0, R.id.btnAccept1) && shown(0, R.id.btnAccept3) && shown(0, R.id.btnRefuz2) && !shown(0, R.id.btnAccept));
        click(0, R.id.btnAccept2);
        assertEquals("AN#|6|501|1|6", sent("AN#|6|"));
        idleUntil(() -> !shown(0, R.id.btnAccept2));
    }

    @Test
    public void refusedOfferLeavesTheList() throws Exception {
        login();
        dispatch(OFFER, () -> shown(0, R.id.btnRefuz));
        click(0, R.id.btnRefuz);
        // Refusing sends "AN#|6|501|2" and removes the order from both the list and
        // service.comenzi without any answer from the dispatcher.
        assertEquals("AN#|6|501|2", sent("AN#|6|"));
        idleUntil(() -> row(0) == null);
        assertTrue(service.get().comenzi.isEmpty());
        // Order 704 with status 2 and last field 1 shows the chat button, and after its status 6
        // line, row 0 must show none of the listed controls.
        dispatch("12|704|30|0|2|45.75|21.22|Finalizare (400 m)|1", () -> shown(0, R.id.btnChat));
        dispatch("12|704|30|0|6|45.75|21.22|Finalizare (400 m)|1", () -> !shown(0, R.id.btnGoogleNavigation));
        for (int id : new int[] {R.id.progressbar_Horizontal, R.id.txtServerResponse, R.id.btnAccept, R.id.btnRefuz,
                R.id.btnImbarcare, R.id.btnDebarcare, R.id.btnChat, R.id.btnCallback, R.id.btnGoogleNavigation, R.id.btnOsmand}) {
            assertFalse(shown(0, id));
        }
    }

    @Test
    public void boardingAndDropOffInTrackingMode() throws Exception {
        login();
        // Tracking is switched on before the order arrives, and the status text then reports it.
        dispatcher.send("17|1");
        dispatch("12|501|60|0|2|45.75|21.22|Str. Paris 5 (850 m)|0", () -> shown(0, R.id.btnImbarcare));
        assertTrue(activity.statusText.getText().toString().contains("Tracking"));
        seconds(2);
        Button boarding = row(0).findViewById(R.id.btnImbarcare);
        // Two seconds on the looper clock show an elapsed timer on the boarding button, in the
        // form "Imbarcare (00:0N)".
        idleUntil(() -> boarding.getText().toString().matches("Imbarcare \\(00:0\\d\\)"));
        click(0, R.id.btnImbarcare);
        // Boarding sends 22 and drop-off sends 23, each with the order id; the 14 line with the
        // same id removes the row.
        assertEquals("AN#|22|501", sent("AN#|22|"));
        dispatch("12|501|60|0|3|45.75|21.22|Str. Paris 5 (850 m)|0", () -> shown(0, R.id.btnDebarcare));
        click(0, R.id.btnDebarcare);
        assertEquals("AN#|23|501", sent("AN#|23|"));
        dispatch("14|501", () -> row(0) == null);
        dispatch("12|502|0|0|7|45.75|21.22|Ocupat fara comanda|0", () -> shown(0, R.id.btnDebarcare));
        click(0, R.id.btnDebarcare);
        // For an order with status 7, the drop-off button sends the 16 line with value 1, the same
        // value that lights the free button in the next test.
        assertEquals("AN#|16|1", sent("AN#|16|"));
    }

    @Test
    public void statusButtonsSendTheStatusAndShowTheAnswer() throws Exception {
        login();
        // Pressing busy only sends the request; the colours are checked after the dispatcher's 16
        // line comes back.
        activity.busyButton.performClick();
        assertEquals("AN#|16|2", sent("AN#|16|"));
        dispatch("16|2", () -> shadowOf(activity.busyButton.getBackground()).getCreatedFromResId() == R.drawable.red_button);
        assertEquals(R.drawable.grey_button, shadowOf(activity.freeButton.getBackground()).getCreatedFromResId());
        dispatch("16|1", () -> shadowOf(activity.freeButton.getBackground()).getCreatedFromResId() == R.drawable.green_button);
        // Each 16 value lights its own button: 2 red on busy, 1 green on free, 3 black on outside,
        // and the free button turns grey while busy is lit.
        dispatch("16|3", () -> shadowOf(activity.outsideButton.getBackground()).getCreatedFromResId() == R.drawable.black_button);
    }
}
