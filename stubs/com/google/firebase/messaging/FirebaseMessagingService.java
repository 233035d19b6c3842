// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: a Service that turns
// each intent it is started with (action ACTION_MESSAGE, or none) into a RemoteMessage from the intent's
// extras and passes it to onMessageReceived. The manifest declares the subclass with an intent filter
// for ACTION_MESSAGE; whatever receives the pushes starts it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getExtras() != null
                    && (intent.getAction() == null || ACTION_MESSAGE.equals(intent.getAction()))) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each delivered message. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
