package com.valtavik.library.common.social.listener;

/**
 * Told when the Play Games sign-in state changes.
 */
public interface SocialListener {
	void onSocialStateChanged();

	void onSignedOut();
}
