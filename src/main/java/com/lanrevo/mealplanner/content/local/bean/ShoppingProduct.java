/*
 * A shopping-list entry that points at a product by id and carries a display name, an amount and
 * must-have and selected flags. Entries sort by ordinal and travel between Android components as a
 * Parcelable. The full constructor also widens two static bounds, shared by all instances, to
 * cover each ordinal it is given.
 */
package com.lanrevo.mealplanner.content.local.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ShoppingProduct implements Comparable<ShoppingProduct>, Parcelable {

	private long id;
	private long productId;
	private long ordinal;
	private String name;
	private float amount;
	private boolean isMustHave;
	private boolean isSelected;

	/**
	 * These are shared by every instance and change only in the full constructor; both start at 0,
	 * so ordinalMin drops only for a negative ordinal and ordinalMax rises only for a positive
	 * one.
	 */
	private static long ordinalMin = 0;
	private static long ordinalMax = 0;

	/**
	 * @return the ordinalMin
	 */
	public static long getOrdinalMin() {
		return ordinalMin;
	}

	/**
	 * @return the ordinalMax
	 */
	public static long getOrdinalMax() {
		return ordinalMax;
	}

	public ShoppingProduct(long id, long productId, long ordinal, String name, float amount, boolean isMustHave, boolean isSelected) {
		this.id = id;
		this.productId = productId;
		this.ordinal = ordinal;

		// For example, after constructing entries with ordinals 3, -2 and 8, the bounds are -2 and
		// 8; setOrdinal and the Parcel constructor leave them unchanged.
		if (ordinalMin > ordinal) {
			ordinalMin = ordinal;
		}
		if (ordinalMax < ordinal) {
			ordinalMax = ordinal;
		}

		this.name = name;
		this.amount = amount;
		this.isMustHave = isMustHave;
		this.isSelected = isSelected;
	}

	public ShoppingProduct(long id, long productId, String name, float amount, boolean isMustHave, boolean isSelected) {
		this(id, productId, 0, name, amount, isMustHave, isSelected);
	}

	public ShoppingProduct(long productId, String name, float amount, boolean isMustHave, boolean isSelected) {
		// A new entry takes the current ordinalMax value as is, so with a bound of 8 it gets
		// ordinal 8, and the bound stays 8.
		this(-1, productId, ordinalMax, name, amount, isMustHave, isSelected);
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, and a byte of 1 is read back
	 * as true.
	 */
	public ShoppingProduct(Parcel parcel) {
		id = parcel.readLong();
		productId = parcel.readLong();
		ordinal = parcel.readLong();
		name = parcel.readString();
		amount = parcel.readFloat();
		isMustHave = parcel.readByte() == 1 ? true : false;
		isSelected = parcel.readByte() == 1 ? true : false;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the productId
	 */
	public long getProductId() {
		return productId;
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(long productId) {
		this.productId = productId;
	}

	/**
	 * @return the ordinal
	 */
	public long getOrdinal() {
		return ordinal;
	}

	/**
	 * @param ordinal
	 *            the ordinal to set
	 */
	public void setOrdinal(long ordinal) {
		this.ordinal = ordinal;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the amount
	 */
	public float getAmount() {
		return amount;
	}

	/**
	 * @param amount
	 *            the amount to set
	 */
	public void setAmount(float amount) {
		this.amount = amount;
	}

	public boolean isMustHave() {
		return isMustHave;
	}

	public void setMustHave(boolean isMustHave) {
		this.isMustHave = isMustHave;
	}

	/**
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * @param isSelected
	 *            the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The amount prefix is shown only for a positive amount on an entry that is not must-have.
		// Amounts 0.25, 0.5 and 0.75 print as fractions, and any other amount is truncated, so 2.0
		// gives "2 Milk" and 1.5 gives "1 Milk".
		if (amount > 0.0f && !isMustHave()) {
			if ("0.25".equals(String.valueOf(amount))) {
				builder.append("1/4");
			} else if ("0.5".equals(String.valueOf(amount))) {
				builder.append("1/2");
			} else if ("0.75".equals(String.valueOf(amount))) {
				builder.append("3/4");
			} else {
				builder.append((int) amount);
			}
			builder.append(" ");
		}
		builder.append(name);
		return builder.toString();
	}

	/**
	 * Ordinal and isSelected take no part in equality, so entries that differ only in position or
	 * selection are equal; hashCode uses the same five fields.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;

		ShoppingProduct that = (ShoppingProduct) object;

		if (id != that.id) return false;
		if (productId != that.productId) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (amount != that.amount) return false;
		if (isMustHave != that.isMustHave) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (int) (productId ^ (productId >>> 32));
		result = 31 * result + (name != null ? name.hashCode() : 0);
		// Because -0.0f != +0.0f is false in Java, both zeros hash to 0, which matches equals
		// treating them as the same amount.
		result = 31 * result + (amount != +0.0f ? Float.floatToIntBits(amount) : 0);
		result = 31 * result + (isMustHave ? 1 : 0);
		return result;
	}

	@Override
	public int compareTo(ShoppingProduct another) {
		// The sign of the long difference is taken instead of casting the difference to int, so 7
		// against 3 gives 1 and 3 against 7 gives -1.
		return (int) Math.signum(ordinal - another.ordinal);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Write order must stay in step with the Parcel constructor, and each boolean is stored as
		// a byte of 1 or 0.
		parcel.writeLong(id);
		parcel.writeLong(productId);
		parcel.writeLong(ordinal);
		parcel.writeString(name);
		parcel.writeFloat(amount);
		parcel.writeByte((byte) (isMustHave ? 1 : 0));
		parcel.writeByte((byte) (isSelected ? 1 : 0));
	}

	public static final Parcelable.Creator<ShoppingProduct> CREATOR = new Parcelable.Creator<ShoppingProduct>() {

		@Override
		public ShoppingProduct createFromParcel(Parcel source) {
			return new ShoppingProduct(source);
		}

		@Override
		public ShoppingProduct[] newArray(int size) {
			return new ShoppingProduct[size];
		}
	};

}
