package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One recipe served in a meal of a menu, with its quantity and free text.
 */
public class MealCourse {

	@JsonProperty("id")
	private Long id;

	@JsonProperty("id_meal")
	private Long idMeal;

	@JsonProperty("id_recipe")
	private Long idRecipe;

	@JsonProperty("quantity")
	private Float quantity;

	@JsonProperty("value")
	private String value;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setIdMeal(Long idMeal) {
		this.idMeal = idMeal;
	}

	public Long getIdRecipe() {
		return idRecipe;
	}

	public void setIdRecipe(Long idRecipe) {
		this.idRecipe = idRecipe;
	}

	public Float getQuantity() {
		return quantity;
	}

	public void setQuantity(Float quantity) {
		this.quantity = quantity;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
