/*
 * Abstract handler for an authentication outcome: a user id, or an error code and message.
 */
package com.lanrevo.mealplanner.cid.backend.callback;

public abstract class AuthenticateCallback {
	public abstract void onResult(String userId);

	public abstract void onError(int responseCode, String responseError);
}
