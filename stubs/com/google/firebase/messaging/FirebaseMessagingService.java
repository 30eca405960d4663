// Stand-in for Firebase Messaging's service, whose package does not resolve here: the push
// service's side is played by whoever calls onMessageReceived (a test or the start).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
