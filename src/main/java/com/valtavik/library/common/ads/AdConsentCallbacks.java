package com.valtavik.library.common.ads;

/**
 * The answer to the ads consent question.
 */
public interface AdConsentCallbacks {
	void useAdFreeVersion();

	void useNPA();

	void dontUseNPA();
}
