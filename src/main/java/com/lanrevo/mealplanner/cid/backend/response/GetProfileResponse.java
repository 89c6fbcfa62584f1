package com.lanrevo.mealplanner.cid.backend.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;

/**
 * Reply of a getProfile request, bound by Jackson from the JSON keys "error" and "consumer".
 */
public class GetProfileResponse {
	@JsonProperty("error")
	private String error;

	@JsonProperty("consumer")
	private CIDConsumer consumer;

	/**
	 * Get the error received from the CIDServer.
	 * @return the error message, null on success.
	 */
	public String getError() {
		return error;
	}

	/**
	 * Get the consumer profile received from the CIDServer.
	 * @return the consumer profile
	 */
	public CIDConsumer getConsumer() {
		return consumer;
	}
}
