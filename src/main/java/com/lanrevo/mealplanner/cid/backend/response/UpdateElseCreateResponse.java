package com.lanrevo.mealplanner.cid.backend.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of an updateElseCreate request, bound by Jackson from the JSON keys "error" and "cid_id".
 */
public class UpdateElseCreateResponse {
	@JsonProperty("error")
	private String error;

	@JsonProperty("cid_id")
	private String cidId;

	/**
	 * Get the error received from the CIDServer.
	 * @return the error message, null on success.
	 */
	public String getError() {
		return error;
	}

	/**
	 * Get the consumer profile id received from the CIDServer.
	 * @return the CID id
	 */
	@JsonProperty("cid_id")
	public String getCIDId() {
		return cidId;
	}
}
