/*
 * Shows every child profile in a swipeable pager with a dot indicator and lets the user add or
 * delete a child from the action bar. onResume reads the starting index from the arguments and
 * builds one edit-mode content page per entry in the inherited children list. It keeps the
 * inherited currentChild index and the title in step with the selected page. The menu handlers and
 * getTitleString all read that same index, so delete and the title act on whichever page is
 * showing. Results of adding or deleting go to the callback set through setCallback, and then this
 * fragment leaves the back stack.
 */
package com.lanrevo.mealplanner.profile.child;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.library.R;
import com.viewpagerindicator.CirclePageIndicator;

public class ChildProfilePagerFragment extends NestleBaseFragment
{
    /**
     * Argument key for the page to open on; the class's canonical name is joined directly to the
     * suffix with no separator. When the key is absent, getInt yields 0 and the pager opens on the
     * first child.
     */
    public static final String CURRENT_INDEX = ChildProfilePagerFragment.class.getCanonicalName() + "CURRENT_INDEX";
    private ViewPager childrenViewPager;
    private FragmentResultCallback callback;

    public static ChildProfilePagerFragment instantiate(Bundle arguments)
    {
        ChildProfilePagerFragment childProfileFragment = new ChildProfilePagerFragment();
        childProfileFragment.setArguments(arguments);
        return childProfileFragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        int curIndex = getArguments().getInt(CURRENT_INDEX);
        currentChild = curIndex;
        childrenViewPager = (ViewPager) getView().findViewById(R.id.change_child_view_pager);
        childrenViewPager.setCurrentItem(curIndex);
        // Each page's arguments carry that child's own data, an enabled up button and the edit
        // action, so every page edits an existing child. The page count follows the size of the
        // children list whenever the adapter asks for it.
        childrenViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager())
        {
            @Override
            public int getCount()
            {
                return children.size();
            }


            @Override
			public Fragment getItem(int position)
            {
                Bundle bundle = Child.put(null, children.get(position));
                bundle.putBoolean(ChildProfileFragment.EXTRA_ENABLED_UP_BUTTON, true);
                bundle.putString(ChildProfileFragment.ACTION, ChildProfileFragment.ACTION_EDIT);
                return ChildProfileContentPagerFragment.instantiate(bundle);
            }
        });

        CirclePageIndicator titleIndicator = (CirclePageIndicator) getView().findViewById(R.id.indicator);

        titleIndicator.setViewPager(childrenViewPager);
        titleIndicator.setCurrentItem(curIndex);
        // Page changes are listened for on the indicator, which is bound to the pager just above.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int page)
            {
                // currentChild must change before the title is set, because getTitleString reads
                // the child at that index.
                currentChild = page;
                ChildProfilePagerFragment.this.setTitleText(getTitleString());
            }


            @Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }


            @Override
			public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflator = new MenuInflater(getActivity());
        inflator.inflate(R.menu.profile_child, menu);

        boolean showAdd = NestleDAO.getChildrenCount() < Integer.MAX_VALUE;

        menu.findItem(R.id.button_add).setVisible(showAdd).setEnabled(showAdd);

        // Disable delete button if only one child exists
        if (children.size() > 1)
        {
            menu.findItem(R.id.button_delete).setEnabled(true).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.button_delete).setEnabled(false).setVisible(false);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean handled = true;
        if (R.id.button_add == item.getItemId())
        {
            // Add path: opens a blank profile in insert mode. Its callback forwards the result to
            // this fragment's own callback, if one is set, and then pops the new profile
            // immediately.
            Bundle bundle = new Bundle();
            bundle.putBoolean(ChildProfileFragment.EXTRA_ENABLED_UP_BUTTON, true);
            bundle.putString(ChildProfileFragment.ACTION, ChildProfileFragment.ACTION_INSERT);
            ChildProfileFragment newChildProfileFragment = ChildProfileFragment.instantiate(bundle);
            newChildProfileFragment.setCallback(new FragmentResultCallback()
            {
                @Override
                public void onFragmentResult(int resultCode, Bundle bundle)
                {
                    if (ChildProfilePagerFragment.this.callback != null)
                        ChildProfilePagerFragment.this.callback.onFragmentResult(resultCode, bundle);
                    ChildProfilePagerFragment.this.fragmentController.popBackStackImmediate();
                }
            });
            fragmentController.popBackStack();
            fragmentController.addFragmentToStack(newChildProfileFragment, ChildProfileFragment.FRAGMENT_TAG_SECOND_CHILD);
        }
        else
        {
            // The child is looked up for every item other than add, including home and unrelated
            // items, so currentChild must index a valid entry here. Delete also needs a non-null
            // child whose id is not negative; anything else goes to the base class.
            final Child child = children.get(currentChild);
            if (R.id.button_delete == item.getItemId() && child != null && child.getId() > -1L)
            {
                // Deletion is not immediate: a confirm dialog names the child, and only its
                // positive button calls deleteChild. The child it deletes is the one captured as
                // final when the menu item was chosen.
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.profile_child_delete),
                        String.format(getString(R.string.profile_child_delete_title), child.getName()), R.string.button_ok, R.string.button_cancel);
                dialogFragment.setOnPositiveClickListener(new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteChild(child);
                    }
                });
                dialogFragment.show(getChildFragmentManager(), AlertDialogFragment.TAG);
            }
            else
            {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.profile_child_pager;
    }

    @Override
    public String getTitleString()
    {
        // The title follows the child on the current page, so it changes on every page selection.
        return children.get(currentChild).getName();
    }

    public void setCallback(FragmentResultCallback callback)
    {
        this.callback = callback;
    }

    private void deleteChild(Child child)
    {
        // Removes the child from the store, reports RESULT_OK with no data bundle when a callback
        // is set, then pops this pager off the stack.
        NestleDAO.deleteChild(child);
        if (callback != null) callback.onFragmentResult(Activity.RESULT_OK, null);
        fragmentController.popBackStack();
    }

}
