package com.lanrevo.mealplanner.cid.backend.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of a getLastUpdateTime request, bound by Jackson from the JSON keys "error" and
 * "last_update_time".
 */
public class GetLastUpdateTimeResponse {
	@JsonProperty("error")
	private String error;

	/**
	 * Get the error received from the CIDServer.
	 * @return the error message.
	 */
	public String getError() {
		return error;
	}

	/**
	 * Set the error received from the CIDServer.
	 * @param error the error message.
	 */
	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Kept as the unparsed string, while GetLastUpdateTimeCallback delivers a Date.
	 */
	@JsonProperty("last_update_time")
	private String lastUpdateTime;

	/**
	 * Getter of the last update time of the user data on the CID Server.
	 * @return last update time
	 */
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * Setter of the last update time send by the CID Server.
	 * @param lastUpdateTime last update time
	 */
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
