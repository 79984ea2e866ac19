/*
 * Handles Firebase instance ID token refreshes by saving the new token under "push_token" in the
 * app's default shared preferences.
 */
package com.velrevo.taxi.driver.timisoara;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Logs only that a token arrived, not its value.
        Log.d("FirebaseIDService", "Refreshed token received");
        sendTokenToServer(refreshedToken);
    }

    // TaxiService sends the kept token in its next login line.
    private void sendTokenToServer(String token) {
        // commit() writes synchronously before returning; its boolean result is not checked.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("push_token", token).commit();
    }
}
