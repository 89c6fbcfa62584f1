/*
 * Shows one page per entry of the inherited `children` list in a swipeable pager with a circle
 * indicator. Each page is a `HomeScreenFragment` built for its position. Selecting a page updates
 * `currentChild` and the stored current child id. When the pager comes to rest on a new page, the
 * stage, the action bar background and the root view background are refreshed. `isPagerInAction`
 * is shared between the scroll listener and `switchBabies`, so a programmatic switch is ignored
 * while a scroll is under way. The adapter's state is saved and restored across recreation.
 */
package com.lanrevo.mealplanner.home;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.generic.android.utils.NotificationUtils;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.cid.ui.CIDActivity;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.profile.parent.ParentProfileFragment;
import com.lanrevo.mealplanner.utils.ActionBarBackgroundUpdateUtils;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.viewpagerindicator.CirclePageIndicator;

public class HomeScreenPagerFragment extends NestleBaseFragment {

  /**
   * Bundle key under which `onSaveInstanceState` stores the adapter state and `onCreate` reads it
   * back.
   */
  private static final String STATE_VIEW_PAGER_ADAPTER = "Home.ViewPagerAdapter";

  public final static String TAG = "Nestle.Home.Pager";

  /**
   * Pages are built on demand by `initFragment`. The count follows `children.size()`, so added or
   * removed children only show up after `notifyDataSetChanged`, which `onResume` calls.
   */
  private class ChildrenPagerAdapter extends FragmentPagerAdapter {

    public ChildrenPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    public void addTab(HomeScreenFragment fragment) {
    }
    
    public void clear() {
    }

    @Override
    public HomeScreenFragment getItem(int i) {
      // `FragmentPagerAdapter` calls this only when the child fragment manager holds no fragment
      // for the position yet; otherwise it reuses the existing page.
      return initFragment(i);
    }

    @Override
    public int getCount() {
      return children.size();
    }
  }

  public static HomeScreenPagerFragment instantiate(Bundle arguments) {
    HomeScreenPagerFragment fragment = new HomeScreenPagerFragment();
    return fragment;
  }

  private ViewPager childrenViewPager;
  private ChildrenPagerAdapter childrenPagerAdapter;

  private int maximumChildrenNumber;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    maximumChildrenNumber = Integer.MAX_VALUE;

    // The child fragment manager is used so the page fragments are nested inside this fragment.
    childrenPagerAdapter = new ChildrenPagerAdapter(getChildFragmentManager());
    // Saved page state is restored here, before `onResume` attaches the adapter to the pager.
    if (savedInstanceState != null) {
      childrenPagerAdapter.restoreState(savedInstanceState.getParcelable(STATE_VIEW_PAGER_ADAPTER),
          ClassLoader.getSystemClassLoader());
    }
  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    // `onSaveInstanceState` checks for this null before saving.
    childrenPagerAdapter = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    getGaTracker().tagScreen("home");
    // The pager, indicator and listener are looked up and wired again on every resume, so this
    // needs the view created from `getLayoutId`.
    childrenViewPager = (ViewPager) getView().findViewById(R.id.change_child_view_pager);
    childrenViewPager.setAdapter(childrenPagerAdapter);

    // Refreshing the count first lets `setCurrentItem(currentChild)` land on a page that exists.
    // For example, with three children and `currentChild` 2, it opens the third page.
    childrenPagerAdapter.notifyDataSetChanged();
    childrenViewPager.setCurrentItem(currentChild);

    CirclePageIndicator titleIndicator = (CirclePageIndicator) getView().findViewById(
        R.id.indicator);        
    titleIndicator.setViewPager(childrenViewPager);
    titleIndicator.setCurrentItem(currentChild);
    // The listener is given to the indicator rather than the pager, because after `setViewPager`
    // the indicator receives the pager's events and passes them on.
    titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // Set when a page is selected and cleared after the background refresh. The refresh
      // therefore runs once per settled page change, not on every idle state.
      private boolean isPageChanged;

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int page) {
        currentChild = page;
        // Assumes `children` is in the same order as the pages, since the page index picks the
        // child whose id is stored.
        preferences.setCurrentChildId(children.get(currentChild).getId());
        isPageChanged = true;
        
        getGaTracker().sendEvent("nav", "switch_baby", null, new Long(page));
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // Dragging and settling both mark the pager busy, so `switchBabies` does nothing until the
        // pager is idle again.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
          isPagerInAction = true;
        }
        else if (state == ViewPager.SCROLL_STATE_SETTLING) {
          isPagerInAction = true;
        }
        else if (state == ViewPager.SCROLL_STATE_IDLE) {
          isPagerInAction = false;
          // Refresh the stage background once the pager has settled on a new page
          if (isPageChanged) {
            updateBackground();
            isPageChanged = false;
          }
        }
      }
    });
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (childrenPagerAdapter != null) {
      outState.putParcelable(STATE_VIEW_PAGER_ADAPTER, childrenPagerAdapter.saveState());
    }
  }

  public void updateBackground() {
    // `updateStage` runs first so that `stageIndex` is current before both backgrounds are built
    // from it.
    updateStage();

    ActionBar actionBar = getSherlockActivity().getSupportActionBar();
    actionBar.setBackgroundDrawable(UIUtils.getStagedActionBarBackground(getActivity(), stageIndex));
    ActionBarBackgroundUpdateUtils.requestActionBarLayout(actionBar);
    
    ViewGroup contentView = (ViewGroup)getActivity().findViewById(android.R.id.content);
    // The first child of the activity's content frame is the root of its inflated layout, which
    // receives the stage background.
    View primaryView = contentView.getChildAt(0);
    primaryView.setBackgroundDrawable(UIUtils.getFirstLayerBackground(getResources(), stageIndex));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.home_screen, menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Both handled items report the event as consumed. Any other item is passed to the base class.
    boolean consumed = true;

    if (itemId == R.id.button_edit) {
      editParentProfile();
    }
    else if (itemId == R.id.button_send) {
      NestleApplication.dumpDBtoSD();
      NotificationUtils.toast("Done.");
    }
    else {
      consumed = super.onOptionsItemSelected(item);
    }

    return consumed;
  }
  
  @Override
  public int getLayoutId() {
    return R.layout.home_screen_pager;
  }

  @Override
  public String getTitleString() {
    return getString(R.string.home_screen_welcome);
  }
  
  @Override
  protected void initActionBar(boolean enabledUpButton) {
    // The up button is always off on the home pager, whatever the caller asks for.
    super.initActionBar(false);
  }

  private void addTab(int position) {
    // Adds a page only at the next free slot. For example, with count 2, position 2 appends a page
    // and position 1 does nothing.
    if (childrenPagerAdapter.getCount() == position) {
      childrenPagerAdapter.addTab(initFragment(position));
    }
  }

  /**
   * Set by dragging or settling and by `switchBabies`; cleared when the scroll state becomes idle.
   */
  private boolean isPagerInAction = false;

  private HomeScreenFragment initFragment(int position) {
    Bundle arguments = new Bundle();
    // The page index is passed as a long argument to the page fragment.
    arguments.putLong("Child.Current", position);

    return HomeScreenFragment.instantiate(arguments);
  }

  public void switchBabies() {
    if (!isPagerInAction) {
      // Marked busy before moving, so repeated calls cannot stack up while the pager animates.
      isPagerInAction = true;

      // Advances one page and wraps after the last. For example, page 1 of two gives 0.
      int switchIndex = (childrenViewPager.getCurrentItem() + 1) % childrenPagerAdapter.getCount();
      childrenViewPager.setCurrentItem(switchIndex);
      // Read back from the pager, so `currentChild` matches the page the pager actually shows.
      currentChild = childrenViewPager.getCurrentItem();
    }
  }

  private void editParentProfile() {
    // In countries with CID, a user who is not yet a CID user is sent to the CID screen instead of
    // the editor. Everyone else gets the parent profile pushed onto the stack in edit mode.
    if (NestleApplication.countryHasCID() && ! NestleApplication.isCIDUser()) {
      CIDActivity.show(getActivity());
    }
    else {
      Bundle extraBundle = new Bundle();

      extraBundle.putString(ParentProfileFragment.ACTION, ParentProfileFragment.ACTION_EDIT);
      ParentProfileFragment parentProfileFragment = ParentProfileFragment.instantiate(extraBundle);
      fragmentController.addFragmentToStack(parentProfileFragment, null);
    }
  }
}
