package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One meal of a daily menu. type is the meal type as the country's meals define it, and the
 * courses name the recipes served.
 */
public class MenuMeals {

	@JsonProperty("id")
	private Long id;

	@JsonProperty("type")
	private Integer type;

	@JsonProperty("updated_at")
	private String updatedAt;

	@JsonProperty("meal_courses")
	private List<MealCourse> mealCourses;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public List<MealCourse> getMealCourses() {
		return mealCourses;
	}

	public void setMealCourses(List<MealCourse> mealCourses) {
		this.mealCourses = mealCourses;
	}
}
