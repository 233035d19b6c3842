/*
 * Receives push messages and rebroadcasts their gameId and login inside the app as a local
 * "BattleData" intent with status "battleMessage". Any extra whose key is missing from the payload
 * is null.
 */
package com.valtavik.solitaire.battlemode.view;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SolitaireFireBaseMessagingService extends FirebaseMessagingService {

	@Override
	public final void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		Log.d("SolMsgServ", ">>> On Message Received for " + message.getData().get("login") + " : " + message.getData().get("gameId"));
		Intent intent = new Intent("BattleData");
		intent.putExtra("gameId", message.getData().get("gameId"));
		intent.putExtra("login", message.getData().get("login"));
		intent.putExtra("status", "battleMessage");
		// A local broadcast reaches only receivers registered within this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
