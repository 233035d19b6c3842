/*
 * Forwards a broadcast's "gameId" extra to the onBattleGameReceived callback of the solitaire
 * activity that created the receiver. The activity is held weakly. When it is gone, the receiving
 * context is used instead if that context is itself such an activity; otherwise the message is
 * dropped.
 */
package com.valtavik.solitaire.battlemode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valtavik.solitaire.AbstractSolitaireActivity;

import java.lang.ref.WeakReference;

public class BroadCastBattleReceiver extends BroadcastReceiver {

    /**
     * Held weakly so that a registered receiver does not keep a destroyed activity from being
     * garbage collected.
     */
    private WeakReference<AbstractSolitaireActivity> activityRef;

    public BroadCastBattleReceiver(AbstractSolitaireActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        String gameId = extras.getString("gameId");
        System.out.println(">>> ICI for " + gameId + " : " + context);
        AbstractSolitaireActivity activity = activityRef.get();
        // This fallback is used only when the weak reference has already been cleared.
        if (activity == null && context instanceof AbstractSolitaireActivity) {
            activity = (AbstractSolitaireActivity) context;
        }
        if (activity != null) {
            activity.onBattleGameReceived(gameId);
        }
    }
}
