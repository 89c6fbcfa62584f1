/*
 * Care record with a title, description and picture path that can be passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle fields in the
 * same order: id, child id, time in milliseconds, then the three strings. EXTRA_ID and
 * EXTRA_CHILD_ID are key names declared for passing the two ids.
 */
package com.lanrevo.mealplanner.content.local.bean;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Bump extends CareRecord implements Parcelable {
  public static final String EXTRA_ID = "Bean.Bump-n-Scratch.id";
  public static final String EXTRA_CHILD_ID = "Bean.Bump-n-Scratch.childid";

    private String title;
    private String description;

    private String picturePath;

    public Bump() {
      super();
    }

    public Bump(long childId) {
      super(childId);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, so adding a field means changing
     * both methods together.
     */
    public Bump(Parcel in) {
      super();
      setId(in.readLong());
      setChildId(in.readLong());
      setTime(in.readLong());
      title = in.readString();
      description = in.readString();
      picturePath = in.readString();
    }

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getPicturePath() {
      return picturePath;
    }

    public void setPicturePath(String s) {
      picturePath = s;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeLong(getId());
      dest.writeLong(getChildId());
      // Time travels as epoch milliseconds and is rebuilt with setTime(long).
      dest.writeLong(getTime().getTime());

      dest.writeString(title);
      dest.writeString(description);
      dest.writeString(picturePath);
    }

    /**
     * The Parcelable contract needs this creator so Android can rebuild Bump objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<Bump> CREATOR = new Creator<Bump>() {
      @Override
      public Bump createFromParcel(Parcel source) {
        return new Bump(source);
      }

      @Override
      public Bump[] newArray(int size) {
        return new Bump[size];
      }
    };
  }
