package com.lanrevo.mealplanner.cid.backend.callback;

/**
 * Callback executed after a updateElseCreate request to the CIDServer.
 */
public abstract class UpdateElseCreateCallback {
	/**
	 * This method is executed when the request to the CIDServer is successful.
	 */
	public abstract void onResult(String userID);

	/**
	 * This method is executed when an error occurs during the updateElseCreate process to the CIDServer.
	 * @param responseCode the error type.
	 * @param responseError the error message.
	 */
	public abstract void onError(int responseCode, String responseError);
}
