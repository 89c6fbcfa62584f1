/*
 * Holds one recipe or product entry as Jackson maps it from backend JSON, and passes it between
 * Android components as a Parcelable. A nonzero idProduct is never read from JSON and must be set
 * by code; it turns the entry into a product, and that flag feeds both isRecipe and the type
 * ordering. The natural ordering sorts by the firstStage string first, with nulls first, and then
 * puts products ahead of recipes. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order, since the parcel carries no field names.
 */
package com.lanrevo.mealplanner.content.backend.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.generic.android.utils.ParcelUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Recipe implements Comparable<Recipe>, Parcelable {

    /**
     * Possible gender codes; setGender accepts any string, so nothing ties the field to these two
     * values.
     */
    public static final String GENDER_MALE = "m";
    public static final String GENDER_FEMALE = "f";

	@JsonProperty("id")
	private Long id;

    /**
     * Excluded from JSON, so it stays null after deserialization until setIdProduct is called;
     * isProduct treats null and 0 alike as not a product.
     */
    @JsonIgnore
    private Long idProduct;

	@JsonProperty("display_in_cook_book")
	private Boolean displayInCookBook;

	@JsonProperty("is_custom")
	private Boolean isCustom;

	@JsonProperty("empty_recipe")
	private Boolean isEmptyRecipe;
	
	@JsonProperty("name")
	private String name;

    @JsonProperty("gender")
    private String gender;

	@JsonProperty("preparation_duration")
	private Integer durationPreparation;

	@JsonProperty("heat_duration")
	private Integer durationHeat;

	@JsonProperty("chilling_duration")
	private Integer durationChilling;

	@JsonProperty("config_meals_indexes")
	private List<Long> configMealsIndexes;

	@JsonProperty("details")
	private String description;

	@JsonProperty("milk_mention")
	private String milkMention;
	
	@JsonProperty("first_stage")
	private String firstStage;

	@JsonProperty("url_image")
	private String urlImage;

	@JsonProperty("updated_at")
	private String updatedAt;

	@JsonProperty("intolerances")
	private RecipeIntolerances intolerances;
	
	@JsonProperty("recipe_ingredients")
	private List<RecipeIngredient> ingredients;

	public Recipe() {
		super();
	}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMilkMention() {
        return milkMention;
    }

    public void setMilkMention(String milkMention) {
        this.milkMention = milkMention;
    }

    public Boolean getDisplayInCookBook() {
        return displayInCookBook;
    }

    public void setDisplayInCookBook(Boolean displayInCookBook) {
        this.displayInCookBook = displayInCookBook;
    }

    public Integer getDurationChilling() {
        return durationChilling;
    }

    public void setDurationChilling(Integer durationChilling) {
        this.durationChilling = durationChilling;
    }

    /**
     * Returns false for both a null and an empty list, so callers need no separate null check.
     */
    public boolean hasConfigMealsIndexes() {
        return getConfigMealsIndexes() != null && !getConfigMealsIndexes().isEmpty();
    }

    public List<Long> getConfigMealsIndexes() {
        return configMealsIndexes;
    }

    public void setConfigMealsIndexes(List<Long> configMealsIndexes) {
        this.configMealsIndexes = configMealsIndexes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEmptyRecipe() {
        return isEmptyRecipe;
    }

    public void setEmptyRecipe(Boolean emptyRecipe) {
        isEmptyRecipe = emptyRecipe;
    }

    public String getFirstStage() {
        return firstStage;
    }

    public void setFirstStage(String firstStage) {
        this.firstStage = firstStage;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Integer getDurationPreparation() {
        return durationPreparation;
    }

    public void setDurationPreparation(Integer preparationDuration) {
        this.durationPreparation = preparationDuration;
    }

    public Integer getDurationHeat() {
        return durationHeat;
    }

    public void setDurationHeat(Integer durationHeat) {
        this.durationHeat = durationHeat;
    }

    public RecipeIntolerances getIntolerances() {
        return intolerances;
    }

    public void setIntolerances(RecipeIntolerances intolerances) {
        this.intolerances = intolerances;
    }

    public Boolean getCustom() {
        return isCustom;
    }

    public void setCustom(Boolean custom) {
        isCustom = custom;
    }



    public List<RecipeIngredient> getIngredients() {
        return ingredients;
    }

    public boolean hasIngredients() {
        return getIngredients() != null && !getIngredients().isEmpty();
    }

    public void setIngredients(List<RecipeIngredient> ingredients) {
        this.ingredients = ingredients;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    /**
     * Any entry with a null or zero idProduct counts as a recipe, including every freshly
     * deserialized one.
     */
    public boolean isRecipe() {
        return !isProduct();
    }

    public boolean isProduct() {
        return idProduct != null && idProduct != 0;
    }


    public Long getIdProduct() {
        return idProduct;
    }

    public void setIdProduct(Long idProduct) {
        this.idProduct = idProduct;
    }

    /**
     * Orders by firstStage only and ignores type, unlike the natural order in compareTo.
     */
    public static final Comparator<Recipe> BY_FIRST_STAGE = new Comparator<Recipe>() {
        @Override
        public int compare(Recipe lhs, Recipe rhs) {
            return lhs.compareByFirstStage(rhs);
        }
    };

    /**
     * Android uses this to rebuild instances from a Parcel through the private constructor.
     */
    public static final Creator<Recipe> CREATOR = new Creator<Recipe>() {
        @Override
        public Recipe createFromParcel(Parcel source) {
            return new Recipe(source);
        }

        @Override
        public Recipe[] newArray(int size) {
            return new Recipe[size];
        }
    };

    /**
     * Null firstStage values sort before any non-null value and tie with each other; two non-null
     * values use String.compareTo, so the order is lexicographic and case-sensitive, with "a"
     * before "b".
     */
    public int compareByFirstStage(Recipe that){
        return firstStage == null && that.firstStage == null ? 0
                : firstStage == null ? Integer.MIN_VALUE
                : that.firstStage == null? Integer.MAX_VALUE
                : this.firstStage.compareTo(that.firstStage);
    }

    /**
     * Returns -1 when only this is a product, 1 when only that is, and 0 otherwise, so products
     * come before recipes; for example, if this has idProduct 5 and that has null, the result is 0
     * - 1 = -1.
     */
    public int compareByType(Recipe that){
        int isProduct1 = that.isProduct() ? 1 : 0;
        int isProduct2 = this.isProduct() ? 1 : 0;
        return isProduct1-isProduct2;
    }


    @Override
    public int compareTo(Recipe that) {
        int result;

        result = this.compareByFirstStage(that);

        // Type decides only when firstStage ties, including when both values are null.
        if (result == 0) {
            result = this.compareByType(that);
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel par, int flags) {
        // The private constructor reads each value back in exactly this sequence, so a new field
        // must be added at the same position in both.
        ParcelUtils.writeLong(par, id);
        ParcelUtils.writeLong(par, idProduct);
        ParcelUtils.writeBoolean(par, displayInCookBook);
        ParcelUtils.writeBoolean(par, isCustom);
        ParcelUtils.writeBoolean(par, isEmptyRecipe);
        par.writeString(name);
        par.writeString(gender);
        ParcelUtils.writeInteger(par, durationPreparation);
        ParcelUtils.writeInteger(par, durationHeat);
        ParcelUtils.writeInteger(par, durationChilling);
        par.writeList(configMealsIndexes);
        par.writeString(description);
        par.writeString(milkMention);
        par.writeString(firstStage);
        par.writeString(urlImage);
        par.writeString(updatedAt);
        // flags are passed on so the nested RecipeIntolerances is written with the same parcel
        // flags.
        par.writeParcelable(intolerances, flags);
        par.writeTypedList(ingredients);
    }

    private Recipe(Parcel par) {
        this.id = par.readLong();
        this.idProduct = par.readLong();
        this.displayInCookBook = ParcelUtils.readBoolean(par);
        this.isCustom = ParcelUtils.readBoolean(par);
        this.isEmptyRecipe = ParcelUtils.readBoolean(par);
        this.name = par.readString();
        this.gender = par.readString();
        this.durationPreparation = par.readInt();
        this.durationHeat = par.readInt();
        this.durationChilling = par.readInt();
        // Lists are allocated before reading because readList and readTypedList fill an existing
        // list, so both lists are non-null after unparceling.
        this.configMealsIndexes = new ArrayList<Long>();
        par.readList(this.configMealsIndexes, null);
        this.description = par.readString();
        this.milkMention = par.readString();
        this.firstStage = par.readString();
        this.urlImage = par.readString();
        this.updatedAt = par.readString();
        // The RecipeIntolerances class loader is passed so its CREATOR can be found.
        this.intolerances = par.readParcelable(RecipeIntolerances.class.getClassLoader());
        this.ingredients = new ArrayList<RecipeIngredient>();
        par.readTypedList(this.ingredients, RecipeIngredient.CREATOR);
    }
}
