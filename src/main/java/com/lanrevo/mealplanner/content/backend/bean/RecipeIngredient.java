package com.lanrevo.mealplanner.content.backend.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.generic.android.utils.ParcelUtils;

/**
 * One entry of a recipe's "recipe_ingredients": either a catalog product (id_product, and the
 * product itself once the DAO has joined it) or free text with a unit and a value.
 */
public class RecipeIngredient implements Parcelable {

	@JsonProperty("id_product")
	private Long idProduct;

	@JsonProperty("product")
	private Product product;

	@JsonProperty("unit")
	private Unit unit;

	@JsonProperty("divisible")
	private Boolean divisible;

	@JsonProperty("quantity")
	private Float quantity;

	@JsonProperty("value")
	private String value;

	public static final Creator<RecipeIngredient> CREATOR = new Creator<RecipeIngredient>() {
		@Override
		public RecipeIngredient createFromParcel(Parcel source) {
			return new RecipeIngredient(source);
		}

		@Override
		public RecipeIngredient[] newArray(int size) {
			return new RecipeIngredient[size];
		}
	};

	public RecipeIngredient() {
		super();
	}

	public Long getIdProduct() {
		return idProduct;
	}

	public void setIdProduct(Long idProduct) {
		this.idProduct = idProduct;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public Boolean isDivisible() {
		return divisible;
	}

	public void setDivisible(Boolean divisible) {
		this.divisible = divisible;
	}

	public Float getQuantity() {
		return quantity;
	}

	public void setQuantity(Float quantity) {
		this.quantity = quantity;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The unit travels as a presence flag followed by its name and value, so a missing unit comes
	 * back as null. The constructor below reads in this order.
	 */
	@Override
	public void writeToParcel(Parcel par, int flags) {
		ParcelUtils.writeLong(par, idProduct);
		par.writeParcelable(product, flags);
		ParcelUtils.writeBoolean(par, unit != null);
		if (unit != null) {
			par.writeString(unit.getName());
			ParcelUtils.writeFloat(par, unit.getValue());
		}
		ParcelUtils.writeBoolean(par, divisible);
		ParcelUtils.writeFloat(par, quantity);
		par.writeString(value);
	}

	private RecipeIngredient(Parcel par) {
		this.idProduct = par.readLong();
		this.product = par.readParcelable(Product.class.getClassLoader());
		if (ParcelUtils.readBoolean(par)) {
			this.unit = new Unit(par.readString(), par.readFloat());
		}
		this.divisible = ParcelUtils.readBoolean(par);
		this.quantity = par.readFloat();
		this.value = par.readString();
	}

	/**
	 * Unit of an ingredient, e.g. name "g" and value 100.
	 */
	public static class Unit {

		private final String name;

		private final Float value;

		@JsonCreator
		public Unit(@JsonProperty("name") String name, @JsonProperty("value") Float value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public Float getValue() {
			return value;
		}
	}
}
