/*
 * Checks BackendDAO on content AppHost.refreshed() has loaded. The first test replaces one stored
 * menu with a smaller version through updateMenus. It compares row counts taken by direct SQL
 * before and after, then runs a menu refresh and expects the original counts back. The second test
 * checks text search and the section extras the cursors carry. Both tests read the content
 * database through the DAO from BackendData.getData().
 */
package com.lanrevo.mealplanner.content.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.generic.android.utils.DatabaseUtils;
import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.backend.bean.DailyMenu;
import com.lanrevo.mealplanner.content.backend.bean.MenuMeals;
import com.lanrevo.mealplanner.content.backend.bean.Menus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

/**
 * A content refresh that brings a menu the content DB already holds replaces that menu's days,
 * meals and courses (BackendDAO.updateMenus / deleteMenu).
 */
@RunWith(RobolectricTestRunner.class)
public class BackendDAOTest {

	/** Stage 6, week 1 (menu 17 of the stand-in), changed to one lunch course a day. */
	private static final String UPDATED_MENU = "{\"id\": 17, \"week\": 1, \"stage_name\": \"6\", \"updated_at\": \"2025-01-10 09:00:00\", \"daily_menus\": ["
			+ day(171) + "," + day(172) + "," + day(173) + "," + day(174) + "," + day(175) + "," + day(176) + "," + day(177) + "]}";

	/**
	 * Builds one day with a single meal of type 2 holding a single course for recipe 350. Ids are
	 * made by appending digits, so day 171 gives meal 1712 and course 17121, which keeps them
	 * unique across the seven days.
	 */
	private static String day(int id) {
		return "{\"id\": " + id + ", \"meals\": [{\"id\": " + id + "2, \"type\": 2, \"updated_at\": \"2025-01-10 09:00:00\", \"meal_courses\": "
				+ "[{\"id\": " + id + "21, \"id_meal\": " + id + "2, \"id_recipe\": 350, \"quantity\": 1, \"value\": \"1 portion\"}]}]}";
	}

	/** Days, meals and courses stored, then meals without their day and courses without their meal. */
	private static int[] rows(BackendDAO dao) throws Exception {
		// Reflection reaches the private helper so rows can be counted with SQL the DAO does not
		// offer.
		Field helper = BackendDAO.class.getDeclaredField("helper");
		helper.setAccessible(true);
		SQLiteDatabase db = ((BackendHelper) helper.get(dao)).getReadableDatabase();
		// The last two counts find orphaned meals and courses, which must stay at zero after any
		// replacement.
		return new int[] {
				DatabaseUtils.rawQueryInt(db, "select count(*) from MenuDaily"),
				DatabaseUtils.rawQueryInt(db, "select count(*) from MenuMeals"),
				DatabaseUtils.rawQueryInt(db, "select count(*) from MenuMealCourses"),
				DatabaseUtils.rawQueryInt(db, "select count(*) from MenuMeals where id_daily_menu not in (select _id from MenuDaily)"),
				DatabaseUtils.rawQueryInt(db, "select count(*) from MenuMealCourses where id_meal not in (select id_meal from MenuMeals)") };
	}

	@Test
	public void refreshReplacesAStoredMenu() throws Exception {
		AppHost.refreshed();
		BackendDAO dao = BackendData.getData().getDAO();
		int[] first = rows(dao);
		// Reads the stored menu this update targets, then counts its meals and courses so the
		// expected totals can be derived.
		Menus old = dao.getMenus(1, 6);
		int oldMeals = 0, oldCourses = 0;
		for (DailyMenu day : old.getDailyMenus()) {
			oldMeals += day.getMeals().size();
			for (MenuMeals meal : day.getMeals()) {
				oldCourses += meal.getMealCourses().size();
			}
		}

		dao.updateMenus(Collections.singletonList(new ObjectMapper().readValue(UPDATED_MENU, Menus.class)));
		// Days stay the same because seven replace seven. Meals and courses lose the old menu's
		// rows and gain seven each. For example, 300 meals with 21 in the old menu should become
		// 286.
		assertArrayEquals(new int[] {first[0], first[1] - oldMeals + 7, first[2] - oldCourses + 7, 0, 0}, rows(dao));
		Menus updated = dao.getMenus(1, 6);
		assertEquals(7, updated.getDailyMenus().size());
		for (DailyMenu day : updated.getDailyMenus()) {
			assertEquals(1, day.getMeals().size());
			assertEquals(Long.valueOf(350), day.getMeals().get(0).getMealCourses().get(0).getIdRecipe());
			assertEquals(1, day.getMeals().get(0).getMealCourses().size());
		}

		// A refresh since 2024-09-01: the stand-in brings menus 15 to 20 again, 17 as it first was.
		BackendData.getData().getPreferences().putLast("Menus", new GregorianCalendar(2024, 8, 1).getTimeInMillis(), 0);
		BackendData.startUpdate(BackendData.ACTION_UPDATE_MENUS);
		// The update service runs here, and it brings the menu back in its first form.
		AppHost.runServices();
		// Counts equal to the first snapshot show that a replaced menu is deleted rather than left
		// beside the new one.
		assertArrayEquals(first, rows(dao));
		// A course count deep inside the restored menu matches the original, not the one-course
		// version.
		assertEquals(old.getDailyMenus().get(2).getMeals().get(1).getMealCourses().size(),
				dao.getMenus(1, 6).getDailyMenus().get(2).getMeals().get(1).getMealCourses().size());
	}

	/** Names of the recipes found, then each section (stage) with its count. */
	private static String found(Cursor cursor) {
		// Produces the recipe names in cursor order, then the section names and totals from the
		// cursor's extras. This makes each search result one comparable string.
		StringBuilder text = new StringBuilder();
		while (cursor.moveToNext()) {
			text.append(cursor.getString(cursor.getColumnIndex("name"))).append(", ");
		}
		// The extras are read before close.
		Bundle sections = cursor.getExtras();
		cursor.close();
		return text.append(Arrays.toString(sections.getStringArray(BackendDAO.EXTRA_SECTION_NAMES)))
				.append(Arrays.toString(sections.getIntArray(BackendDAO.EXTRA_SECTION_TOTALS))).toString();
	}

	/** Search text matches names and descriptions; results and their stage sections agree for all, by stage and by meal. */
	@Test
	public void searchQueries() throws Exception {
		AppHost.refreshed();
		BackendDAO dao = BackendData.getData().getDAO();
		// The search is case-insensitive: upper-case "PUREE" finds three recipes, two in one stage
		// section and one in another.
		assertEquals("Smooth carrot puree, Carrot puree jar, Pumpkin and potato puree, [2, 3][2, 1]", found(dao.getRecipes("PUREE")));
		assertEquals("Cereal milk with banana, Growing-up milk and bread, [4, 5][1, 1]", found(dao.getRecipesByStage("milk", 4, 5)));
		assertEquals("Milk feed, [2][1]", found(dao.getRecipesByMeal("milk", 4)));
		// A null query returns every recipe, sixteen in this content.
		assertEquals(16, dao.getRecipes(null).getCount());
		// An apostrophe in the query matches nothing and does not break the SQL.
		assertEquals(0, dao.getRecipes("O'Brien").getCount());
	}
}
