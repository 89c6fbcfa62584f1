package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The meals of one day of a weekly menu.
 */
public class DailyMenu {

	@JsonProperty("id")
	private Long id;

	@JsonProperty("meals")
	private List<MenuMeals> meals;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<MenuMeals> getMeals() {
		return meals;
	}

	public void setMeals(List<MenuMeals> meals) {
		this.meals = meals;
	}
}
