/*
 * Static helpers for the app's look: they load custom typefaces once from assets, switch the
 * locale, inflate home-screen buttons, offer a photo source, and build drawables and colours for a
 * numbered colour stage. init must run before setTypeface, setLocale or the home-button builders,
 * because those read the typeface cache or the static ContextProvider that init fills. Each staged
 * method checks the stage against an integer resource and then indexes the staged colour string
 * arrays with it, so every such array needs an entry for each allowed stage. Derived colours come
 * from adding a shift to each channel and clamping it, and backgrounds are layered gradients with
 * pixel insets.
 */
package com.lanrevo.mealplanner.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.generic.android.utils.ContextProvider;
import com.generic.android.utils.NotificationUtils;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.library.R;

import java.util.Locale;

public final class UIUtils {
	
	/**
	 * Resource id of the string that holds the typeface's asset path; the same id is the key into
	 * TYPEFACES.
	 */
	public static final int TYPEFACE_GENERIC = R.string.typeface_generic;
	
	/**
	 * Clamp range applied by checkShiftBounds to every channel that shiftColor produces.
	 */
	private static final int SHIFT_MIN = 0;
	private static final int SHIFT_MAX = 254;
	private static final int[] TYPEFACE_KEYS = {TYPEFACE_GENERIC};
	/**
	 * Filled once by initTypefaces and keyed by the string resource id, so it holds one entry per
	 * element of TYPEFACE_KEYS.
	 */
	private static final SparseArray<Typeface> TYPEFACES = new SparseArray<Typeface>(TYPEFACE_KEYS.length);
	
	/**
	 * Set only by init; until then it is null, and getContext would throw a NullPointerException.
	 */
	private static ContextProvider contextProvider;
	
	private UIUtils() {
		super();
		// Throwing here means the class can't be instantiated even through reflection.
		throw new UnsupportedOperationException();
	}

	/**
	 * The provider has to be stored first, because initTypefaces fetches its context through
	 * getContext.
	 */
	public static void init(final ContextProvider contextProvider) {
		UIUtils.contextProvider = contextProvider;
		initTypefaces();
	}
	
	private static Context getContext() {
		return contextProvider.getContext();
	}
	
	private static void initTypefaces() {
		final Context context = getContext();
		for(final int key: UIUtils.TYPEFACE_KEYS) {
			// The string resource supplies the asset path, so the typeface file is chosen by
			// resources rather than by code.
			final Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getString(key));
			TYPEFACES.put(key, typeface);
		}
	}
	
	public static void setTypeface(final int key, final TextView textView) {
		// If the key was never loaded, the lookup yields null and the view falls back to the
		// default typeface.
		textView.setTypeface(TYPEFACES.get(key));
	}
	
	/**
	 * Sets both the JVM default locale and the application resources' locale, so later string
	 * lookups and locale-dependent formatting agree; views that are already inflated keep their
	 * text.
	 */
	public static void setLocale(final String localeName) {
        final Configuration config = new Configuration();
		config.locale = new Locale(localeName);
        Locale.setDefault(config.locale);
		final Resources resources = getContext().getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
	
	/**
	 * isAddingButton is passed on as isNew, so false gives the archive-style icon background.
	 */
	public static ViewGroup createHomeScreenButton(final Context context, final int textStringId, final int iconId, final boolean isAddingButton) {
		final String text = context.getString(textStringId);
		return createHomeScreenButton(context, text, iconId, isAddingButton);
	}
	
	public static ViewGroup createHomeScreenButton(final Context context, final int textStringId, final int iconId) {
		final String text = context.getString(textStringId);
		return createHomeScreenButton(context, text, iconId);
	}
	
	/**
	 * Buttons built from a plain string always use the new-style background.
	 */
	public static ViewGroup createHomeScreenButton(final Context context, final String text, final int iconId) {
		return createHomeScreenButton(context, text, iconId, true);
	}

	private static ViewGroup createHomeScreenButton(final Context context, final String text, final int iconId, final boolean isNew) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// With no parent, the root's layout_* attributes are not applied; the caller sets layout
		// params when it adds the button.
		final ViewGroup button = (ViewGroup) inflater.inflate(R.layout.home_screen_button, null);
		
		final TextView buttonTitle = (TextView) button.findViewById(R.id.title);
		setTypeface(TYPEFACE_GENERIC, buttonTitle);
		buttonTitle.setText(text);
		
		final ImageView buttonIcon = (ImageView) button.findViewById(R.id.icon);
		// The icon goes in as the view background, not as the image source, so it is stretched to
		// the view's size.
		buttonIcon.setBackgroundResource(iconId);
		
		// Only archive buttons replace the icon backdrop; new buttons keep the one defined in the
		// layout.
		if (!isNew) {
			final Drawable background = context.getResources().getDrawable(R.drawable.home_button_archive_background);
			button.findViewById(R.id.icon_background).setBackgroundDrawable(background);
		}
		
		return button;
	}
	
	public static void showPictureSourceChooser(final Fragment fragment, final int cameraCode, 
			final int galleryCode, final Uri captureUri) {
		
		final String sdCardState = Environment.getExternalStorageState();
		final boolean isMountedRW = Environment.MEDIA_MOUNTED.equals(sdCardState);
		final boolean isMountedRO = Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardState);
		final boolean isChecking = Environment.MEDIA_CHECKING.equals(sdCardState);
		
		// Only an unusable storage state shows the toast, and then no activity starts; for example
		// MEDIA_REMOVED stops here, while a read-only mount or a MEDIA_CHECKING state still goes
		// on.
		if (!isMountedRO && !isMountedRW && !isChecking) {
			NotificationUtils.toast(R.string.photo_source_unavailable);
		} else {
			if (isCameraAvailable(fragment.getActivity())) {
				// The gallery is the negative button and the camera the positive one; results
				// arrive in the fragment's onActivityResult under galleryCode or cameraCode.
				new AlertDialog.Builder(fragment.getActivity())
				.setCancelable(true)
				.setMessage(R.string.photo_source_question)
				.setNegativeButton(R.string.photo_source_gallery, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						fragment.startActivityForResult(IntentUtils.getStartGallery(), galleryCode);
					}
				})
				.setPositiveButton(R.string.photo_source_camera, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// The camera intent is built with captureUri, so the photo is expected at
						// that location rather than in the result intent's data.
						fragment.startActivityForResult(IntentUtils.getStartCamera(captureUri), cameraCode);
					}
				})
				.show();
			} else {
				// With no camera feature, the gallery opens at once and no dialog is shown.
				fragment.startActivityForResult(IntentUtils.getStartGallery(), galleryCode);
			}
		}
	}
	
	private static boolean isCameraAvailable(final Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * The "intense" colour comes from the pressed-state array, the same one setStagedButtonColors
	 * uses for pressed and checked.
	 */
	public static int getStagedIntenseColor(final Context context, final int stage) {
        final Resources resources = context.getResources();
        checkStage(resources, stage);
        
        final String[] stagedButtonsPressed = resources.getStringArray(R.array.staged_button_pressed);
        return Color.parseColor(stagedButtonsPressed[stage]);
    }
	
	/**
	 * The "pastel" colour comes from the enabled-state array, i.e. the button's idle colour.
	 */
	public static int getStagedPastelColor(final Context context, final int stage) {
        final Resources resources = context.getResources();
        checkStage(resources, stage);
        
        final String[] stagedButtonsEnabled = resources.getStringArray(R.array.staged_button_enabled);
        return Color.parseColor(stagedButtonsEnabled[stage]);
    }
	
    public static Drawable getStagedBackground(final Context context, final int stage) {
        final Resources resources = context.getResources();
        checkStage(resources, stage);
        
        // Layer 0 is the stage gradient and layer 1 is the flat second-layer colour on top of it;
        // the horizontal inset below leaves the stage colour visible as side strips of that width.
        final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { getFirstLayerBackground(resources,
                stage), getSecondLayerBackground(resources)});
        final int themeBackgroundOffset = resources.getDimensionPixelOffset(R.dimen.theme_background_first_offset);
        layerDrawable.setLayerInset(1, themeBackgroundOffset, 0, themeBackgroundOffset, 0);
        // Mutating gives this drawable its own state, so later changes to it don't leak into other
        // drawables that share constant state.
        return layerDrawable.mutate();
    }
    
    @SuppressWarnings("deprecation")
	public static Drawable getStagedBottomLogoDrawable(final Context context, final int stage) {
	    final Resources resources = context.getResources();
	    checkStage(resources, stage);
	    // The bottom_logos array is indexed at stage - 1, unlike the colour arrays, which use
	    // stage itself; stage 0 (no child known) takes the first entry.
	    return resources.getDrawable(getResourceId(resources, R.array.bottom_logos, Math.max(stage - 1, 0), 0));
	}
    
    @SuppressWarnings("deprecation")
	public static Drawable getStagedTimerIconDrawable(final Context context, final int stage) {
	    final Resources resources = context.getResources();
	    checkStage(resources, stage);
	    // The default id 0 is returned when the entry is missing or not a resource, and
	    // getDrawable then throws Resources.NotFoundException.
	    return resources.getDrawable(getResourceId(resources, R.array.icons_timer, Math.max(stage - 1, 0), 0));
	}
    
    private static int getResourceId(final Resources resources, final int arrayId, final int index, 
    		final int defaultId) {
    	
    	// The id is read into a local before recycle, because a TypedArray must not be used after
    	// recycling.
    	final TypedArray array = resources.obtainTypedArray(arrayId);
		final int result = array.getResourceId(index, defaultId);
		array.recycle();
		
    	return result;
    }
    
    /**
     * The stage is validated inside getActionBarFirstLayerBackground, so an out-of-range stage
     * still throws.
     */
    public static Drawable getStagedActionBarBackground(final Context context, final int stage) {
        final Resources resources = context.getResources();
        
        // Layers from bottom to top: flat stage colour, second-layer colour, shadow, then white;
        // indices 1 to 3 are the ones inset below.
        final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { getActionBarFirstLayerBackground(resources, stage), 
        		getSecondLayerBackground(resources), getActionBarShadow(resources), getActionBarWhiteLayerBackground()});
        
        final int offsetFirst = resources.getDimensionPixelOffset(R.dimen.theme_background_first_offset);
        final int offsetSecond = resources.getDimensionPixelOffset(R.dimen.theme_background_second_offset);
        final int offsetWhitespace = resources.getDimensionPixelOffset(R.dimen.action_bar_white_space_offset);
        final int offsetWhitespaceBottom = resources.getDimensionPixelOffset(R.dimen.action_bar_white_space_bottom_offset);
        // For example, with offsetFirst 4px and offsetSecond 8px, the second layer is inset 4px on
        // each side, and the shadow is inset 8px on each side and 4px from the bottom.
        layerDrawable.setLayerInset(1, offsetFirst, 0, offsetFirst, 0);
        layerDrawable.setLayerInset(2, offsetSecond, 0, offsetSecond, offsetFirst);
        // The white layer is inset on the sides and lifted from the bottom, so the coloured and
        // shadow layers show around it.
        layerDrawable.setLayerInset(3, offsetWhitespace, 0, offsetWhitespace, offsetWhitespaceBottom);
        return layerDrawable.mutate();
    }
    
	/**
	 * Builds a top-to-bottom gradient from the staged top and bottom colour arrays at the same
	 * index.
	 */
	public static Drawable getFirstLayerBackground(final Resources resources, final int stage) {
    	checkStage(resources, stage);
    	
    	final String[] stagedBackgroundsTop = resources.getStringArray(R.array.staged_background_top);
		final String[] stagedBackgroundsBottom = resources.getStringArray(R.array.staged_background_bottom);

		final int colorTop = Color.parseColor(stagedBackgroundsTop[stage]);
		final int colorBottom = Color.parseColor(stagedBackgroundsBottom[stage]);
		return getGradientBackground(colorTop, colorBottom);
    }
    
    /**
     * The action bar uses only the top colour, as a flat fill.
     */
    private static Drawable getActionBarFirstLayerBackground(final Resources resources, final int stage) {
    	checkStage(resources, stage);
    	
    	final String[] stagedBackgroundsTop = resources.getStringArray(R.array.staged_background_top);
		final int colorTop = Color.parseColor(stagedBackgroundsTop[stage]);
		
		return new ColorDrawable(colorTop);
    }
    
    private static Drawable getSecondLayerBackground(final Resources resources) {
    	final int secondLayerBackground = resources.getColor(R.color.second_layer_background);
    	// Passing the same colour at both ends gives a flat fill while still returning a
    	// GradientDrawable.
    	return getGradientBackground(secondLayerBackground, secondLayerBackground);
    }
    
    private static Drawable getActionBarShadow(final Resources resources) {
    	return resources.getDrawable(R.drawable.shadow);
    }
    
    private static Drawable getActionBarWhiteLayerBackground() {
    	return getGradientBackground(Color.WHITE, Color.WHITE);
    }

	public static void setStagedButtonColors(final Context context, final int stage, final Button view) {
		final Resources resources = context.getResources();
		checkStage(resources, stage);
		
		final String[] stagedButtonsEnabled = resources.getStringArray(R.array.staged_button_enabled);
		final String[] stagedButtonsPressed = resources.getStringArray(R.array.staged_button_pressed);
				
		final int colorEnabled = Color.parseColor(stagedButtonsEnabled[stage]);
		final int colorPressed = Color.parseColor(stagedButtonsPressed[stage]);
		// The disabled background is the pressed colour shifted by an integer resource; a negative
		// shift darkens it and a positive one lightens it.
		final int colorDisabled = shiftColor(colorPressed, resources.getInteger(R.integer.staged_button_shift_disabled));

		final float cornerRadius = resources.getDimension(R.dimen.generic_button_corner);
		final GradientDrawable stateEnabled = getGradientBackground(colorEnabled, colorEnabled);
		final GradientDrawable statePressed = getGradientBackground(colorPressed, colorPressed);
		final GradientDrawable stateChecked = getGradientBackground(colorPressed, colorPressed);
		final GradientDrawable stateDisabled = getGradientBackground(colorDisabled, colorDisabled);
		
		stateEnabled.setCornerRadius(cornerRadius);
		statePressed.setCornerRadius(cornerRadius);
		stateChecked.setCornerRadius(cornerRadius);
		stateDisabled.setCornerRadius(cornerRadius);
		
		// A StateListDrawable uses the first entry that matches, so checked wins over pressed, and
		// pressed wins over the plain enabled entry for an enabled button being touched.
		final StateListDrawable result = new StateListDrawable();
		result.addState(new int[] { android.R.attr.state_checked }, stateChecked);
		result.addState(new int[] { android.R.attr.state_pressed }, statePressed);
		result.addState(new int[] { -android.R.attr.state_enabled }, stateDisabled);
		result.addState(new int[] { android.R.attr.state_enabled }, stateEnabled);
		result.setDither(true);

		view.setBackgroundDrawable(result);
		// Text colours follow the same state order: white for checked and pressed, and shifted
		// pressed colours for disabled and enabled.
		view.setTextColor(new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_checked }, 
				new int[] { android.R.attr.state_pressed }, 
				new int[] { -android.R.attr.state_enabled },
				new int[] { android.R.attr.state_enabled }
		}, new int[] {
				Color.WHITE, 
				Color.WHITE, 
				shiftColor(colorPressed, resources.getInteger(R.integer.staged_button_shift_text_disabled)),
				shiftColor(colorPressed, resources.getInteger(R.integer.staged_button_shift_text))
		}));
	}
	
	private static void checkStage(final Resources resources, final int stage) {
		final int stageMax = resources.getInteger(R.integer.staged_color_set_size);
		// Valid stages run from 0 to stageMax - 1; for example, a set size of 5 accepts 0 to 4,
		// and 5 throws.
		if (stage < 0 || stage >= stageMax) {
			throw new IllegalArgumentException("Stage must be between 0 and " + stageMax);
		}
	}
	
	private static GradientDrawable getGradientBackground(final int colorTop, final int colorBottom) {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorTop, colorBottom});
	}
	
	private static int checkShiftBounds(final int shift) {
		// Clamps to the range SHIFT_MIN to SHIFT_MAX; for example 300 becomes 254 and -20 becomes
		// 0.
		return Math.max(Math.min(shift, SHIFT_MAX), SHIFT_MIN);
	}
	
	/**
	 * Each shift is added to its channel before clamping, so overflow saturates instead of
	 * wrapping; for example, red 0x33 (51) plus 40 gives 91, and blue 0x99 (153) plus 120 gives
	 * 273, clamped to 254.
	 */
	public static int shiftColor(final int color, final int shiftA, final int shiftR, final int shiftG, final int shiftB) {
		final int a = shiftA + Color.alpha(color);
		final int r = shiftR + Color.red(color);
		final int g = shiftG + Color.green(color);
		final int b = shiftB + Color.blue(color);
		return Color.argb(checkShiftBounds(a), checkShiftBounds(r), checkShiftBounds(g), checkShiftBounds(b));
	}
	
	public static int shiftColor(final int color, final int shift) {
		// Alpha gets a shift of 0 while red, green and blue all get the same shift.
		return shiftColor(color, 0, shift, shift, shift);
	}
	
	public static void showMessageDialog(final FragmentManager fragmentManager, final String message) {
		// The dialog is added under AlertDialogFragment.TAG, so a FragmentManager lookup by that
		// tag finds it.
		AlertDialogFragment.newInstance(null, message, R.string.button_ok, 0).show(fragmentManager, AlertDialogFragment.TAG);
	}
	
	public static void hideKeyboard(final View view) {
		// A null view is ignored; otherwise the keyboard is hidden for the view's window.
		if (view != null) {
			final InputMethodManager inputManager = (InputMethodManager) view.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public static void setStagedArchiveTabsBackgroundSelector(final Context context, final int stage, final View view) {
		final Resources resources = context.getResources();
		checkStage(resources, stage);
		
		final String[] stagedBackgroundsTop = resources.getStringArray(R.array.staged_background_top);
		final ColorDrawable stagedSelectorColor = new ColorDrawable(Color.parseColor(stagedBackgroundsTop[stage]));
		
		final StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[]{android.R.attr.state_selected}, stagedSelectorColor);
		// The empty state set matches every state, so it must come after the selected entry;
		// unselected tabs get a transparent background.
		stateListDrawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		view.setBackgroundDrawable(stateListDrawable);
	}
	
	@SuppressWarnings("deprecation")
	public static void setDefaultLogoDrawable(final Context context, final ImageView imageView) {
		if (imageView != null) {
			final Resources resources = context.getResources();
			// A boolean resource picks which of the two logo drawables to show, so the choice is
			// made per resource configuration.
			if (resources.getBoolean(R.bool.has_blue_bear)) {
				imageView.setImageDrawable(resources.getDrawable(R.drawable.logo_nestle));
			} else {
				imageView.setImageDrawable(resources.getDrawable(R.drawable.logo_nestle_without_bear));
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void setDefaultDrawable(final Context context, final ImageView imageView) {
		if (imageView != null) {
			final Resources resources = context.getResources();
			// The same boolean resource that picks the logo also picks the default icon, through
			// getDefaultIconDrawableId.
			imageView.setImageDrawable(resources.getDrawable(getDefaultIconDrawableId(resources)));
		}
	}
	
	/**
	 * Public entry for callers that hold a Context; it delegates to the Resources version so both
	 * give the same answer.
	 */
	public static int getDefaultIconDrawableId(final Context context) {
		return getDefaultIconDrawableId(context.getResources());
	}
	
	private static int getDefaultIconDrawableId(final Resources resources) {
		return resources.getBoolean(R.bool.has_blue_bear) ? R.drawable.icon : R.drawable.framework_photo_logo;
	}
}
