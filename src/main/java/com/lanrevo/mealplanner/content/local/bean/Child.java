/*
 * Describes a child profile (id, name, birth date, sex, feeding type and picture path) plus a
 * random UUID. It travels between Android components as a Parcelable stored under the EXTRA key in
 * Bundles and Intents. Sex and Feeding are stored as enum ordinals, and their lookups map any
 * out-of-range index to UNKNOWN. Each also has a "choice" form, the ordinal minus one, which skips
 * UNKNOWN.
 */
package com.lanrevo.mealplanner.content.local.bean;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.generic.android.utils.DateUtils;

import java.util.Date;
import java.util.UUID;

public class Child implements Parcelable, Cloneable {

  public static final String EXTRA = "Bean.Child";

  public static enum Sex {

    UNKNOWN, MALE, FEMALE;

    private static final Sex[] VALUES = values();

    /**
     * Index 0 and any out-of-range index, negative ones included, give UNKNOWN; for example, 2
     * gives FEMALE and 5 gives UNKNOWN.
     */
    public static Sex get(int index) {
      if (index > 0 && index < VALUES.length) {
        return VALUES[index];
      }
      return UNKNOWN;
    }

  }

  public static enum Feeding {

    UNKNOWN, NURSING, FORMULA, MIXED;

    private static final Feeding[] VALUES = values();

    /**
     * Same rule as Sex.get: 1 to 3 give NURSING, FORMULA or MIXED, and anything else gives
     * UNKNOWN.
     */
    public static Feeding get(int index) {
      if (index > 0 && index < VALUES.length) {
        return VALUES[index];
      }
      return UNKNOWN;
    }

  }

  /**
   * Returns null for a null Bundle, as get(Intent) does for a null Intent.
   */
  public static Child get(Bundle args) {
    return args == null ? null : (Child) args.getParcelable(EXTRA);
  }

  public static Child get(Intent data) {
    return data == null ? null : (Child) data.getParcelableExtra(EXTRA);
  }

  /**
   * Creates a Bundle when given null, so callers can build arguments in one call.
   */
  public static Bundle put(Bundle args, Child child) {
    if (args == null) {
      args = new Bundle();
    }
    args.putParcelable(EXTRA, child);
    return args;
  }

  public static Sex getSex(int i) {
    return Sex.get(i);
  }

  public static Feeding getFeeding(int i) {
    return Feeding.get(i);
  }

  private UUID uuid;
  
  private long id;
  private String name;
  private Date birthDate;
  private Sex sex;
  private Feeding feeding;
  private String picturePath;
  
  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  /**
   * A new child has id -1, the current time as birth date, unknown sex and feeding, and no name,
   * so isValid stays false until name, sex and feeding are set.
   */
  public Child() {
    this.id = -1;
    this.birthDate = new Date();
    this.sex = Sex.UNKNOWN;
    this.feeding = Feeding.UNKNOWN;
    this.uuid=UUID.randomUUID();
    
  }

  /**
   * Sex and feeding arrive as ordinals and go through the range-checked lookups, so a bad value
   * becomes UNKNOWN rather than throwing.
   */
  public Child(long id, long birthDate, int sex, int feeding) {
    this.id = id;
    this.birthDate = new Date(birthDate);
    this.sex = getSex(sex);
    this.feeding = getFeeding(feeding);
    this.uuid=UUID.randomUUID();
    
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String s) {
    name = s;
  }

  public Date getBirthDate() {
    return birthDate;
  }

  public void setBirthDate(long time) {
    birthDate = new Date(time);
  }

  public int getAgeInMonths() {
    // Age is measured by DateUtils from the current time back to the birth date, so the result
    // changes as time passes.
    return DateUtils.getAgeInMonths(System.currentTimeMillis(), getBirthDate().getTime());
  }

  public Sex getSex() {
    return sex;
  }

  /**
   * In choice form, MALE (ordinal 1) gives 0, FEMALE gives 1 and UNKNOWN gives -1; setSexChoice
   * adds the one back.
   */
  public int getSexChoice() {
    return sex.ordinal() - 1;
  }

  public void setSex(Sex sex) {
    this.sex = sex;
  }

  public void setSex(int full) {
    this.sex = getSex(full);
  }

  /**
   * For example, choice 0 stores MALE, while a choice of -1 maps to index 0 and so to UNKNOWN.
   */
  public void setSexChoice(int choice) {
    this.sex = getSex(choice + 1);
  }

  public Feeding getFeeding() {
    return feeding;
  }

  public int getFeedingChoice() {
    return feeding.ordinal() - 1;
  }

  public void setFeeding(Feeding feeding) {
    this.feeding = feeding;
  }

  public void setFeeding(int full) {
    this.feeding = getFeeding(full);
  }

  public void setFeedingChoice(int choice) {
    this.feeding = getFeeding(choice + 1);
  }

  public String getPicturePath() {
    return picturePath;
  }

  public void setPicturePath(String s) {
    picturePath = s;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Equality uses id, name, birth date and sex only; feeding, picture path and UUID affect
    // neither equals nor hashCode.
    if (o == null || getClass() != o.getClass()) return false;

    Child child = (Child) o;

    if (id != child.id) return false;
    if (name != null ? !name.equals(child.name) : child.name != null) return false;
    if (birthDate != null ? !birthDate.equals(child.birthDate) : child.birthDate != null)
      return false;
    if (sex != child.sex) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = (int) (id ^ (id >>> 32));
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (birthDate != null ? birthDate.hashCode() : 0);
    result = 31 * result + (sex != null ? sex.hashCode() : 0);
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The field order here must match the Parcel constructor below.
    dest.writeLong(id);
    dest.writeString(name);
    dest.writeLong(birthDate.getTime());
    dest.writeInt(sex.ordinal());
    dest.writeInt(feeding.ordinal());
    dest.writeString(picturePath);
  }

  /**
   * Reads fields in the order they were written; ordinals go back through getSex and getFeeding,
   * so an unknown value becomes UNKNOWN.
   */
  private Child(Parcel in) {
    id = in.readLong();
    name = in.readString();
    birthDate = new Date(in.readLong());
    sex = getSex(in.readInt());
    feeding = getFeeding(in.readInt());
    picturePath = in.readString();
  }

  public static final Creator<Child> CREATOR = new Creator<Child>() {
    @Override
    public Child createFromParcel(Parcel source) {
      return new Child(source);
    }

    @Override
    public Child[] newArray(int size) {
      return new Child[size];
    }
  };

  /**
   * Valid only with a non-empty name, a birth date, and known sex and feeding.
   */
  public boolean isValid() {
    return (name != null && name.length() > 0) && (birthDate != null) &&
        sex != Sex.UNKNOWN && feeding != Feeding.UNKNOWN;
  }

  @Override
  public Child clone() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy, so the clone shares the same Date and UUID objects as the
    // original.
    return (Child) super.clone();
  }
}
