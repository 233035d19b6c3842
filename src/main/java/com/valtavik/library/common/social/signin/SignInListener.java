package com.valtavik.library.common.social.signin;

/**
 * Told once how a pending Play Games sign-in ended.
 */
public interface SignInListener {
	void onSignInFailed();

	void onSignInSucceeded();
}
