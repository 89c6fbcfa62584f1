/*
 * Maps the list held by PagedResponse to the JSON key recipes, so Jackson reads and writes the
 * page content under that name.
 */
package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

public class RecipesResponse extends PagedResponse<Recipe> {

	@JsonGetter("recipes")
	public List<Recipe> getRecipes() {
		return super.getContent();
	}
	
	@JsonSetter("recipes")
	public void setRecipes(List<Recipe> recipes) {
		super.setContent(recipes);
	}
}
