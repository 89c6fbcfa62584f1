package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One field of the dynamic profile form. fieldId is the key ProfilePreferences maps, type one of
 * string, integer, boolean, datetime, email, enum and phone; values lists the choices of an enum.
 */
public class FormField {

	@JsonProperty("field_id")
	private String fieldId;

	@JsonProperty("type")
	private String type;

	@JsonProperty("label")
	private String label;

	@JsonProperty("mandatory")
	private boolean mandatory;

	@JsonProperty("values")
	private List<Values> values;

	public String getFieldId() {
		return fieldId;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public List<Values> getValues() {
		return values;
	}

	/**
	 * One choice of an enum field: the id is stored, the label shown.
	 */
	public static class Values {

		@JsonProperty("id")
		private String id;

		@JsonProperty("label")
		private String label;

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}
	}
}
