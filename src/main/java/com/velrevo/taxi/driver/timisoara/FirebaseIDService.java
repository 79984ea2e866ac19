package com.velrevo.taxi.driver.timisoara;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    @Override
    public void a() {
        String refreshedToken = FirebaseInstanceId.a().c();
        Log.d("FirebaseIDService", "Refreshed token received");
        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String token) {
    }
}
