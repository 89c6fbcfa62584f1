/*
 * Base type for archive list entries: an id, a timestamp, a primary amount and a secondary add
 * value whose meaning each subclass defines, plus a selection flag used by the list adapter.
 * Natural order is ascending by date, and REVERSE flips it to newest first with nulls last.
 * Subclasses supply the text, a numeric value and a two-step view protocol: getView creates the
 * inner view once, and fillView binds it, possibly on a reused view. Entries can be written and
 * read back as Externalizable records.
 */
package com.lanrevo.mealplanner.care.archive.adapters;

import android.content.Context;
import android.view.View;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;
import java.util.Date;

public abstract class ListEntity implements Comparable<ListEntity>, Externalizable {

    /**
     * A null on the left gives a positive result and a null on the right a negative one, so null
     * entries sort to the end.
     */
    public static final Comparator<ListEntity> REVERSE = new Comparator<ListEntity>() {
        @Override
        public int compare(ListEntity lhs, ListEntity rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            } else if (lhs == null) {
                return Integer.MAX_VALUE;
            } else if (rhs == null) {
                return Integer.MIN_VALUE;
            } else {
                return rhs.compareTo(lhs);
            }
        }
    };


    protected long id;
    protected Date date;
    protected int amount;
    protected int add;
    /**
     * Not part of equals, hashCode or the serialized form, so an entry read back starts
     * unselected.
     */
    private boolean selected;

    /**
     * Needed by Externalizable, which creates an instance before calling readExternal; id -1 marks
     * an entry with no stored id, and the date defaults to now.
     */
    public ListEntity() {
        id = -1;
        date = new Date();
    }

    public ListEntity(long id, long date, int amount, int add) {
        this.id = id;
        this.date = new Date(date);
        this.amount = amount;
        this.add = add;
    }

    public ListEntity(long id, Date date, int amount, int add) {
        this.id = id;
        // Copies the date so later changes to the caller's Date do not alter this entry.
        this.date = (Date)date.clone();
        this.amount = amount;
        this.add = add;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = new Date(date);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAdd() {
        return add;
    }

    public void setAdd(int add) {
        this.add = add;
    }

    public abstract String toString(Context context);

    public abstract float valueOf();

    public abstract View getView(Context context);

    public abstract void fillView(View view);

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(ListEntity listEntity) {
        return date.compareTo(listEntity.date);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so entries of different subclasses with equal fields are
        // not equal.
        if (o == null || getClass() != o.getClass()) return false;

        ListEntity that = (ListEntity) o;

        if (id != that.id) return false;
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (amount != that.amount) return false;
        if (add != that.add) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + amount;
        result = 31 * result + add;
        return result;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Must read in the same order and widths that writeExternal uses: long id, long millis,
        // int amount, int add.
        id = objectInput.readLong();
        date = new Date(objectInput.readLong());
        amount = objectInput.readInt();
        add = objectInput.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeLong(id);
        objectOutput.writeLong(date.getTime());
        objectOutput.writeInt(amount);
        objectOutput.writeInt(add);
    }
}
