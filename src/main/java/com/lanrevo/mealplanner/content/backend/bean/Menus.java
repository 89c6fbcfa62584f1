package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The menu of one week (1 to 4) of one stage: seven daily menus, index 0 being the first day of
 * the week as FoodUtils counts it.
 */
public class Menus {

	@JsonProperty("id")
	private Long id;

	@JsonProperty("week")
	private Integer week;

	@JsonProperty("stage_name")
	private String stageName;

	@JsonProperty("updated_at")
	private String updatedAt;

	@JsonProperty("daily_menus")
	private List<DailyMenu> dailyMenus;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getWeek() {
		return week;
	}

	public void setWeek(Integer week) {
		this.week = week;
	}

	public String getStageName() {
		return stageName;
	}

	public void setStageName(String stageName) {
		this.stageName = stageName;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public List<DailyMenu> getDailyMenus() {
		return dailyMenus;
	}

	public void setDailyMenus(List<DailyMenu> dailyMenus) {
		this.dailyMenus = dailyMenus;
	}
}
