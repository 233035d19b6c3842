package com.valtavik.library.common.games.connection;

/**
 * Told when the Play Games client connects or disconnects.
 */
public interface ConnectionCallback {
	void onConnected();

	void onDisconnected();
}
