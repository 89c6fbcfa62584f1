/*
 * Checks the bundled country and dynamic form, as read through BackendData, for what the screens
 * need: stage numbering and colours, contiguous month ranges, non-empty texts, valid meals, FAQs,
 * links and dates. It also checks the form's field types and labels. Two tests write the data
 * cache and read it back: the form written by BackendUtils.updateDynamicForm, and a country JSON
 * file with an edited food. Each test passes its own locale to getData, so caches never mix.
 */
package com.lanrevo.mealplanner.content.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.FormField;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The bundled res/raw data and the form cache, read through BackendData and BackendUtils as the app reads them.
 * Each test takes a locale of its own, so no cache or country from another test is read.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendDataTest {

	/**
	 * Fails with the given label when a text is null or empty.
	 */
	private static void text(String what, String value) {
		assertFalse(what + " is empty", TextUtils.isEmpty(value));
	}

	@Test
	public void bundledCountryCarriesWhatTheScreensRead() {
		Country country = BackendData.getData("xx-RAW").getCountry();
		List<Country.Stage> stages = country.getStages();
		assertTrue(stages.size() >= 2);
		assertTrue(stages.get(0).isNewborn());
		assertEquals(0, (int) stages.get(0).getMinMonth());
		// The number of colour sets sets the upper bound for stage numbers.
		int colours = AppHost.app().getResources().getInteger(R.integer.staged_color_set_size);
		for (int i = 0; i < stages.size(); i++) {
			Country.Stage stage = stages.get(i);
			// Stage names are read as numbers, and the stage's number indexes the colour sets.
			int number = Integer.parseInt(stage.getName());
			assertTrue(stage.getName(), number >= 1 && number < colours);
			if (i > 0) {
				// Each stage must begin the month after the previous one ends, so no baby age
				// falls between stages.
				assertEquals("months follow on", stages.get(i - 1).getMaxMonth() + 1, (int) stage.getMinMonth());
			}
			// parseColor throws on a malformed colour, which fails the test.
			Color.parseColor(stage.getColors().getTitleButtonColor());
			text("tagline", stage.getBabyTagLine().getBoy());
			text("tagline", stage.getBabyTagLine().getGirl());
			assertFalse(stage.getDykCategories().isEmpty());
			for (Country.DykCategory category : stage.getDykCategories()) {
				text("DYK category", category.getCategoryName());
				assertFalse(category.getArticles().isEmpty());
				for (Country.Article article : category.getArticles()) {
					text("article title", article.getTitle());
					text("article", article.getContent());
				}
			}
			// Newborn stages have no food requirements, so only later stages are checked.
			if (!stage.isNewborn()) {
				assertFalse(stage.getRequirements().getFoods().isEmpty());
				for (Country.Food food : stage.getRequirements().getFoods()) {
					// UNKNOWN means the food's key was not recognised when it was read.
					assertTrue(food.getType() != Country.Food.Type.UNKNOWN);
					text("food", food.getTitle());
					text("food", food.getContent());
				}
			}
		}
		text("newborn table", country.getAqrNewborn().getTitle());
		assertFalse(country.getAqrNewborn().getCells().isEmpty());
		assertFalse(country.getMeals().isEmpty());
		for (Country.Meal meal : country.getMeals()) {
			text("meal", meal.getName());
			// The start hour must be a valid hour of the day, from 0 to 23.
			assertTrue(meal.getMinHour() >= 0 && meal.getMinHour() < 24);
		}
		assertFalse(country.getFaqs().isEmpty());
		for (Country.FAQ faq : country.getFaqs()) {
			text("question", faq.getQuestion());
			text("answer", faq.getAnswer());
		}
		text("privacy", country.getPrivacyText());
		text("legal", country.getLegalText());
		text("good", country.getCmsGoodText());
		text("bad", country.getCmsBadText());
		Country.Advertisement ad = country.getAdvertisement();
		assertTrue(URLUtil.isValidUrl(ad.getUrl()) && URLUtil.isValidUrl(ad.getImageUrl()));
		// The advertisement's begin date must come before its end date.
		assertTrue(DateUtils.parseIso8601DateTime(ad.getDateBegin()).before(DateUtils.parseIso8601DateTime(ad.getDateEnd())));
	}

	@Test
	public void bundledFormHoldsTheParentFields() {
		ArrayList<FormField> form = BackendData.getData("xx-FORM").getDynamicForm();
		// The field types the form may use; any other type fails the test.
		Set<String> types = new HashSet<String>(Arrays.asList("string", "integer", "boolean", "datetime", "email", "enum", "phone"));
		ProfilePreferences prefs = ProfilePreferences.getPreferences(AppHost.app());
		boolean mandatory = false, optional = false, anEnum = false;
		for (FormField field : form) {
			assertTrue(field.getType(), types.contains(field.getType()));
			text("label", field.getLabel());
			// These flags prove the form has at least one mandatory field, one optional field and
			// one enum field.
			mandatory |= field.isMandatory();
			optional |= !field.isMandatory();
			if ("enum".equals(field.getType())) {
				anEnum = true;
				assertFalse(field.getValues().isEmpty());
				for (FormField.Values value : field.getValues()) {
					text("enum id", value.getId());
					text("enum label", value.getLabel());
				}
			}
			// ProfilePreferences knows the field: it stores it under a key of its own, not the field's id.
			prefs.updateString("x", field.getFieldId());
			assertFalse(field.getFieldId(), prefs.contains(field.getFieldId()));
		}
		assertTrue(mandatory && optional && anEnum);
	}

	@Test
	public void formFieldsSurviveTheCacheRoundTrip() {
		BackendData data = BackendData.getData("xx-CACHE");
		ArrayList<FormField> bundled = data.getDynamicForm();
		FormField enumField = null, plain = null;
		for (FormField field : bundled) {
			// Takes the first field with values as the enum field, and the first mandatory field
			// without values as the plain field.
			if (field.getValues() != null && enumField == null) {
				enumField = field;
			} else if (field.isMandatory() && field.getValues() == null && plain == null) {
				plain = field;
			}
		}
		final FormField[] served = {plain, enumField};
		// Overriding queryDynamicForm serves the two chosen fields, plain first, with no network;
		// nothing is sent to the port-1 URL.
		Backend backend = new Backend("https://localhost:1/", "en-GB") {
			@Override
			public FormField[] queryDynamicForm() {
				return served;
			}
		};
		BackendUtils.updateDynamicForm(data, backend, null);

		// After the update, the form comes from the cache: exactly the two served fields, in the
		// order served.
		ArrayList<FormField> cached = data.getDynamicForm();
		assertEquals(2, cached.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(served[i].getFieldId(), cached.get(i).getFieldId());
			assertEquals(served[i].getType(), cached.get(i).getType());
			assertEquals(served[i].getLabel(), cached.get(i).getLabel());
			assertEquals(served[i].isMandatory(), cached.get(i).isMandatory());
		}
		// The enum's values survive the cache too. Comparing the second value also requires at
		// least two values.
		assertNotNull(cached.get(1).getValues());
		assertEquals(served[1].getValues().size(), cached.get(1).getValues().size());
		assertEquals(served[1].getValues().get(1).getId(), cached.get(1).getValues().get(1).getId());
		assertEquals(served[1].getValues().get(1).getLabel(), cached.get(1).getValues().get(1).getLabel());
	}

	@Test
	public void aCachedCountryWhoseFoodCarriesANumberIsRead() throws Exception {
		BackendData data = BackendData.getData("xx-AQR");
		ObjectMapper mapper = new ObjectMapper();
		// Copies the bundled country, gives the second stage's milk food a numeric id and a new
		// title, and writes it to this locale's cache file.
		ObjectNode country = (ObjectNode) mapper.readTree(AppHost.app().getResources().openRawResource(R.raw.country));
		((ObjectNode) country.get("stages").get(1).get("aqrs").get("milk")).put("id", 7).put("title", "Milk and dairy");
		mapper.writeValue(data.getCountryCacheFile(), country);

		// getCountry reads the file just written. The edited food must still be typed MILK despite
		// the added id, and must carry the new title.
		List<Country.Food> foods = data.getCountry().getStages().get(1).getRequirements().getFoods();
		assertEquals(Country.Food.Type.MILK, foods.get(0).getType());
		assertEquals("Milk and dairy", foods.get(0).getTitle());
	}
}
