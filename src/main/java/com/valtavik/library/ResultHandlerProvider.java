/*
 * Hands out GDriveAdapter result handlers and releases them by id.
 */
package com.valtavik.library;

import com.valtavik.library.common.gdriveadapter.GDriveAdapter;

public interface ResultHandlerProvider {
	GDriveAdapter newResultHandler();

	void releaseResultHandler(int handlerId);
}
