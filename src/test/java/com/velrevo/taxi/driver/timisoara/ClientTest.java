/*
 * Robolectric tests that drive the screen against a local fake dispatcher. Each dispatches an
 * order line, presses a button on the order's row, and checks the line written back or the intent
 * started. They cover chat with the client, the arrival SMS confirmation and the choice of
 * navigation app.
 */
package com.velrevo.taxi.driver.timisoara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClientTest extends Screen {
    /**
     * Logs in, dispatches order 501 with the given price field, waits until its first row exists,
     * then clicks the given button on it.
     */
    void boarding(String priceEstimate, int button) throws Exception {
        login();
        dispatch("12|501|60|0|2|45.75|21.22|Str. Paris 5 (850 m)|" + priceEstimate, () -> row(0) != null);
        row(0).findViewById(button).performClick();
    }

    @Test
    public void chatWithTheClientBothWays() throws Exception {
        boarding("1", R.id.btnChat);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txtRaspunsCatreClient)).setText("Vin | acum");
        dialog.findViewById(R.id.dlgBtnRaspunde).performClick();
        assertEquals("AN#|10|501|0|Vin   acum", sent("AN#|10|"));
        assertEquals("AN#|37|CLOSE", sent("AN#|37|"));
        // Code 36 reaches the screen as the whole line; the test waits for a new dialog to replace
        // the reply dialog, and the answer carries the 7 from that line.
        dispatch("36|x|501|7|y|Dispecerat|Unde esti?", () -> ShadowDialog.getLatestDialog() != dialog);
        Dialog chat = ShadowDialog.getLatestDialog();
        assertEquals("Unde esti?", ((TextView) chat.findViewById(R.id.txtMsgFromClient)).getText().toString());
        chat.findViewById(R.id.dlgBtnPredef1).performClick();
        assertEquals("AN#|10|501|7|OK, receptionat", sent("AN#|10|"));
        chat.findViewById(R.id.dlgBtnInchide).performClick();
        assertEquals("AN#|37|CLOSE", sent("AN#|37|"));
    }

    @Test
    public void smsOnArrivalAfterConfirmation() throws Exception {
        boarding("2", R.id.btnCallback);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Doresti sa instiintam prin SMS clientul ca ai ajuns la locul de imbarcare?", shadowOf(confirm).getMessage().toString());
        // Confirming sends code 56 with the order number, the format TaxiService uses for codes
        // 22, 23 and 56.
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals("AN#|56|501", sent("AN#|56|"));
    }

    @Test
    public void navigationAppChosenByTheDispatcherAndGeoButton() throws Exception {
        ResolveInfo waze = new ResolveInfo();
        waze.activityInfo = new ActivityInfo();
        waze.activityInfo.packageName = "com.waze";
        waze.activityInfo.name = "Navigation";
        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=45.75,21.22&navigate=yes"));
        // The shadow package manager resolves the Waze URI only because of this entry; with code
        // 55 set to 2 the navigation button is expected to start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(wazeIntent, waze);
        login();
        dispatcher.send("55|2");
        dispatch("12|501|60|0|2|45.75|21.22|Str. Paris 5 (850 m)|0", () -> row(0) != null);
        row(0).findViewById(R.id.btnGoogleNavigation).performClick();
        assertEquals(wazeIntent.getData(), shadowOf(activity).getNextStartedActivity().getData());
        row(0).findViewById(R.id.btnOsmand).performClick();
        // The second button builds a plain geo URI from the pickup coordinates 45.75 and 21.22,
        // with zoom 17.
        assertEquals("geo:45.75,21.22?z=17&q=45.75,21.22", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
