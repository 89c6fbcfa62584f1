/*
 * Describes one product as decoded from JSON by Jackson, with name, line, gender, first stage,
 * unit, weight, texts, image and discount links. It also implements Android's Parcelable so it can
 * be passed between components: writeToParcel writes the fields in a fixed order and the private
 * Parcel constructor reads them back in that same order.
 */
package com.lanrevo.mealplanner.content.backend.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.generic.android.utils.ParcelUtils;

/**
 * Unknown JSON fields are skipped rather than failing decoding, so new server fields do not break
 * older clients.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product implements Parcelable {

	@JsonProperty("id") private Long id;
	@JsonProperty("name") private String name;
	@JsonProperty("line_name") private String lineName;
	@JsonProperty("gender") private String gender;
	@JsonProperty("first_stage") private String firstStage;
	@JsonProperty("unit") private String unit;
	@JsonProperty("weight") private Float weight;
	@JsonProperty("milk_mention") private String milkMention;
	@JsonProperty("product_line_speech") private String lineSpeech;
	@JsonProperty("nutritional_benefits") private String nutritionalBenefits;
	@JsonProperty("updated_at") private String updatedAt;
	@JsonProperty("url_image") private String urlImage;
	@JsonProperty("discount_url") private String urlDiscount;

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

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getFirstStage() {
		return firstStage;
	}

	public void setFirstStage(String firstStage) {
		this.firstStage = firstStage;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

	public String getMilkMention() {
		return milkMention;
	}

	public void setMilkMention(String milkMention) {
		this.milkMention = milkMention;
	}

	public String getLineSpeech() {
		return lineSpeech;
	}

	public void setLineSpeech(String lineSpeech) {
		this.lineSpeech = lineSpeech;
	}

	public String getNutritionalBenefits() {
		return nutritionalBenefits;
	}

	public void setNutritionalBenefits(String nutritionalBenefits) {
		this.nutritionalBenefits = nutritionalBenefits;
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

	public String getUrlDiscount() {
		return urlDiscount;
	}

	public void setUrlDiscount(String urlDiscount) {
		this.urlDiscount = urlDiscount;
	}

	/**
	 * Returns 0 because the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes id first and weight in seventh place through ParcelUtils, with the strings around
	 * them in declaration order; the private Parcel constructor must read back in exactly this
	 * sequence, so any field added or moved must change both methods at the same position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeLong(dest, id);
		dest.writeString(name);
		dest.writeString(lineName);
		dest.writeString(gender);
		dest.writeString(firstStage);
		dest.writeString(unit);
		ParcelUtils.writeFloat(dest, weight);
		dest.writeString(milkMention);
		dest.writeString(lineSpeech);
		dest.writeString(nutritionalBenefits);
		dest.writeString(updatedAt);
		dest.writeString(urlImage);
		dest.writeString(urlDiscount);
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild Product instances and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<Product> CREATOR =
			new Parcelable.Creator<Product>() {

				@Override
				public Product createFromParcel(Parcel source) {
					return new Product(source);
				}

				@Override
				public Product[] newArray(int size) {
					return new Product[size];
				}
			};

	/**
	 * Reads fields in the order writeToParcel wrote them; getting one step out of order shifts
	 * every later value into the wrong field.
	 */
	private Product(Parcel source) {
		id = source.readLong();
		name = source.readString();
		lineName = source.readString();
		gender = source.readString();
		firstStage = source.readString();
		unit = source.readString();
		weight = source.readFloat();
		milkMention = source.readString();
		lineSpeech = source.readString();
		nutritionalBenefits = source.readString();
		updatedAt = source.readString();
		urlImage = source.readString();
		urlDiscount = source.readString();
	}

	/**
	 * Public no-argument constructor that Jackson needs in order to create an instance before
	 * applying the annotated fields.
	 */
	public Product() {

	}
}
