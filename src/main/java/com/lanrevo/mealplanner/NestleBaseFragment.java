/*
 * Base class for the app's content fragments. In onCreate it loads profile preferences, the
 * children list and the selected child index, adopts the hosting activity as its
 * FragmentController, and creates the analytics helpers. Each onCreateView reloads the children,
 * works out the selected child's growth stage and uses that stage's index to tint backgrounds, the
 * bottom logo and the stage ruler, then installs a custom action-bar title. Overflow-menu items
 * push other fragments through the controller, and child-profile screens report back through
 * onFragmentResult, which reloads the list and re-selects the edited child.
 */
package com.lanrevo.mealplanner;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.content.utils.FoodUtils;
import com.lanrevo.mealplanner.faq.QuestionsPagerFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentController;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.growing.GrowingFragment;
import com.lanrevo.mealplanner.home.HomeScreenPagerFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.meals.RecipesFragment;
import com.lanrevo.mealplanner.profile.child.ChildProfileFragment;
import com.lanrevo.mealplanner.profile.child.ChildProfilePagerFragment;
import com.lanrevo.mealplanner.shopping.ShoppingFragment;
import com.lanrevo.mealplanner.tracking.Ad4ScreenHelper;
import com.lanrevo.mealplanner.tracking.VSGAITracker;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.lanrevo.mealplanner.widget.StageRulerView;

import java.io.File;
import java.util.List;

/**
 * Subclasses supply the layout and title; the FragmentResultCallback role lets pushed profile
 * fragments hand back the edited child.
 */
public abstract class NestleBaseFragment extends SherlockFragment implements FragmentResultCallback {
    protected ProfilePreferences preferences;

    /**
     * Re-read from NestleDAO in onCreate, onCreateView and onFragmentResult; it may be empty, and
     * currentChild indexes into it.
     */
    protected List<Child> children;
    protected int currentChild;
    private Ad4ScreenHelper ad4ScreenHelper;
    private VSGAITracker gaTracker;
    private TextView actionBarTitle;
    public FragmentController fragmentController;
    /**
     * Stays null whenever there are no children, which later steps use as the "no child" signal.
     */
    protected Country.Stage stage;
    /**
     * Falls back to 0 with no children and selects the staged colours and drawables from UIUtils.
     */
    protected int stageIndex;
    /**
     * Taken from the controller in onCreate and kept for subclasses.
     */
    protected ViewGroup root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must exist before the index lookup below, and the children must be loaded
        // before it, because the index is resolved against that list.
        preferences = ProfilePreferences.getPreferences(getActivity());

        updateChildrenList();

        currentChild = preferences.getCurrentChildIndex(children);

        // The cast throws ClassCastException if the host activity is not a NestleActivity.
        fragmentController = (NestleActivity) this.getActivity();

        root = this.fragmentController.getRootView();

        this.ad4ScreenHelper = new Ad4ScreenHelper(getActivity());

        this.gaTracker = VSGAITracker.getInstance(getActivity());
    }

    protected void updateChildrenList() {
        children = NestleDAO.getChildren();
    }

    /**
     * Subclasses override this; returning SCREEN_ORIENTATION_UNSPECIFIED leaves the activity's
     * requested orientation untouched.
     */
    protected int getDesiredOrientation() {
        /**
         * by default, portrait layout is set
         */
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    protected void initOrientation() {
        if (getActivity() != null) {
            int desiredOrientation = getDesiredOrientation();

            if (desiredOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                int actualOrientation = getActivity().getRequestedOrientation();

                // The activity is asked to change only when its current request differs, and
                // nothing happens while the fragment is detached.
                if (desiredOrientation != actualOrientation) {
                    getActivity().setRequestedOrientation(desiredOrientation);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutId(), container, false);

        // The list and index are read again so a recreated view reflects edits made while this
        // fragment was off screen; updateStage must come after, since it reads both.
        updateChildrenList();
        currentChild = preferences.getCurrentChildIndex(children);
        updateStage();

        // initialize stage background
        initStageColorBackground(view);

        // The home icon has a different id on API 14+ (platform action bar) and below
        // (ActionBarSherlock's abs__home); homeIcon is used without a null check.
        ImageView homeIcon = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            homeIcon = (ImageView)getActivity().findViewById(android.R.id.home);
        } else {
            homeIcon = (ImageView) getActivity().findViewById(R.id.abs__home);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.action_bar_home_icon_top_offset);
        lp.leftMargin = getResources().getDimensionPixelOffset(R.dimen.theme_background_second_offset);
        homeIcon.setLayoutParams(lp);

        // INVISIBLE rather than GONE hides the icon but keeps the space it occupies.
        if (!getResources().getBoolean(R.bool.has_blue_bear)) {
        	homeIcon.setVisibility(View.INVISIBLE);
        }

        // initialize action bar
        initActionBar(true);

        // initialize bottom logo
        initBottomLogo(view);

        // initialize stage ruler
        initStageRuler(view, stage);

        // Without this, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);

        // initialize orientation
        initOrientation();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Invalidating rebuilds the menu through onCreateOptionsMenu, so the recipes item's
        // enabled state is worked out again on every resume.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        } else {
            getActivity().supportInvalidateOptionsMenu();
        }

        ad4ScreenHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // hideKeyboard uses getView(), so it runs here while the view still exists.
        hideKeyboard();

        ad4ScreenHelper.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.overflow_menu, menu);

        MenuItem recipesItem = menu.findItem(R.id.recipes_menu_item);
        // Recipes are greyed out only when the country uses CID and navigation is restricted;
        // otherwise the freshly inflated item stays enabled.
        if (NestleApplication.countryHasCID() && NestleApplication.navigationMode == NavigationMode.Restricted) {
            recipesItem.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items this method handles return true at the end; unknown ids fall through to super.
        if (id == android.R.id.home) {
            fragmentController.popBackStackImmediate();
        }else if(id == R.id.child_profile_menu_item){
            // With no child the profile screen opens in insert mode, otherwise the pager opens on
            // the selected child.
            if (children == null || children.isEmpty()) {
                newChildProfile();
            } else {
                editChildProfile();
            }
        }else if(id == R.id.home_menu_item){
            startHomeScreen();
        }else if(id == R.id.growing_strong_menu_item){
            getAnalyticsHelper().trackHomeGrowingStrong();
            // With no child yet, the screen opens without one; the same applies to shopping.
            Bundle args = Child.put(null, children.isEmpty() ? null : children.get(currentChild));
            fragmentController.addFragmentToStack(GrowingFragment.instantiate(args), null);
        }else if(id == R.id.recipes_menu_item){
            // When food data is not ready, the item is disabled and a backend food update is
            // started; the item stays disabled until the menu is rebuilt.
            if (FoodUtils.isReadyForRecipesAndMenus()) {
                getAnalyticsHelper().trackHomeRecipes();
                fragmentController.addFragmentToStack(new RecipesFragment(), null);
            } else {
                item.setEnabled(false);
                BackendData.startUpdate(BackendData.ACTION_UPDATE_FOOD);
            }
        }else if(id == R.id.shopping_menu_item){
            getAnalyticsHelper().trackHomeShopping();
            Bundle args = Child.put(null, children.isEmpty() ? null : children.get(currentChild));
            fragmentController.addFragmentToStack(ShoppingFragment.instantiate(args), null);
        }else if(id == R.id.questions_menu_item){
            getAnalyticsHelper().trackHomeFaq();
            fragmentController.addFragmentToStack(new QuestionsPagerFragment(), null);
        }else{
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Used by onCreateView to inflate the fragment's layout.
     */
    public abstract int getLayoutId();

    /**
     * Called while the action-bar custom view is built, so it runs during onCreateView.
     */
    public abstract String getTitleString();

    public Ad4ScreenHelper getAnalyticsHelper() {
        return ad4ScreenHelper;
    }

    public VSGAITracker getGaTracker() {
        return gaTracker;
    }

    public FragmentController getFragmentController() {
        return this.fragmentController;
    }

    /**
     * With no children, stageIndex falls back to 0 and stage to null.
     */
    protected void updateStage() {
        // Requires backend data with a country already loaded; the stage comes from the selected
        // child via CountryUtils.
        List<Country.Stage> stages = BackendData.getData().getCountry().getStages();

        stageIndex = 0;
        stage = null;
        if ((children != null) && (children.size() > 0)) {
            stage = CountryUtils.getStageDescription(stages, children.get(currentChild));
            stageIndex = CountryUtils.getStageIndex(stage);
        }
    }

    protected void initStageColorBackground(View view) {
        initStageColorBackground(view, stageIndex);
    }

    /**
     * Tints three layers: the action bar, the first child of the content frame and the fragment's
     * own view; passing a different index lets a subclass show another stage's colours.
     */
    protected void initStageColorBackground(View view, int stageIndex) {
        getSherlockActivity().getSupportActionBar().setBackgroundDrawable(
                UIUtils.getStagedActionBarBackground(getActivity(), stageIndex));

        ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0)
                .setBackgroundDrawable(UIUtils.getFirstLayerBackground(getResources(), stageIndex));

        view.setBackgroundDrawable(UIUtils.getStagedBackground(getActivity(), stageIndex));
    }

    protected void initBottomLogo(View view) {
        ImageView bottomLogo = (ImageView) view.findViewById(R.id.bottom_logo);
        // Layouts without a bottom_logo view are skipped.
        if (bottomLogo != null) {
            bottomLogo.setImageDrawable(UIUtils.getStagedBottomLogoDrawable(getActivity(), this.stageIndex));
        }
    }

    protected void initStageRuler(View view, Country.Stage currentStage) {
        StageRulerView stageRuler = (StageRulerView) view.findViewById(R.id.stage_ruler);

        // A null stage means there are no children, so this guard also keeps children.get from
        // running on an empty list.
        if ((stageRuler != null) && (currentStage != null)) {
            stageRuler.setAttributes(children.get(currentChild).getAgeInMonths(),
                    currentStage.getMinMonth(), currentStage.getMaxMonth(),
                    UIUtils.getStagedIntenseColor(getActivity(), stageIndex));
        }
    }

    /**
     * The flag drives both the home-button click and the up arrow; the standard title is hidden
     * and replaced by the custom view.
     */
    protected void initActionBar(boolean enabledUpButton) {
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setHomeButtonEnabled(enabledUpButton);
        actionBar.setDisplayHomeAsUpEnabled(enabledUpButton);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setCustomView(initActionBarCustomLayout());
    }

    private View initActionBarCustomLayout() {
        // inflate the action bar layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflating with a null parent drops layout params, so MATCH_PARENT is set explicitly.
        View customLayout = inflater.inflate(R.layout.action_bar_custom_layout, null);
        customLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // initialize the title
        actionBarTitle = (TextView) customLayout.findViewById(R.id.action_bar_title);
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, actionBarTitle);
        // actionBarTitle must be assigned first, otherwise setTitleText does nothing.
        setTitleText(getTitleString());

        return customLayout;
    }

    protected void setTitleText(String titleText) {
        // Calls made before the action bar is built are silently ignored.
        if (actionBarTitle != null) {
            actionBarTitle.setText(titleText);
        }
    }

    protected void hideKeyboard() {
        UIUtils.hideKeyboard(getView());
    }

    protected File getFolder(String... relativePaths) {
        // The path segments are forwarded unchanged to the application's file cache.
        return NestleApplication.getFileCache().getFolder(relativePaths);
    }

    private void newChildProfile() {
        Bundle args = new Bundle();
        // Opens the profile in insert mode with an up button, and registers this fragment so the
        // new child comes back through onFragmentResult.
        args.putBoolean(ChildProfileFragment.EXTRA_ENABLED_UP_BUTTON, true);
        args.putString(ChildProfileFragment.ACTION, ChildProfileFragment.ACTION_INSERT);
        ChildProfileFragment frag = ChildProfileFragment.instantiate(args);
        frag.setCallback(this);
        fragmentController.addFragmentToStack(frag, null);
    }

    private void editChildProfile() {
        Bundle args = Child.put(null, children.get(currentChild));
        // Passes the index so the pager opens on the selected child rather than the first.
        args.putInt(ChildProfilePagerFragment.CURRENT_INDEX, currentChild);

        ChildProfilePagerFragment frag = ChildProfilePagerFragment.instantiate(args);
        frag.setCallback(this);
        fragmentController.addFragmentToStack(frag, null);
    }

    /**
     * Child info has been modified from profile page
     */
    @Override
    public void onFragmentResult(int result, Bundle data) {
        // Reloads the list first so the returned child is looked up among current entries.
        children = NestleDAO.getChildren();

        Child child = Child.get(data);
        if (child != null) {
            // indexOf matches via Child.equals and gives -1 when the child is not in the reloaded
            // list.
            currentChild = children.indexOf(child);

            // Stores the child's id so that getCurrentChildIndex resolves the same child on later
            // onCreate and onCreateView calls.
            preferences.setCurrentChildId(child.getId());
        }
    }

    protected void startHomeScreen() {
        // Clearing the whole back stack first leaves the tagged home pager as the only entry.
        fragmentController.popBackStackAll();
        fragmentController.addFragmentToStack(new HomeScreenPagerFragment(), HomeScreenPagerFragment.TAG);
    }

    protected void showInfos() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The OK button has no listener, so it only dismisses the dialog.
        builder.setTitle(R.string.cid_warning_title)
                .setMessage(R.string.cid_restricted_mode_description)
                .setPositiveButton(R.string.cid_ok_button, null).show();
    }
}
