package com.lanrevo.mealplanner.cid.backend.callback;

import java.util.Date;

/**
 * Callback that should be executed after a getLastUpdateTime request to the CIDServer.
 */
public abstract class GetLastUpdateTimeCallback {
	/**
	 * This method is executed when the request to the CIDServer returns correctly.
	 * @param lastUpdateTime the last update time of the user data.
	 */
	public abstract void onResult(Date lastUpdateTime);

	/**
	 * This method is executed when an error occurs during the getLastUpdateTime request to the CIDServer.
	 * @param responseCode the error type.
	 * @param responseError the error message.
	 */
	public abstract void onError(int responseCode, String responseError);

}
