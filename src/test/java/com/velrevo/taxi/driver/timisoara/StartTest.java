/*
 * Checks the first screen after startup: four tabs titled DISP, STATII, VOCE and STATUS, the login
 * line the app sent through the bound service, one client registered in the service, and the talk
 * button shown after login.
 */
package com.velrevo.taxi.driver.timisoara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Screen {
    @Test
    public void opensFourTabsAndLogsInThroughTheBoundService() throws Exception {
        TabWidget tabs = activity.tabHost.getTabWidget();
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"DISP", "STATII", "VOCE", "STATUS"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        // The login line ends with an empty field after the password.
        assertEquals("AN#|1|sofer|parola|", loginLine);
        assertEquals(1, service.get().clients.size());
        login();
        assertTrue(activity.talkButton.getVisibility() == android.view.View.VISIBLE);
    }
}
