// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: a Service whose
// a() (= onTokenRefresh) runs each time it is started, e.g. by FirebaseInstanceId when the token is
// first made. The manifest declares the subclass with an intent filter for ACTION_TOKEN_REFRESH.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.attach(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            a();
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** onTokenRefresh: the token may have changed; FirebaseInstanceId.getInstance().d() gives it. */
    public void a() {
    }
}
