/*
 * Carries four nullable allergen flags for a recipe; Jackson fills them, and they travel inside
 * Recipe's parcel. Only cowMilk has an explicit JSON name, and the other three use Jackson's
 * default names taken from their accessors.
 */
package com.lanrevo.mealplanner.content.backend.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.generic.android.utils.ParcelUtils;

public class RecipeIntolerances implements Parcelable {
	
	@JsonProperty("cow_milk")
	private Boolean cowMilk;
	
	private Boolean egg;

	private Boolean gluten;

	private Boolean peanut;

    /**
     * Rebuilds instances for the readParcelable call in Recipe.
     */
    public static final Creator<RecipeIntolerances> CREATOR = new Creator<RecipeIntolerances>() {
        @Override
        public RecipeIntolerances createFromParcel(Parcel source) {
            return new RecipeIntolerances(source);
        }

        @Override
        public RecipeIntolerances[] newArray(int size) {
            return new RecipeIntolerances[size];
        }
    };

    public RecipeIntolerances() {
		super();
	}
	
	public Boolean getCowMilk() {
		return cowMilk;
	}

	public void setCowMilk(Boolean cowMilk) {
		this.cowMilk = cowMilk;
	}

	public Boolean getEgg() {
		return egg;
	}

	public void setEgg(Boolean egg) {
		this.egg = egg;
	}

	public Boolean getGluten() {
		return gluten;
	}

	public void setGluten(Boolean gluten) {
		this.gluten = gluten;
	}

	public Boolean getPeanut() {
		return peanut;
	}

	public void setPeanut(Boolean peanut) {
		this.peanut = peanut;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel par, int flags) {
        // Writes in the order egg, gluten, peanut, cowMilk, not in declaration order; the private
        // constructor reads the same order, and changing either side alone would mix up the flags.
        ParcelUtils.writeBoolean(par, egg);
        ParcelUtils.writeBoolean(par, gluten);
        ParcelUtils.writeBoolean(par, peanut);
        ParcelUtils.writeBoolean(par, cowMilk);
    }

    private RecipeIntolerances(Parcel par) {
        this.egg = ParcelUtils.readBoolean(par);
        this.gluten = ParcelUtils.readBoolean(par);
        this.peanut = ParcelUtils.readBoolean(par);
        this.cowMilk = ParcelUtils.readBoolean(par);
    }
}
