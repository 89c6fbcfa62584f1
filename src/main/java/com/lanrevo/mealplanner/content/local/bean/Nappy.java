/*
 * Care record for a nappy change that also carries a bumpId value, included in equality and
 * hashing.
 */
package com.lanrevo.mealplanner.content.local.bean;

import java.util.Date;

public class Nappy extends CareRecord {

  private long bumpId;

  public Nappy(long id, long childId, Date time, long bumpId) {
    super(id, childId, time);
    this.bumpId = bumpId;
  }

  public Nappy(long childId, Date time, long bumpId) {
    this(-1, childId, time, bumpId);
  }

  public long getBumpId() {
    return bumpId;
  }

  public void setBumpId(long bumpId) {
    this.bumpId = bumpId;
  }

  @Override
  public boolean equals(Object o) {
    boolean equals = false;
    if (super.equals(o)) {
      Nappy nappy = (Nappy) o;
      equals = bumpId == nappy.bumpId;
    }
    return equals;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Folds the 64-bit bumpId into an int the same way CareRecord folds its ids.
    result = 31 * result + (int) (bumpId ^ (bumpId >>> 32));
    return result;
  }
}
