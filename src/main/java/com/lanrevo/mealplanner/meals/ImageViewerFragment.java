/*
 * Shows a single image on its own: instantiate stores the URL in the fragment arguments, and
 * onCreateView builds a bare ImageView, loads the URL into it and makes any click pop the back
 * stack.
 */
package com.lanrevo.mealplanner.meals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanrevo.mealplanner.content.ImageLoader;

public class ImageViewerFragment extends SherlockFragment {

	public static final String EXTRA_IMAGE_URL = "ImageViewer.ImageURL";

	/**
	 * Arguments survive the system recreating the fragment, unlike constructor parameters, so the
	 * URL is read back from them.
	 */
	public static ImageViewerFragment instantiate(String iconUrl) {
		ImageViewerFragment fragment = new ImageViewerFragment();
		Bundle b = new Bundle();
		b.putString(EXTRA_IMAGE_URL, iconUrl);
		fragment.setArguments(b);
		
		return fragment;
	}
	
	/**
	 * Requires arguments as set by instantiate; otherwise getArguments() is null.
	 */
	public String getIconUrl() {
		return getArguments().getString(EXTRA_IMAGE_URL);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ImageView iconItem = new ImageView(getActivity());
		iconItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the viewer at once, returning to the previous back stack entry.
				getFragmentManager().popBackStackImmediate();
			}
		});
		
		String url = getIconUrl();
		// A null URL leaves a blank ImageView that still pops the back stack when clicked.
		if (url != null) {
			ImageLoader.getLoader().displayImage(iconItem, url, false);
		}
		
		return iconItem;
	}

}
