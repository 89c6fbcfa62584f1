/*
 * Lets the user choose how a child is fed from a single-choice list and reports the chosen index
 * through a result callback. Choosing index 0, or having no choice, shows the country's good
 * statement. Any higher index shows the bad statement and, for a new child, slides a popup
 * carrying the bad text up over the screen. The popup is added to the inherited root view once the
 * view exists and is moved by translate animations, with isStatementExpanded and isAnimating
 * tracking its state. The choice is sent back on the up button and on key presses, except back
 * while the popup is open.
 */
package com.lanrevo.mealplanner.profile.child;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

public class EditFeedingFragment extends NestleBaseFragment {

	public static final String EXTRA_FEEDING_CHOICE = "Profile.Feeding.Choice";
    public static final String EXTRA_IS_NEW_CHILD = "Profile.Feeding.IsNewChild";
    /**
     * Duration in milliseconds of both popup slide animations.
     */
    private static final int POPUP_TRANSITION = 500;

    private Country country;
	private int feedingChoice;
	private FragmentResultCallback callback;
    private boolean isStatementExpanded = false;
	private TextView sanitaryStatement;
	private ViewGroup feedingPopup;
	private boolean isAnimating;
	private boolean isNewChild;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it; it
     * defers hiding the popup until after the animation callback returns.
     */
    private Handler handler = new Handler();

	public static EditFeedingFragment instantiate(Bundle arguments) {
		EditFeedingFragment editFeedingFragment = new EditFeedingFragment();
		editFeedingFragment.setArguments(arguments);
		return editFeedingFragment;
	}

	public boolean isNewChild() {
		Bundle arguments = getArguments();
		return arguments != null && arguments.getBoolean(EXTRA_IS_NEW_CHILD, false);
	}

	public int getFeedingChoice() {
		Bundle arguments = getArguments();
		// With no arguments or no stored value the choice is 0, the first option.
		return arguments == null ? 0 : arguments.getInt(EXTRA_FEEDING_CHOICE);
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		country = BackendData.getData().getCountry();
		isNewChild = isNewChild();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ListView feedingList = (ListView) view.findViewById(R.id.list);
		sanitaryStatement = (TextView) view.findViewById(R.id.text);

		String[] feedingOptions = getResources().getStringArray(R.array.child_feeding);
		feedingList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.profile_child_checkable_item, R.id.value, feedingOptions));

		// The passed choice may be out of range; fall back to no selection.
		feedingChoice = getFeedingChoice();
		// For example, with three options both -1 and 3 become -1 with no row checked; -1 then
		// shows the good statement and is also what saveResult sends back.
		if (feedingChoice >= 0 && feedingChoice < feedingOptions.length) {
			feedingList.setItemChecked(feedingChoice, true);
		} else {
			feedingChoice = -1;
			feedingList.clearChoices();
		}

		// The initial display never opens the popup, because isNewChoice is false.
		updateSanitaryInfoText(feedingChoice, false);

		feedingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				updateSanitaryInfoText(position, true);
			}
		});

		fragmentController.setOnKeyEventListener(new OnKeyEventListener() {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean handled = false;
				// Back while the popup is open only collapses it. Any other key down, including
				// back with the popup closed, sends the current choice and returns false so normal
				// handling, such as leaving the screen, goes on.
				if (keyCode == KeyEvent.KEYCODE_BACK && isStatementExpanded) {
					collapseContainer();
					handled = true;
				} else {
					saveResult();
				}
				return handled;
			}
		});

		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        feedingPopup = (ViewGroup) getLayoutInflater(savedInstanceState).inflate(R.layout.feeding_popup, root, false);
        feedingPopup.setBackgroundDrawable(UIUtils.getStagedBackground(getActivity(), 0));
        ((TextView) feedingPopup.findViewById(R.id.text)).setText(country.getCmsBadText());
        // Added as the last child so it is drawn above the other children of root.
        root.addView(feedingPopup, root.getChildCount());

        // Hidden until the sanitary statement is expanded.
        feedingPopup.setVisibility(View.GONE);

        feedingPopup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { collapseContainer(); }
        });
    }

    @Override
	public int getLayoutId() {
		return R.layout.profile_child_edit_feeding;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.profile_child_feeding);
	}

	@Override
	protected void initStageColorBackground(View view) {
		initStageColorBackground(view, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();

		if (id == android.R.id.home) {
			handled = true;
			// The choice is sent before popping, so the receiver has it before this screen leaves
			// the stack.
			saveResult();
			boolean success = fragmentController.popBackStackImmediate();
			if (!success) startHomeScreen();
		}

		return handled;
	}

	private void saveResult() {
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_FEEDING_CHOICE, feedingChoice);
		if (callback != null) callback.onFragmentResult(Activity.RESULT_OK, bundle);
	}

	private void updateSanitaryInfoText(int position, boolean isNewChoice) {
		feedingChoice = position;
		// Index 0 and the no-choice value -1 both count as the good option. The popup opens only
		// when the user taps a higher index, and only for a new child.
		if (feedingChoice <= 0) {
			sanitaryStatement.setText(country.getCmsGoodText());
		} else {
			sanitaryStatement.setText(country.getCmsBadText());
			if (isNewChild && isNewChoice) expandContainer();
		}
	}

	private void collapseContainer() {

        // A second collapse while one is running is ignored; the flag is set in onAnimationStart
        // and cleared in onAnimationEnd.
        if (isAnimating) return;

		setTitleText(getString(R.string.profile_child_feeding));

		isStatementExpanded = false;

		// Slides the popup vertically from its top edge down to root's bottom edge; fillAfter
		// holds it there until it is hidden.
		TranslateAnimation transition = new TranslateAnimation(
                feedingPopup.getLeft(), feedingPopup.getLeft(),
                feedingPopup.getTop(), root.getBottom()
		);

		transition.initialize(root.getWidth(), root.getHeight(), root.getRootView().getWidth(), root.getRootView().getHeight());
		transition.setFillAfter(true);
		transition.setDuration(POPUP_TRANSITION);

		transition.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
                // Hide the popup once the animation has finished.
                handler.post(new Runnable() {
                    @Override public void run() {
                        feedingPopup.layout(0, root.getRootView().getBottom(), 0, 0);
                        feedingPopup.setVisibility(View.GONE);
                    }
                });
				isAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

        feedingPopup.startAnimation(transition);
	}

	private void expandContainer() {
		setTitleText(getString(R.string.info_sanitary_statement_title));

		isStatementExpanded = true;

        int start;

        // A hidden popup starts from root's full height, just below the visible area, while one
        // already shown starts from its current top; both end at root's top.
        if (feedingPopup.getVisibility() == View.GONE) {
            start = root.getHeight();
            feedingPopup.setVisibility(View.VISIBLE);
        } else {
            start = feedingPopup.getTop();
        }

        TranslateAnimation transition = new TranslateAnimation(
                feedingPopup.getLeft(), feedingPopup.getLeft(),
                start, root.getTop()
        );

		transition.initialize(root.getWidth(), root.getHeight(), root.getWidth(), root.getHeight());
		transition.setFillAfter(true);
		transition.setDuration(POPUP_TRANSITION);

		feedingPopup.startAnimation(transition);
	}

	public void setCallback(FragmentResultCallback callback) {
		this.callback = callback;
	}
}
