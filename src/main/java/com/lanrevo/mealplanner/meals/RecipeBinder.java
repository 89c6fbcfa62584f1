/*
 * Creates and fills list rows for recipes and for group headers keyed by stage name. newItemView
 * inflates a row only when none is recycled and keeps its views in an ItemViewHolder tag;
 * bindItemView fills title, optional colour, preparation time and image. Header views are always
 * inflated fresh and take their text from a stage-name-to-heading map, loaded at construction on
 * request or later by checkHeaders. Each bind needs a view made by the matching new...View method,
 * since its tag is cast to that holder.
 */
package com.lanrevo.mealplanner.meals;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.generic.android.utils.ExtraTextUtils;
import com.lanrevo.mealplanner.content.ImageLoader;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.Locale;
import java.util.Map;

class RecipeBinder {

	private final ImageLoader loader = ImageLoader.getLoader();

	private final LayoutInflater inflater;
	private final Country country;
    /**
     * Off unless setColoredTitles(true) is called; when on, titles take their stage's title button
     * colour.
     */
    private boolean useColoredTitles;

    private Map<String, String> headers;

	public RecipeBinder(Context context, Country country, boolean useHeaders) {
        this.inflater = LayoutInflater.from(context);
		this.country = country;

        if (useHeaders) {
            useHeaders();
        }
	}

    public void useHeaders() {
        headers = CountryUtils.getNamedStages(country);
    }

    /**
     * Reloads the map when it was never loaded or came back empty, so header methods work even for
     * a binder built with useHeaders false.
     */
    protected void checkHeaders() {
        if ((headers == null) || headers.isEmpty()) {
            useHeaders();
        }
    }

	public void setColoredTitles(boolean useColoredTitles) {
		this.useColoredTitles = useColoredTitles;
	}

    public View newHeaderView(int position, View convertView, ViewGroup parent) {
        checkHeaders();

        // convertView is ignored, so every header is a new view with its own holder.
        View headerView = inflater.inflate(R.layout.recipe_group_header, parent, false);

        HeaderViewHolder holder = new HeaderViewHolder();
        holder.title = (TextView) headerView.findViewById(R.id.title);
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.title);
        // Every header's background derives from the stage 0 pastel colour, whatever the group.
        holder.title.setBackgroundColor(UIUtils.shiftColor(
                UIUtils.getStagedPastelColor(inflater.getContext(), 0), 0xFF, 0, 0, 0));
        headerView.setTag(holder);

        return headerView;
    }

    public void bindHeaderView(int position, String group, View headerView, ViewGroup parent) {
        checkHeaders();

        HeaderViewHolder holder = (HeaderViewHolder) headerView.getTag();
        // A group missing from the map gives null, which TextView shows as empty text.
        holder.title.setText(headers.get(group));
    }

	public View newItemView(int position, View convertView, ViewGroup parent) {
		View view;

		// A recycled view is returned unchanged and must already carry an ItemViewHolder tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.menu_list_item, parent, false);

			ItemViewHolder holder = new ItemViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.info = (TextView) view.findViewById(R.id.info);

			UIUtils.setDefaultDrawable(inflater.getContext(), holder.icon);
			UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.title);
			UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.info);
			view.setTag(holder);
		} else {
			view = convertView;
		}

		return view;
	}
	
	public void bindItemView(int position, Recipe recipe, View view, ViewGroup parent) {
		// A null recipe leaves the row as it was.
		if (recipe != null) {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();

			if (useColoredTitles) {
				// Color.parseColor throws IllegalArgumentException on a colour string it cannot
				// parse; a stage that is not found keeps the current text colour.
				Country.Stage stage = CountryUtils.getStageByName(country, recipe.getFirstStage());
				if (stage != null) {
					holder.title.setTextColor(Color.parseColor(stage.getColors().getTitleButtonColor()));
				}
			}

			holder.title.setText(recipe.getName());
			// Only recipes get a time, e.g. 20 gives "20 " plus the short minutes string; for
			// other items the info text is not set here.
			if (recipe.isRecipe() && (holder.info != null)) {
				StringBuilder b = new StringBuilder();
				b.append(String.format(Locale.getDefault(), "%2d ", recipe.getDurationPreparation()))
					.append(inflater.getContext().getString(R.string.quantity_short_minutes));
				holder.info.setText(b.toString());
			}

			// Without an image URL, a recycled row is given the default picture back.
			if (holder.icon != null && !TextUtils.isEmpty(recipe.getUrlImage())) {
				loader.displayImage(holder.icon,
						ExtraTextUtils.getUrlImage(inflater.getContext().getString(R.string.backend_server),
								recipe.getUrlImage()));
			} else {
				UIUtils.setDefaultDrawable(inflater.getContext(), holder.icon);
			}
		}
	}

	private static class HeaderViewHolder {
		TextView title;
	}

	private static class ItemViewHolder {
		ImageView icon;
		TextView title;
		TextView info;
	}
}
