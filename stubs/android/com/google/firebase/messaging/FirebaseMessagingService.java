/*
 * Stand-in for Firebase's FirebaseMessagingService: the service that Firebase hands pushes
 * (onMessageReceived) and new tokens (onNewToken) to. Not bound.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
