/*
 * Covers the voice tab: recording and sending with push-to-talk, receiving a Base64 voice message
 * that is saved to external storage and played, choosing an indicative with the keypad, and
 * replaying from the history list. Each test first calls voiceReady, which logs in and sends the
 * 45 and 48 lines. After those lines the talk button is enabled and "Dispecerat" is selected.
 * Sound and playback come from Robolectric's MediaRecorder and MediaPlayer shadows, so the test
 * writes or registers the media itself.
 */
package com.velrevo.taxi.driver.timisoara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends Screen {
    static final byte[] SOUND = {1, 2, 3, 4, 5};

    void voiceReady() throws Exception {
        login();
        // "TaxiX" becomes the folder prefix that tmpData uses: files land under
        // TaxiX-files/tmpdata.
        dispatcher.send("45|TaxiX");
        // Entries are separated by # and pair a name with a number: Dispecerat 1, 101 45, 102 46;
        // these numbers reappear in the lines below, e.g. choosing 102 sends "AN#|49|46".
        dispatch("48|Dispecerat,1#101,45#102,46", () -> activity.talkButton.isEnabled());
        assertEquals("Dispecerat", activity.indicativeSpinner.getSelectedItem());
    }

    File tmpData(String name) {
        return new File(Environment.getExternalStorageDirectory(), "TaxiX-files/tmpdata/" + name);
    }

    /** A voice message from 102, which the host's player plays for one second. */
    void incoming() throws Exception {
        // The current millis in the name make HistoryItem read a recent message; a 1000 ms
        // duration is registered for the path, which Robolectric's player needs before it can play
        // the file.
        String name = "46-45-" + System.currentTimeMillis() + ".3gp";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tmpData(name).getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The body is SOUND encoded as Base64 with NO_WRAP, and the next check requires those
        // exact bytes in the file named by the line.
        dispatch("43|0|46,102|45,101|" + name + "|" + Base64.encodeToString(SOUND, Base64.NO_WRAP), () -> activity.voiceEntries.size() == 1);
        assertArrayEquals(SOUND, Files.readAllBytes(tmpData(name).toPath()));
    }

    void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void pushToTalkSendsTheRecording() throws Exception {
        voiceReady();
        touch(activity.talkButton, MotionEvent.ACTION_DOWN);
        // The recorder exists only after the down touch has reached the service.
        idleUntil(() -> service.get().recorder != null);
        // Robolectric's MediaRecorder writes no sound: the test writes it where the recorder would.
        Files.write(new File(shadowOf(service.get().recorder).getOutputPath()).toPath(), SOUND);
        touch(activity.talkButton, MotionEvent.ACTION_UP);
        // One second on the looper lets the recording be sent; the fields are the two numbers
        // "45-1", "101-Dispecerat", a file name that exists in tmpdata, and the Base64 of the
        // written bytes.
        seconds(1);
        String[] line = sent("AN#|46|").split("\\|");
        assertEquals("45-1", line[2]);
        assertEquals("101-Dispecerat", line[3]);
        assertTrue(line[4].matches("45-1-\\d+\\.3gp") && tmpData(line[4]).exists());
        assertArrayEquals(SOUND, Base64.decode(line[5], Base64.DEFAULT));
        idleUntil(() -> activity.voiceEntries.size() == 1);
        // The message the driver sent is listed with state 1 and addressed to Dispecerat.
        assertEquals(1, activity.voiceEntries.get(0).getState());
        assertEquals("Dispecerat", activity.voiceEntries.get(0).getToIndicative());
    }

    @Test
    public void incomingVoiceIsSavedListedAndPlayed() throws Exception {
        voiceReady();
        incoming();
        assertEquals("102", activity.voiceEntries.get(0).getFromIndicative());
        assertTrue(activity.indicatives.contains("102"));
        // An incoming message turns the voice tab title red and shows playing1Text until the
        // one-second playback ends.
        assertEquals(Color.RED, activity.voiceTabTitle.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.playing1Text.getVisibility());
        seconds(2);
        idleUntil(() -> activity.playing1Text.getVisibility() == View.GONE);
    }

    @Test
    public void keypadAddsKnownIndicativeAndAsksItsStatus() throws Exception {
        voiceReady();
        activity.addToSpinnerButton.performClick();
        // "99" matches no known indicative, so the keypad's OK button stays visible and the
        // selection does not change.
        for (View key : new View[] {activity.keyButton9, activity.keyButton9, activity.keyOkButton}) {
            key.performClick();
        }
        assertEquals("99", activity.voiceIndicativeEdit.getText().toString());
        assertEquals(View.VISIBLE, activity.keyOkButton.getVisibility());
        // Clear, then 1, 0, 2 and OK select the known 102, hide the OK button and send its number
        // 46 in a 49 line.
        for (View key : new View[] {activity.keyClearButton, activity.keyButton1, activity.keyButton0, activity.keyButton2, activity.keyOkButton}) {
            key.performClick();
        }
        assertEquals(View.GONE, activity.keyOkButton.getVisibility());
        assertEquals("102", activity.indicativeSpinner.getSelectedItem());
        assertEquals("AN#|49|46", sent("AN#|49|46"));
        // A 52 line fills in the status of 102, and a 53 line selects the named indicative.
        dispatch("52|102|1|liber", () -> activity.interlocutorStatusText.getText().toString().equals("102 liber"));
        dispatch("53|Dispecerat", () -> "Dispecerat".equals(activity.indicativeSpinner.getSelectedItem()));
    }

    @Test
    public void historyRowPlaysAndItsArrowSelectsTheIndicative() throws Exception {
        voiceReady();
        incoming();
        activity.tabHost.setCurrentTab(2);
        ListView history = activity.findViewById(R.id.vocelistview);
        history.measure(0, 0);
        history.layout(0, 0, 480, 2000);
        // The title is set red here, so the next check shows that pressing play resets it to
        // white.
        activity.voiceTabTitle.setTextColor(Color.RED);
        history.getChildAt(0).findViewById(R.id.btnPlay).performClick();
        assertEquals(Color.WHITE, activity.voiceTabTitle.getCurrentTextColor());
        // btnUse on the incoming message's row selects its sender, 102.
        history.getChildAt(0).findViewById(R.id.btnUse).performClick();
        assertEquals("102", activity.indicativeSpinner.getSelectedItem());
    }
}
