/*
 * Base class for dated care entries attached to a child, holding an id, a child id and a time.
 * Records order by time through compareTo, and REVERSE sorts them newest first. equals and
 * hashCode cover all three fields, and subclasses extend them with their own fields.
 */
package com.lanrevo.mealplanner.content.local.bean;

import java.util.Comparator;
import java.util.Date;

public abstract class CareRecord implements Comparable<CareRecord> {

  /**
   * Newest first: it swaps the arguments of compareTo, and a null record sorts after any non-null
   * one.
   */
  public static final Comparator<CareRecord> REVERSE = new Comparator<CareRecord>() {
    @Override
    public int compare(CareRecord r1, CareRecord r2) {
      if (r1 == null && r2 == null) {
        return 0;
      } else if (r1 == null) {
        return Integer.MAX_VALUE;
      }
      if (r2 == null) {
        return Integer.MIN_VALUE;
      }
      return r2.compareTo(r1);
    }
  };

  private long id;
  private long childId;
  private Date time;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getChildId() {
    return childId;
  }

  public void setChildId(long childId) {
    this.childId = childId;
  }

  public Date getTime() {
    return time;
  }

  /**
   * Stores a new Date built from the milliseconds, so this setter never shares a caller's Date
   * instance.
   */
  public void setTime(long time) {
    this.time = new Date(time);
  }

  /**
   * Uses -1 for both ids and the current time when none is given.
   */
  public CareRecord() {
    this(-1, -1, System.currentTimeMillis());
  }

  public CareRecord(long childId) {
    this(-1, childId, System.currentTimeMillis());
  }

  public CareRecord(long id, long childId, Date time) {
    this(id, childId, time.getTime());
  }

  public CareRecord(long id, long childId, long time) {
    this.id = id;
    this.childId = childId;
    this.time = new Date(time);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing classes rather than using instanceof keeps a Bottle from equalling a Nappy with
    // the same base fields. It also lets subclasses cast safely after calling super.equals.
    if (o == null || getClass() != o.getClass()) return false;

    CareRecord that = (CareRecord) o;

    if (id != that.id) return false;
    if (childId != that.childId) return false;
    if (time != null ? !time.equals(that.time) : that.time != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = (int) (id ^ (id >>> 32));
    result = 31 * result + (int) (childId ^ (childId >>> 32));
    result = 31 * result + (time != null ? time.hashCode() : 0);
    return result;
  }

  @Override
  public int compareTo(CareRecord another) {
    // Records without a time sort before all others; otherwise the order follows Date.compareTo,
    // earliest first.
    if (time == null && another.time == null) {
      return 0;
    } else if (time == null) {
      return Integer.MIN_VALUE;
    }
    if (another.time == null) {
      return Integer.MAX_VALUE;
    }
    return time.compareTo(another.time);
  }
}
