package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged content response. Subclasses map the content under their own JSON key;
 * "total" is the number of items the server holds for the query. The content is never null, so a
 * page past the last one reads as an empty list.
 */
public abstract class PagedResponse<T> {

	@JsonProperty("total")
	private Integer total;

	private List<T> content = new ArrayList<T>();

	public Integer getTotal() {
		return total;
	}

	/**
	 * Ignored by Jackson: subclasses map the content under their own key.
	 */
	@JsonIgnore
	public List<T> getContent() {
		return content;
	}

	public void setContent(List<T> content) {
		this.content = content == null ? new ArrayList<T>() : content;
	}
}
