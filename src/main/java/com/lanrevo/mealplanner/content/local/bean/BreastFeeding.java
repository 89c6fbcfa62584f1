/*
 * Care record for a breast feed that adds a duration and a side, left or right, to the base record
 * fields. The nested Choice enum ties each side to a string resource and turns stored indexes back
 * into sides. equals and hashCode extend the base versions with side and duration.
 */
package com.lanrevo.mealplanner.content.local.bean;

import com.lanrevo.mealplanner.library.R;

import java.util.Date;

@SuppressWarnings("unused")
public class BreastFeeding extends CareRecord {

  /**
   * Aliases so callers can write BreastFeeding.LEFT instead of BreastFeeding.Choice.LEFT.
   */
  public static final Choice LEFT = Choice.LEFT;
  public static final Choice RIGHT = Choice.RIGHT;

  private int duration;
  private Choice choice;

  public BreastFeeding(long id, long childId, Date time, int duration, Choice choice) {
    super(id, childId, time);
    this.duration = duration;
    this.choice = choice;
  }

  public BreastFeeding(long childId, Date time, int duration, Choice choice) {
    this(-1, childId, time, duration, choice);
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public Choice getChoice() {
    return choice;
  }

  public void setChoice(Choice choice) {
    this.choice = choice;
  }

  @Override
  public boolean equals(Object o) {
    boolean equals = false;
    if (super.equals(o)) {
      BreastFeeding that = (BreastFeeding) o;
      equals = (choice == that.choice && duration == that.duration);
    }
    return equals;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (choice != null ? choice.hashCode() : 0);
    result = 31 * result + duration;
    return result;
  }

  public static enum Choice {

    LEFT(R.string.care_breast_left),
    RIGHT(R.string.care_breast_right);

    private final int stringID;

    private Choice(int id) {
      stringID = id;
    }

    /**
     * Index 0 gives LEFT and 1 gives RIGHT, matching the ordinals, so ordinal() round-trips
     * through this method. Any other value throws IllegalArgumentException rather than falling
     * back to a default.
     */
    public static Choice get(int index) {
      switch (index) {
        case 0:
          return LEFT;
        case 1:
          return RIGHT;
        default:
          break;
      }
      throw new IllegalArgumentException(index + " is invalid in " + Choice.class.getSimpleName() +
          " enum");
    }

    public int getStringID() {
      return stringID;
    }
  }

}
