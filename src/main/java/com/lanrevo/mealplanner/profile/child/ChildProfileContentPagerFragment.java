/*
 * Child-profile fragment variant for use inside a content pager: it keeps the parent's behaviour
 * but skips action bar setup and builds its own options menu, showing the add action always and
 * the delete action only when there is more than one child.
 */
package com.lanrevo.mealplanner.profile.child;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lanrevo.mealplanner.library.R;

public class ChildProfileContentPagerFragment extends ChildProfileFragment {
    public static ChildProfileFragment instantiate(Bundle arguments) {
        ChildProfileFragment f = new ChildProfileContentPagerFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * A no-op override replaces the parent's action bar setup.
     */
    @Override
    protected void initActionBar(boolean enabledUpButton) {
        // does nothing
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates with a new inflater from the activity rather than the one passed in.
        new MenuInflater(getActivity()).inflate(R.menu.profile_child, menu);
        menu.findItem(R.id.button_add).setVisible(true).setEnabled(true);
        // delete
        if (children.size() > 1) menu.findItem(R.id.button_delete).setEnabled(true).setVisible(true);
        else menu.findItem(R.id.button_delete).setEnabled(false).setVisible(false);
    }
}
