package com.lanrevo.mealplanner.cid.backend.callback;

import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;

/***
 * Callback executed after a getProfile request to the CIDServer.
 * A getProfile request retrieves the data of a user on the CID Server
 */
public abstract class GetProfileCallback {
	/***
	 * This method is executed when an getProfile request is successful.
	 * @param profile the consumer profile downloaded.
	 */
	public abstract void onResult(CIDConsumer profile);

	/***
	 * This method is executed when an error occurs during the getProfile process to the CIDServer.
	 * @param responseCode the error type.
	 * @param responseError the error message.
	 */
	public abstract void onError(int responseCode, String responseError);
}
