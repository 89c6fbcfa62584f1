/*
 * Care record for a bottle feed that adds an amount to the base id, child id and time, and
 * includes it in equality and hashing.
 */
package com.lanrevo.mealplanner.content.local.bean;

import java.util.Date;

public class Bottle extends CareRecord {

  private int amount;

  public Bottle(long id, long childId, Date time, int amount) {
    super(id, childId, time);
    this.amount = amount;
  }

  public Bottle(long childId, Date time, int amount) {
    // Uses -1 as the id, the same value CareRecord's own defaults use.
    this(-1, childId, time, amount);
  }

  public int getAmount() {
    return amount;
  }

  public void setAmount(int amount) {
    this.amount = amount;
  }

  @Override
  public boolean equals(Object o) {
    boolean equals = false;
    if (super.equals(o)) {
      // The cast cannot fail because CareRecord.equals already required both objects to have the
      // same class.
      Bottle bottle = (Bottle) o;
      equals = (amount == bottle.amount);
    }
    return equals;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + amount;
    return result;
  }
}
