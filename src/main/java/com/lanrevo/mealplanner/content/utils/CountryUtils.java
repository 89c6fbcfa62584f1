package com.lanrevo.mealplanner.content.utils;

import android.text.TextUtils;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.Country.Article;
import com.lanrevo.mealplanner.content.backend.bean.Country.DykCategory;
import com.lanrevo.mealplanner.content.backend.bean.Country.FAQ;
import com.lanrevo.mealplanner.content.backend.bean.Country.Meal;
import com.lanrevo.mealplanner.content.backend.bean.Country.Stage;
import com.lanrevo.mealplanner.content.local.bean.Child;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Utility to work with countries, stages and countries-dependent data.
 */
public final class CountryUtils {

	private CountryUtils() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Get country-specific description for child's current stage
	 *
	 * @param boundaries country specific stage boundaries
	 * @param child      child to get stage description for
	 * @return specific boundary object or null
	 */
	public static <Boundary extends Country.StageBoundary> Boundary getStageDescription(List<Boundary> boundaries, Child child) {
		// Age runs from the birth date to now. The child's birth date must be non-null.
		return (child == null) ? null : getStageDescription(boundaries,
				DateUtils.getAgeInMonths(child.getBirthDate().getTime(), System.currentTimeMillis()));
	}

	/**
	 * Get country-specific description for child's stage during specified date
	 *
	 * @param boundaries country specific stage boundaries
	 * @param child      child to get stage description for
	 * @param forDate    time point to get stage description for
	 * @return specific boundary object or null
	 */
	public static <Boundary extends Country.StageBoundary> Boundary getStageDescription(List<Boundary> boundaries, Child child, Date forDate) {
		if (child == null || forDate == null) {
			return null;
		}
		return getStageDescription(boundaries, DateUtils.getAgeInMonths(forDate.getTime(), child.getBirthDate().getTime()));
	}

	/**
	 * The first boundary whose range holds the age wins, so list order decides overlaps. Both ends
	 * are inclusive and a null end is open. With no match the first boundary is returned; an empty
	 * list throws IndexOutOfBoundsException.
	 */
	private static <Boundary extends Country.StageBoundary> Boundary getStageDescription(List<Boundary> boundaries, int ageMonths) {
		for (Boundary boundary : boundaries) {
			Integer startMonth = boundary.getMinMonth();
			Integer endMonth = boundary.getMaxMonth();
			// validate start month only
			if (startMonth == null || ageMonths >= startMonth) {
				// and end
				if (endMonth == null || ageMonths <= endMonth) {
					// we found the range for current child's age
					return boundary;
				}
			}
		}
		return boundaries.get(0);
	}

	public static Stage getStageByIndex(Country country, int index) {
		List<Stage> stages = country.getStages();
		// The index is clamped to the list, e.g. 5 with three stages gives the last stage and -2
		// gives the first.
		return (stages == null || stages.isEmpty()) ? null : stages.get(Math.min(stages.size() - 1, Math.max(0, index)));
	}

	public static int getStageIndexById(Country country, int id) {
		List<Country.Stage> stages = country.getStages();
		for (int i = 0, size = stages.size(); i < size; i++) {
			Country.Stage stage = stages.get(i);
			// A stage with a null id throws NullPointerException. Returns -1 when no stage
			// matches.
			if (stage.getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	public static Stage getStageByName(Country country, String name) {
		for (Stage stage : country.getStages()) {
			if (TextUtils.equals(stage.getName(), name)) {
				return stage;
			}
		}
		// Unknown names fall back to the first stage; an empty list throws.
		return country.getStages().get(0);
	}

	public static int getStageIndex(Stage stage) {
		int r = 0;
		try {
			// Non-numeric and null names both raise NumberFormatException and give index 0.
			r = Integer.valueOf(stage.getName());
		} catch (NumberFormatException e) {
			// not a number: index stays 0
		}
		return r;
	}

	public static Map<String, String> getNamedStages(Country country) {
		Map<String, String> stages = new HashMap<String, String>();
		for (Stage stage : country.getStages()) {
			// Stages missing either name are skipped; with duplicate names the later stage wins.
			if ((stage.getName() != null) && (stage.getDisplayName() != null)) {
				stages.put(stage.getName(), stage.getDisplayName());
			}
		}
		return stages;
	}

	public static Date getStageStartDate(Stage stage, Child child) {
		return DateUtils.shiftTimeByMonths(child.getBirthDate(), stage.getMinMonth());
	}

	public static Meal getMeal(Country country) {
		Calendar calendar = Calendar.getInstance();
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		List<Meal> meals = country.getMeals();
		// Meal i covers hours from its own minHour up to the next meal's minHour. The last meal is
		// never matched here, e.g. with starts 7, 12 and 19, hour 20 returns the first meal.
		for (int i = 0; i < meals.size() - 1; i++) {
			Integer thisMealTime = meals.get(i).getMinHour();
			Integer nextMealTime = meals.get(i + 1).getMinHour();
			// check if startHour and endHour are in appropriate range
			// it should not be null and startHour less than current time and endHour more than current
			if (thisMealTime != null && thisMealTime <= currentHour) {
				if (nextMealTime != null && nextMealTime > currentHour) {
					return meals.get(i);
				}
			}
		}
		// otherwise fall back to the first meal
		return (meals.size() > 0) ? meals.get(0) : null;
	}

	// Did You Know -related utils
	public static DykCategory getDykCategoryByIndex(Stage stage, int index) {
		List<DykCategory> allCategories = stage.getDykCategories();
		return allCategories.isEmpty() ? null : allCategories
				.get(Math.min(allCategories.size() - 1, Math.max(0, index)));
	}

	/**
	 * Seeded once, when the class loads.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	public static Article getRandomDykArticle(DykCategory category) {
		List<Article> allArticles = category.getArticles();
		// An empty article list makes nextInt throw IllegalArgumentException.
		return allArticles.get(random.nextInt(allArticles.size()));
	}

	public static FAQ getFaqById(Country country, int articleId) {
		List<FAQ> faqs = country.getFaqs();
		for (FAQ faq : faqs) {
			if (faq.getId() == articleId) {
				return faq;
			}
		}
		return null;
	}

}
