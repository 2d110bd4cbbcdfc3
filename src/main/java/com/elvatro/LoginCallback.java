package com.elvatro;

/**
 * Told by SpotifyHelper.login whether an access token exists after signing in.
 */
public interface LoginCallback {
	void onLoginResult(boolean success);
}
