/*
 * Archive entry for a bump record, shown in the list as a button that opens the bump editor. It
 * has no text, since toString returns an empty string, and valueOf counts each entry as 1.
 * fillView shows the button only for a non-negative id and wires a click listener. That listener
 * pushes BumpEditFragment with the entry's id and child id through the FragmentController.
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

public class BumpEntity extends ListEntity {
    private FragmentController fragmentController;
    /**
     * Stays 0 when the four-argument constructor is used.
     */
    private long childId;

    public BumpEntity() {

    }

    public BumpEntity(FragmentController fragmentController, long id, Date date, int amount) {
        super(id, date, amount, 0);
        this.fragmentController = fragmentController;
    }

    public BumpEntity(FragmentController fragmentController, long id, Date date, int amount, long childId) {
        super(id, date, amount, 0);
        this.fragmentController = fragmentController;
        this.childId = childId;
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
    public View getView(Context context) {
        return View.inflate(context, R.layout.archive_list_item_button, null);
    }

    @Override
    public void fillView(View view) {
        // Entries without a stored id, such as those from the no-argument constructor with id -1,
        // get no button.
        if (id < 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(listener);
        }
    }

    /**
     * Reads id and childId at click time, so a later setId is reflected in the editor arguments.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            args.putLong(Bump.EXTRA_ID, id);
            args.putLong(Bump.EXTRA_CHILD_ID, childId);
            fragmentController.addFragmentToStack(BumpEditFragment.instantiate(args), null);
        }
    };
}
