/*
 * Holds one country's content document as decoded by Jackson from JSON: links, legal, privacy and
 * health texts, life stages, stage summaries, a newborn table, an advertisement, FAQs and meals.
 * Nested static classes model each JSON sub-object. Several setters sort the list they receive in
 * place, so the stored lists come out ordered by month range, hour, text or food type. The static
 * FOOD_NAMES and FOOD_TYPES tables translate between food name strings and Food.Type, and both
 * AQR's hand-written parsing and Food's JSON "type" property use them.
 */
package com.lanrevo.mealplanner.content.backend.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Country {

    /**
     * Maps each lower-case food name to its Food.Type, in insertion order; Food.Type.UNKNOWN has
     * no entry, so any name not listed here resolves to UNKNOWN at the lookup sites.
     */
    private static final Map<String, Food.Type> FOOD_NAMES;
    private static final Map<Food.Type, String> FOOD_TYPES;

    static {
        FOOD_NAMES = new LinkedHashMap<String, Food.Type>();
        FOOD_NAMES.put("milk", Food.Type.MILK);
        FOOD_NAMES.put("vegetable", Food.Type.VEGETABLE);
        FOOD_NAMES.put("dairy_products", Food.Type.DAIRY_PRODUCTS);
        FOOD_NAMES.put("meat_fish", Food.Type.MEAT_FISH);
        FOOD_NAMES.put("cereal", Food.Type.CEREAL);
        FOOD_NAMES.put("fruit", Food.Type.FRUIT);
        // Built as the exact inverse of FOOD_NAMES, so a new food type only needs a FOOD_NAMES
        // entry and both directions stay in step; the static block must fill FOOD_NAMES first.
        FOOD_TYPES = new LinkedHashMap<Food.Type, String>();
        for (Map.Entry<String, Food.Type> nameEntry : FOOD_NAMES.entrySet()) {
            FOOD_TYPES.put(nameEntry.getValue(), nameEntry.getKey());
        }
    }

    @JsonProperty("url_club_nestle") private String urlClubNestle;
    @JsonProperty("url_webapp_image") private String urlWebAppImage;
    @JsonProperty("url_webapp") private String urlWebApp;
    @JsonProperty("stages") private List<Stage> stages;
    @JsonProperty("aqr_newborn") private AqrNewborn aqrNewborn;
    @JsonProperty("aqr_summary_stages") private List<StageSummary> stageSummaries;
    @JsonProperty("ad") private Advertisement advertisement;
    @JsonProperty("faqs") private List<FAQ> faqs;
    @JsonProperty("legal_text") private String legalText;
    @JsonProperty("privacy_text") private String privacyText;
    @JsonProperty("meals") private List<Meal> meals;
    @JsonProperty("health_text") private String healthText;
    @JsonProperty("cms_good_text") private String cmsGoodText;
    @JsonProperty("cms_bad_text") private String cmsBadText;

    public String getCmsGoodText() {
        return cmsGoodText;
    }

    public void setCmsGoodText(String text) {
        this.cmsGoodText = text;
    }

    public String getCmsBadText() {
        return cmsBadText;
    }

    public void setCmsBadText(String text) {
        this.cmsBadText = text;
    }

    public List<StageSummary> getStageSummaries() {
        return stageSummaries;
    }

    /**
     * Sorts the caller's list in place by StageBoundary order and keeps that same list, not a
     * copy; a null argument makes Collections.sort throw NullPointerException.
     */
    public void setStageSummaries(List<StageSummary> stageSummaries) {
        this.stageSummaries = stageSummaries;
        Collections.sort(this.stageSummaries);
    }

    public String getUrlClubNestle() {
        return urlClubNestle;
    }

    public void setUrlClubNestle(String urlClubNestle) {
        this.urlClubNestle = urlClubNestle;
    }

    public String getUrlWebAppImage() {
        return urlWebAppImage;
    }

    public void setUrlWebAppImage(String urlWebAppImage) {
        this.urlWebAppImage = urlWebAppImage;
    }

    public String getUrlWebApp() {
        return urlWebApp;
    }

    public void setUrlWebApp(String urlWebApp) {
        this.urlWebApp = urlWebApp;
    }

    public AqrNewborn getAqrNewborn() {
        return aqrNewborn;
    }

    public void setAqrNewborn(AqrNewborn aqrNewborn) {
        this.aqrNewborn = aqrNewborn;
    }

    public Advertisement getAdvertisement() {
        return advertisement;
    }

    public void setAdvertisement(Advertisement advertisement) {
        this.advertisement = advertisement;
    }

    public String getLegalText() {
        return legalText;
    }

    public void setLegalText(String legalText) {
        this.legalText = legalText;
    }

    public String getPrivacyText() {
        return privacyText;
    }

    public void setPrivacyText(String privacyText) {
        this.privacyText = privacyText;
    }

    public List<FAQ> getFaqs() {
        return faqs;
    }

    public void setFaqs(List<FAQ> faqs) {
        this.faqs = faqs;
    }

    public List<Meal> getMeals() {
        return meals;
    }

    /**
     * Sorts the given list in place by Meal.minHour, so getMeals returns meals earliest hour first
     * with null hours ahead of all others; a null list throws NullPointerException.
     */
    public void setMeals(List<Meal> meals) {
        this.meals = meals;
        Collections.sort(this.meals);
    }

    public String getHealthText() {
        return healthText;
    }

    public void setHealthText(String healthText) {
        this.healthText = healthText;
    }

    public List<Stage> getStages() {
        return stages;
    }

    /**
     * Sorts stages in place by their inherited month range; for example, ranges (6,12), (0,6) and
     * (0,null) end up as (0,null), (0,6), (6,12). A null list throws NullPointerException.
     */
    public void setStages(List<Stage> stages) {
        this.stages = stages;
        Collections.sort(this.stages);
    }

    /**
     * A group of articles under one category; updatedAt is kept as the raw JSON string and nothing
     * here parses it.
     */
    public static class DykCategory {

        @JsonProperty("category_id") private Integer categoryId;
        @JsonProperty("category_name") private String categoryName;
        @JsonProperty("updated_at") private String updatedAt;
        @JsonProperty("articles") private List<Article> articles;

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }

        public Integer getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(Integer categoryId) {
            this.categoryId = categoryId;
        }

        public List<Article> getArticles() {
            return articles;
        }

        public void setArticles(List<Article> articles) {
            this.articles = articles;
        }
    }

    public static class Article {

        @JsonProperty("id") private Integer id;
        @JsonProperty("title") private String title;
        @JsonProperty("content") private String content;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * Food requirements built by a custom JSON creator that accepts either an object keyed by food
     * name or an array of such objects, then sorted by food type.
     */
    public static class AQR {

        /**
         * Keys looked up in each food object; incoming keys are lower-cased before comparison, so
         * "Title" and "TITLE" also match.
         */
        private static final String FOOD_TYPE = "type";
        private static final String FOOD_TITLE = "title";
        private static final String FOOD_CONTENT = "content";

        /**
         * Starts as an empty list so the parse helpers called from the constructor can append
         * without a null check.
         */
        @JsonProperty("foods")
        private List<Food> foods = new LinkedList<Food>();

        /**
         * Accepts the decoded JSON value as a plain Object and branches on its shape: a List of
         * maps or a single Map; every food found is appended to foods, which is then sorted once.
         */
        @JsonCreator
        public AQR(Object input) {
            if (input instanceof List) {
                List<?> checkList = (List<?>) input;
                // Elements that are not maps, such as strings or numbers, are skipped without
                // error.
                for (Object aCheckList : checkList) {
                    if (aCheckList instanceof Map) {
                        parseFoodMap((Map<?, ?>) aCheckList);
                    }
                }
            } else if (input instanceof Map) {
                parseFoodMap((Map<?, ?>) input);
            } else {
                // Any other shape, including null, a string or a number, rejects the whole AQR
                // value; the message embeds the input's string form.
                throw new IllegalArgumentException("Unknown AQR input type: " + input);
            }
            // Collections.sort is stable, so foods of the same type keep the order in which they
            // were parsed; ordering follows the Food.Type declaration order, UNKNOWN first.
            Collections.sort(foods);
        }

        /**
         * Builds one Food from a flat map, reading only the "type", "title" and "content" keys;
         * other keys are ignored, and a missing "type" leaves the Food default of UNKNOWN.
         */
        @JsonIgnore
        private Food parseFoodItem(Map<?, ?> item) {
            Food food = new Food();
            for (Map.Entry<?, ?> entry: item.entrySet()) {
                // Only text values are read; numbers, flags and nested values are skipped.
                if (!(entry.getValue() instanceof String)) {
                    continue;
                }
                // Keys are cast to String, which holds for JSON object keys; Locale.US keeps
                // lower-casing independent of the device locale, so "TITLE" always becomes
                // "title".
                final String key = ((String) entry.getKey()).toLowerCase(Locale.US);
                final String value = ((String) entry.getValue());
                if (FOOD_TYPE.equals(key)) {
                    // The type value is matched case-insensitively; for example "Meat_Fish"
                    // lower-cases to "meat_fish" and yields MEAT_FISH, while "fish" has no entry
                    // and yields UNKNOWN.
                    if (FOOD_NAMES.containsKey(value.toLowerCase(Locale.US))) {
                        food.setType(FOOD_NAMES.get(value.toLowerCase(Locale.US)));
                    } else {
                        food.setType(Food.Type.UNKNOWN);
                    }
                } else if (FOOD_TITLE.equals(key)) {
                    food.setTitle(value);
                } else if (FOOD_CONTENT.equals(key)) {
                    food.setContent(value);
                }
            }
            return food;
        }

        /**
         * Walks one object whose keys name food types: a map value becomes a single Food whose
         * type comes from the key, and a list value is parsed item by item with each item's own
         * "type"; other values are skipped.
         */
        @JsonIgnore
        private void parseFoodMap(Map<?, ?> item) {
            for (Object anItem: item.entrySet()) {
                if (anItem instanceof Map.Entry) {
                    final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) anItem;
                    final Object value = entry.getValue();
                    if (value instanceof Map) {
                        // The key-derived type is set after parseFoodItem, so it overrides any
                        // "type" inside the nested object; for example {"fruit": {"type": "milk",
                        // "title": "A"}} yields a FRUIT food titled "A".
                        final Food food = parseFoodItem((Map<?, ?>) value);
                        final String type = ((String) entry.getKey()).toLowerCase(Locale.US);
                        if (FOOD_NAMES.containsKey(type)) {
                            food.setType(FOOD_NAMES.get(type));
                        } else {
                            food.setType(Food.Type.UNKNOWN);
                        }
                        foods.add(food);
                    } else if (value instanceof List) {
                        parseFoodList((List<?>) value);
                    }
                }
            }
        }

        @JsonIgnore
        private void parseFoodList(List<?> list) {
            for (Object item : list) {
                if (item instanceof Map) {
                    final Food food = parseFoodItem((Map<?, ?>) item);
                    foods.add(food);
                }
            }
        }

        @JsonGetter("foods")
        public List<Food> getFoods() {
            return foods;
        }

        /**
         * Sorts the supplied list in place by food type before exposing it; a null list throws
         * NullPointerException.
         */
        @JsonSetter("foods")
        public void setFoods(List<Food> foods) {
            this.foods = foods;
            Collections.sort(this.foods);
        }
    }

    public static class BabyTagLine {

        @JsonProperty("boy") private String boy;
        @JsonProperty("girl") private String girl;

        public String getBoy() {
            return boy;
        }

        public void setBoy(String boy) {
            this.boy = boy;
        }

        public String getGirl() {
            return girl;
        }

        public void setGirl(String girl) {
            this.girl = girl;
        }
    }

    /**
     * Color values are kept as raw strings exactly as received; nothing here checks or converts
     * their format.
     */
    public static class Colors {

        @JsonProperty("period_color") private String periodColor;
        @JsonProperty("title_button") private String titleButtonColor;
        @JsonProperty("title") private String titleColor;

        public String getPeriodColor() {
            return periodColor;
        }

        public void setPeriodColor(String color) {
            periodColor = color;
        }

        public String getTitleButtonColor() {
            return titleButtonColor;
        }

        public void setTitleButtonColor(String color) {
            titleButtonColor = color;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public void setTitleColor(String color) {
            titleColor = color;
        }
    }

    /**
     * One life stage; it sorts by the month range inherited from StageBoundary, which is what
     * Country.setStages relies on.
     */
    public static class Stage extends StageBoundary {

        @JsonProperty("id") private Integer id;
        @JsonProperty("display_name") private String displayName;
        @JsonProperty("image") private String imageUrl;
        @JsonProperty("name") private String name;
        @JsonProperty("did_you_know") private List<DykCategory> dykCategories;
        /**
         * Filled through AQR's JSON creator, so its foods are already sorted by type once decoding
         * finishes.
         */
        @JsonProperty("aqrs") private AQR requirements;
        @JsonProperty("newborn") private Boolean isNewborn;
        @JsonProperty("baby_tagline") private BabyTagLine babyTagLine;
        @JsonProperty("colors") private Colors colors;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public List<DykCategory> getDykCategories() {
            return dykCategories;
        }

        public void setDykCategories(List<DykCategory> dykCategories) {
            this.dykCategories = dykCategories;
        }

        /**
         * Returns the wrapper Boolean, which is null when the JSON has no "newborn" value, so
         * callers must not unbox it blindly.
         */
        public Boolean isNewborn() {
            return isNewborn;
        }

        public void setNewborn(Boolean isNewborn) {
            this.isNewborn = isNewborn;
        }

        public BabyTagLine getBabyTagLine() {
            return babyTagLine;
        }

        public void setBabyTagLine(BabyTagLine babyTagLine) {
            this.babyTagLine = babyTagLine;
        }

        public Colors getColors() {
            return colors;
        }

        public void setColors(Colors colors) {
            this.colors = colors;
        }

        public AQR getRequirements() {
            return requirements;
        }

        public void setRequirements(AQR requirements) {
            this.requirements = requirements;
        }
    }

    public static class FAQ {

        @JsonProperty("question") private String question;
        @JsonProperty("answer") private String answer;
        @JsonProperty("id") private Integer id;

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }
    }

    /**
     * Holds the advertisement link, image and validity dates; the dates stay raw strings and are
     * not parsed or compared anywhere here.
     */
    public static class Advertisement {

        @JsonProperty("url") private String url;
        @JsonProperty("image_url") private String imageUrl;
        @JsonProperty("date_begin") private String dateBegin;
        @JsonProperty("date_end") private String dateEnd;

        /**
         * The getter and setter annotations use the same JSON names as the field annotations, so
         * both bind to the same four properties.
         */
        @JsonGetter("date_begin")
        public String getDateBegin() {
            return dateBegin;
        }

        @JsonSetter("date_begin")
        public void setDateBegin(String dateBegin) {
            this.dateBegin = dateBegin;
        }

        @JsonGetter("date_end")
        public String getDateEnd() {
            return dateEnd;
        }

        @JsonSetter("date_end")
        public void setDateEnd(String dateEnd) {
            this.dateEnd = dateEnd;
        }

        @JsonGetter("image_url")
        public String getImageUrl() {
            return imageUrl;
        }

        @JsonSetter("image_url")
        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @JsonGetter("url")
        public String getUrl() {
            return url;
        }

        @JsonSetter("url")
        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * A table cell ordered by its text, which AqrNewborn.setCells uses to sort its cells.
     */
    public static class Cell implements Comparable<Cell> {

        @JsonProperty("text") private String text;
        @JsonProperty("bottles") private String bottles;

        public String getBottles() {
            return bottles;
        }

        public void setBottles(String bottles) {
            this.bottles = bottles;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * Null text sorts before any non-null text and two nulls are equal; otherwise
         * String.compareTo applies, which is case-sensitive and character by character, so "10"
         * sorts before "9".
         */
        @Override
        public int compareTo(Cell another) {
            final int result;
            if (text == null && another.text == null) {
                result = 0;
            } else if (text == null) {
                // Integer.MIN_VALUE is just a negative result; callers only look at the sign.
                result = Integer.MIN_VALUE;
            } else if (another.text == null) {
                result = Integer.MAX_VALUE;
            } else {
                result = text.compareTo(another.text);
            }
            return result;
        }
    }

    /**
     * Newborn requirements table with a title, free text, bottle value and a list of cells kept
     * sorted by text.
     */
    public static class AqrNewborn {

        @JsonProperty("title") private String title;
        @JsonProperty("cells") private List<Cell> cells;
        @JsonProperty("text") private String text;
        @JsonProperty("bottles") private String bottles;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getBottles() {
            return bottles;
        }

        public void setBottles(String bottles) {
            this.bottles = bottles;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<Cell> getCells() {
            return cells;
        }

        /**
         * Sorts the incoming list in place before storing it, so a null list throws
         * NullPointerException and the field keeps its previous value.
         */
        public void setCells(List<Cell> cells) {
            Collections.sort(cells);
            this.cells = cells;
        }
    }

    /**
     * Base for anything tied to a month range; its natural order is by minMonth, then maxMonth,
     * with nulls first at each level.
     */
    public static abstract class StageBoundary implements Comparable<StageBoundary> {

        @JsonProperty("min_month") protected Integer minMonth;
        @JsonProperty("max_month") protected Integer maxMonth;

        @JsonGetter("min_month")
        public Integer getMinMonth() {
            return minMonth;
        }

        @JsonSetter("min_month")
        public void setMinMonth(Integer minMonth) {
            this.minMonth = minMonth;
        }

        @JsonGetter("max_month")
        public Integer getMaxMonth() {
            return maxMonth;
        }

        @JsonSetter("max_month")
        public void setMaxMonth(Integer maxMonth) {
            this.maxMonth = maxMonth;
        }

        /**
         * Compares minMonth first and consults maxMonth only on a tie; for example (3,6) against
         * (0,12) is positive because 3 > 0, and (0,null) against (0,6) is negative because the
         * null maxMonth ranks first.
         */
        @Override
        public int compareTo(StageBoundary that) {
            int result;
            if (this.minMonth == null && that.minMonth == null) {
                result = 0;
            } else if (this.minMonth == null) {
                result = Integer.MIN_VALUE;
            } else if (that.minMonth == null) {
                result = Integer.MAX_VALUE;
            } else {
                result = this.minMonth.compareTo(that.minMonth);
                if (result == 0) {
                    if (this.maxMonth == null && that.maxMonth == null) {
                        result = 0;
                    } else if (this.maxMonth == null) {
                        result = Integer.MIN_VALUE;
                    } else if (that.maxMonth == null) {
                        result = Integer.MAX_VALUE;
                    } else {
                        result = this.maxMonth.compareTo(that.maxMonth);
                    }
                }
            }
            return result;
        }
    }

    /**
     * A text summary for one month range, sorted by Country.setStageSummaries through the
     * inherited order.
     */
    public static class StageSummary extends StageBoundary {

        @JsonProperty("summary") private String summary;

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }
    }

    /**
     * One meal slot; the JSON "id" value is stored in the field named type, and meals sort by
     * minHour only.
     */
    public static class Meal implements Comparable<Meal> {

        @JsonProperty("id") private Integer type;
        @JsonProperty("min_hour") private Integer minHour;
        @JsonProperty("name") private String name;
        @JsonProperty("period") private String period;

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public Integer getMinHour() {
            return minHour;
        }

        public void setMinHour(Integer minHour) {
            this.minHour = minHour;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        /**
         * Null minHour sorts first and two nulls are equal; equal hours also compare as 0, so a
         * stable sort keeps such meals in input order, for example hours 12, null, 8 become null,
         * 8, 12.
         */
        @Override
        public int compareTo(Meal another) {
            final int result;
            if (this.minHour == null && another.minHour == null) {
                result = 0;
            } else if (this.minHour == null) {
                result = Integer.MIN_VALUE;
            } else if (another.minHour == null) {
                result = Integer.MAX_VALUE;
            } else {
                result = this.minHour.compareTo(another.minHour);
            }
            return result;
        }
    }

    /**
     * One food requirement; the type is stored as the enum but read and written in JSON as its
     * lower-case name through FOOD_NAMES and FOOD_TYPES.
     */
    public static class Food implements Comparable<Food> {

        /**
         * Declaration order is the sort order used by compareTo, so reordering these constants
         * reorders every sorted food list; UNKNOWN comes first.
         */
        public enum Type {
            UNKNOWN,
            MILK,
            VEGETABLE,
            DAIRY_PRODUCTS,
            MEAT_FISH,
            CEREAL,
            FRUIT
        }

        /**
         * Defaults to UNKNOWN so a Food built without any type value still compares without a null
         * type.
         */
        private Type type = Type.UNKNOWN;

        @JsonProperty("title")
        private String title;

        @JsonProperty("content")
        private String content;

        /**
         * Looks up the lower-case name for JSON output; UNKNOWN has no entry in FOOD_TYPES, so it
         * is written as null.
         */
        @JsonGetter("type")
        public String getRawType() {
            return FOOD_TYPES.get(type);
        }

        /**
         * Matches the exact string, unlike AQR's parsing which lower-cases first; "milk" gives
         * MILK but "Milk" and null both give UNKNOWN.
         */
        @JsonSetter("type")
        public void setRawType(String value) {
            if (FOOD_NAMES.containsKey(value)) {
                type = FOOD_NAMES.get(value);
            } else {
                type = Type.UNKNOWN;
            }
        }

        @JsonIgnore
        public Type getType() {
            return type;
        }

        @JsonIgnore
        public void setType(Type type) {
            this.type = type;
        }

        /**
         * Orders by the enum's declaration position, for example MILK before FRUIT.
         */
        @Override
        public int compareTo(Food another) {
            return this.type.compareTo(another.type);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
