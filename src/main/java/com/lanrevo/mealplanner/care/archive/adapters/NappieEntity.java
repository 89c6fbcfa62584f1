/*
 * Archive list entry that can be linked to a bump record through bumpId. bumpId defaults to -1,
 * meaning no link, and fillView shows the entry's button only for a non-negative bumpId. A click
 * opens BumpEditFragment for the linked bump, not for this entry's own id. Like the bump entry, it
 * has no text and counts as 1 in valueOf. equals and hashCode extend the base versions with
 * bumpId.
 */
package com.lanrevo.mealplanner.care.archive.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lanrevo.mealplanner.care.BumpEditFragment;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentController;
import com.lanrevo.mealplanner.library.R;

import java.util.Date;

public class NappieEntity extends ListEntity {
    private FragmentController fragmentController;
    private long bumpId = -1;
    /**
     * Stays 0 unless the six-argument constructor is used; it is passed to the editor along with
     * bumpId.
     */
    private long childId;

    public NappieEntity() {

    }

    public NappieEntity(FragmentController fragmentController, long id, Date date, int amount) {
        // Unlinked form: passes -1 as bumpId, so no button is shown.
        this(fragmentController, id, date, amount, -1);
    }

    public NappieEntity(FragmentController fragmentController, long id, Date date, int amount, long bumpId) {
        super(id, date, amount, 0);
        this.fragmentController = fragmentController;
        this.bumpId = bumpId;
    }

    public NappieEntity(FragmentController fragmentController, long id, Date date, int amount, long bumpId, long childId) {
        this(fragmentController, id, date, amount, bumpId);
        this.childId = childId;
    }

    public long getBumpId() {
        return bumpId;
    }

    @Override
    public String toString(Context context) {
        return "";
    }

    @Override
    public float valueOf() {
        return 1.0f;
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            // The cast holds because super.equals has already required the same class.
            NappieEntity that = (NappieEntity) o;
            return bumpId == that.bumpId;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit bumpId into an int the same way the base class folds id.
        result = 31 * result + (int) (bumpId ^ (bumpId >>> 32));
        return result;
    }

    @Override
    public View getView(Context context) {
        return View.inflate(context, R.layout.archive_list_item_button, null);
    }

    @Override
    public void fillView(View view) {
        if (bumpId < 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(listener);
        }
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            // The linked id and the child id, which the edit screen stores the bump under.
            args.putLong(Bump.EXTRA_ID, bumpId);
            args.putLong(Bump.EXTRA_CHILD_ID, childId);
            fragmentController.addFragmentToStack(BumpEditFragment.instantiate(args), null);
        }
    };
}
