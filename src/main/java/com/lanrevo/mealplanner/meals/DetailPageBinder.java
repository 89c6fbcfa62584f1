/*
 * Builds and fills one detail page for a recipe or product: newPage inflates the layout, keeps its
 * views in a ParentHolder stored as the view's tag and tints them in the stage colour, then
 * bindPage fills the page from a Detail.Content. Binding follows a fixed order: startBinding
 * resets the info-row counter, each getInfoItem call hands out the next info row (reused or newly
 * inflated), and endBinding hides the rows left unused. Two optional listener factories supply
 * click handlers for the ingredients button and the page image. bindPage also writes the chosen
 * title and product back into the content object.
 */
package com.lanrevo.mealplanner.meals;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.mealplanner.content.ImageLoader;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.RecipeIngredient;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DetailPageBinder {
	/**
	 * Matches runs of two or more newlines; setDescription turns each run into one newline, so a
	 * blank-line-separated "a", "b" becomes two plain lines.
	 */
	private static final Pattern SUCCESSIVE_LINE_BREAKS = Pattern.compile("\n{2,}", Pattern.MULTILINE);

	private ImageLoader loader = ImageLoader.getLoader();
	/**
	 * Stage passed to setStagedColors for every page this binder creates; it picks the tint of the
	 * card title, duration labels and pictograms.
	 */
	private int stageIndex;

	/**
	 * Both may stay null: then no ingredients button is shown and the page image gets no click
	 * listener.
	 */
	private ItemListenerFactory factoryInfo, factoryImage;
    /**
     * Maps a stage name to its display heading, loaded once per binder for the current backend
     * country; used for the card title.
     */
    private Map<String, String> headers;

	public DetailPageBinder(int stageIndex) {
		this.stageIndex = stageIndex;
        headers = CountryUtils.getNamedStages(BackendData.getData().getCountry());
	}

	/**
	 * set the listener factory for information buttons
	 * @param factoryInfo The factory
	 */
	public void setInfoButtonListenerFactory(ItemListenerFactory factoryInfo) {
		this.factoryInfo = factoryInfo;
	}

	/**
	 * Set the listener factory for item image
	 * @param factoryImage The factory
	 */
	public void setItemImageListenerFactory(ItemListenerFactory factoryImage) {
		this.factoryImage = factoryImage;
	}

	/**
	 * Create a new page view
	 */
	public View newPage(ViewGroup parent) {
		// Inflated with no root, so parent supplies only the Context and none of its layout
		// params.
		ViewGroup newView = newPage(parent.getContext());

		ParentHolder holder = new ParentHolder();
		holder.itemCard = (ViewGroup) newView.findViewById(R.id.card);
		holder.itemInfo = (ViewGroup) newView.findViewById(R.id.info);

		holder.iconItem = (ImageView) holder.itemCard.findViewById(R.id.icon);
		holder.cardTitle = (TextView) holder.itemCard.findViewById(R.id.title);
		UIUtils.setDefaultDrawable(newView.getContext(), holder.iconItem);

		// durations
		holder.duration = (ViewGroup) holder.itemCard.findViewById(R.id.duration);
		holder.durationPrep = (TextView) holder.duration.findViewById(R.id.time_prep);
		holder.durationHeat = (TextView) holder.duration.findViewById(R.id.time_heat);
		holder.durationCool = (TextView) holder.duration.findViewById(R.id.time_cool);

		// bindPage, setIconDrawable and startBinding cast getTag() to ParentHolder, so only pages
		// made here can be bound.
		newView.setTag(holder);
		setStagedColors(newView.getContext(), holder, stageIndex);

		return newView;
	}

	/**
	 * Bind information from detail content to some created view
	 */
	public void bindPage(View view, Detail.Content content) {
		// Empty content leaves the page untouched, including rows and image from an earlier
		// binding.
		if (!Detail.isEmpty(content)) {
			ParentHolder holder = startBinding(view);
			Context context = view.getContext();

			// Three cases: a true recipe shows durations, ingredients and description; no recipe
			// or a product recipe shows product texts; any other recipe kind skips both, so only
			// the image loads and endBinding hides every info row.
			if (content.recipe != null && content.recipe.isRecipe()) {
				holder.duration.setVisibility(View.VISIBLE);
				holder.cardTitle.setVisibility(View.VISIBLE);
                holder.cardTitle.setText(headers.get(content.recipe.getFirstStage()));

				// The content is changed in place: a recipe drops any product and gets a shortened
				// title, which callers can read back from content.title.
				content.product = null;
				content.title = cutRecipeTitle(context, content.recipe.getName());

				setDuration(holder.durationPrep, content.recipe.getDurationPreparation());
				setDuration(holder.durationHeat, content.recipe.getDurationHeat());
				setDuration(holder.durationCool, content.recipe.getDurationChilling());

				// The ingredients row is requested first, so it takes info slot 0 and the
				// description slot 1; without ingredients the description takes slot 0.
				if (content.recipe.hasIngredients()) {
					InfoHolder infoHolder = getInfoItem(holder);
					List<RecipeIngredient> ingredients = content.recipe.getIngredients();
					StringBuilder b = new StringBuilder();
					for (RecipeIngredient ingredient : ingredients) {
						b.append("- ");
						// The quantity is matched by its string form: 0.25, 0.5 and 0.75 print as
						// fractions, any other value prints its intValue, so 2.0 gives "2". A null
						// quantity prints nothing, not even the trailing space.
						String quantity = ingredient.getQuantity() == null ? null : ingredient.getQuantity().toString();
						if (quantity != null) {
							if ("0.25".equals(quantity)) {
								b.append("1/4");
							} else if ("0.5".equals(quantity)) {
								b.append("1/2");
							} else if ("0.75".equals(quantity)) {
								b.append("3/4");
							} else {
								b.append(ingredient.getQuantity().intValue());
							}

							b.append(" ");
						}

						// A product name wins over unit and value, so each line looks like "- 1/2
						// name<br/>", as the row shows HTML. When there is no product and no unit,
						// only the quantity is shown.
						if (ingredient.getProduct() != null) {
							b.append(ingredient.getProduct().getName());
						} else if (ingredient.getUnit() != null){
							String unitName = ingredient.getUnit().getName();
							if (!TextUtils.isEmpty(unitName)) {
								b.append(unitName).append(" ");
							}
							String value = ingredient.getValue();
							if (!TextUtils.isEmpty(value)) {
								b.append(value);
							}
						}

						b.append("<br/>");
					}

					// The add button shows only when factoryInfo is set; its listener is built now
					// and captures this content.
					bindInfoItem(context, infoHolder,
							R.string.recipe_detail_ingredients_title,
							(factoryInfo == null) ? null : factoryInfo.getViewListener(content),
							b.toString());
				}

				bindInfoItem(context, getInfoItem(holder),
						R.string.recipe_detail_title, null,
						content.recipe.getDescription());

				// Cleared otherwise, since a reused page may still hold a listener from an earlier
				// content.
				if (factoryImage != null) {
					holder.iconItem.setOnClickListener(factoryImage.getViewListener(content));
				} else {
					holder.iconItem.setOnClickListener(null);
				}
            } else if (content.recipe == null || content.recipe.isProduct()) {
                holder.duration.setVisibility(View.GONE);
                // A product recipe takes its product from the first ingredient; with no
                // ingredients, or with no recipe at all, content.product keeps what the caller
                // set.
                if (content.recipe != null) {
                    holder.cardTitle.setVisibility(View.VISIBLE);
                    holder.cardTitle.setText(headers.get(content.recipe.getFirstStage()));
                    if (content.recipe.hasIngredients()) {
                        content.product = content.recipe.getIngredients().get(0).getProduct();
                    }
                } else {
                    holder.cardTitle.setVisibility(View.GONE);
                }

                if (content.product != null) {
                    content.title = content.product.getLineName();
                    // Title resource 0 hides the row title, so the line speech shows as plain
                    // text; the benefits row follows in the next slot.
                    bindInfoItem(context, getInfoItem(holder),
                            0, null,
                            content.product.getLineSpeech());
                    bindInfoItem(context, getInfoItem(holder),
                            R.string.recipe_detail_benefits_title, null,
                            content.product.getNutritionalBenefits());
                }
            }

			// Runs in all three cases, so the image loads even when no info row was bound.
			loader.displayImage(holder.iconItem, Detail.getImageUrl(context, content));
			// Must follow the last getInfoItem call, or rows left from a longer earlier binding
			// would stay visible.
			endBinding(holder);
		}
	}

	/**
	 * Set a drawable to content using some page created
	 */
	public void setIconDrawable(View view, Detail.Content content) {
		// Takes whatever drawable the icon holds at this moment, which is the default set in
		// newPage until another is set.
		ParentHolder holder = (ParentHolder) view.getTag();
		content.picture = holder.iconItem.getDrawable();
	}

	//----------------------------------------------------------------------------------------------

	private static ViewGroup newPage(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return (ViewGroup) inflater.inflate(R.layout.menu_item_page, null);
	}

	/**
	 * Called once per page from newPage: stage-tinted text for the card title and three duration
	 * labels, and an SRC_ATOP filter that paints each pictogram's opaque pixels in the stage
	 * colour.
	 */
	private static void setStagedColors(Context context, ParentHolder holder, int stage) {
		// Kept in the holder so getInfoItem can colour the titles of info rows inflated later.
		holder.colorDefault = context.getResources().getColor(R.color.stage1_text);
		holder.colorStaged = UIUtils.getStagedIntenseColor(context, stage);

		// apply color
		holder.cardTitle.setTextColor(holder.colorStaged);
		holder.durationPrep.setTextColor(holder.colorStaged);
		holder.durationHeat.setTextColor(holder.colorStaged);
		holder.durationCool.setTextColor(holder.colorStaged);

		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.cardTitle);
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.durationPrep);
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.durationHeat);
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.durationCool);
		
		// set drawables
		ColorFilter cFilter = new PorterDuffColorFilter(holder.colorStaged, PorterDuff.Mode.SRC_ATOP);
		// Each pictogram is loaded and filtered on its own and placed left of its label.
		Drawable prepDrawable = context.getResources().getDrawable(R.drawable.base_picto_duration);
		Drawable heatDrawable = context.getResources().getDrawable(R.drawable.base_picto_cook);
		Drawable coolDrawable = context.getResources().getDrawable(R.drawable.base_picto_fresh);
		prepDrawable.setColorFilter(cFilter);
		heatDrawable.setColorFilter(cFilter);
		coolDrawable.setColorFilter(cFilter);
		holder.durationPrep.setCompoundDrawablesWithIntrinsicBounds(prepDrawable, null, null, null);
		holder.durationHeat.setCompoundDrawablesWithIntrinsicBounds(heatDrawable, null, null, null);
		holder.durationCool.setCompoundDrawablesWithIntrinsicBounds(coolDrawable, null, null, null);
		
		holder.durationHeat.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.standard_offset));
	}
	
	//----------------------------------------------------------------------------------------------

	private static ParentHolder startBinding(View view) {
		ParentHolder holder = (ParentHolder) view.getTag();
		// Restarting at 0 makes this binding reuse the previous binding's info rows in the same
		// order.
		holder.itemInfoIndex = 0;
		
		return holder;
	}	

	private static String cutRecipeTitle(Context context, String name) {
		// Keeps the name from the first occurrence of the product_name_first_letter string onward;
		// if it does not occur the full name is returned. name must not be null.
		int pos = name.indexOf(context.getString(R.string.product_name_first_letter), 0);
		if (pos != -1) {
			name = name.substring(pos);
		}

		return name;
	}

	private static void setDuration(TextView target, int duration) {
		// Zero hides the label; otherwise %2d pads to two characters, so 5 becomes " 5 " followed
		// by the short minutes string.
		if (duration != 0) {
			String text = String.format("%2d ", duration);
			text += target.getContext().getString(R.string.quantity_short_minutes);

			target.setText(text);
			target.setVisibility(View.VISIBLE);
		} else {
			target.setVisibility(View.GONE);
		}
	}
	
	private static InfoHolder getInfoItem(ParentHolder holder) {
		ViewGroup layout;
		InfoHolder info;
		
		// Reuses the child at the current index when there is one; otherwise inflates a row, tags
		// it with its InfoHolder and appends it, so the child count only grows.
		if (holder.itemInfoIndex < holder.itemInfo.getChildCount()) {
			layout = (ViewGroup) holder.itemInfo.getChildAt(holder.itemInfoIndex);
			info = (InfoHolder) layout.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(holder.itemInfo.getContext());
			layout = (ViewGroup) inflater.inflate(R.layout.menu_item_info, null);
			
			info = new InfoHolder();
			layout.setTag(info);
			
			// these kinds of data will be reset
			info.title = (TextView) layout.findViewById(R.id.title);
			info.button = (ImageView) layout.findViewById(R.id.button_add);
			info.info = (TextView) layout.findViewById(R.id.info);
			// The default title colour is set only when a row is created; reused rows keep it.
			info.title.setTextColor(holder.colorDefault);
			
			holder.itemInfo.addView(layout);
		}
		
		holder.itemInfoIndex++;
		// Rows hidden by an earlier endBinding become visible again when reused.
		layout.setVisibility(View.VISIBLE);
		
		return info;
	}
	
	private static void bindInfoItem(Context context, InfoHolder info, int titleRes, 
			OnClickListener onClick, String description) {
		// title
		if (titleRes != 0) {
			info.title.setVisibility(View.VISIBLE);
			UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, info.title);
			// The resolved title string is passed as the argument of the colon_formatter format.
			info.title.setText(context.getString(R.string.colon_formatter, 
					context.getString(titleRes)));
		} else {
			info.title.setVisibility(View.GONE);
		}
		
		// Visibility and listener are both reset each time, so a reused row never keeps a button
		// from an earlier binding.
		info.button.setVisibility((onClick == null) ? View.GONE : View.VISIBLE);
		info.button.setOnClickListener(onClick);
		
		// A null or empty description hides the text view but leaves the row itself visible.
		if (!TextUtils.isEmpty(description)) {
			info.info.setVisibility(View.VISIBLE);
			setDescription(description, info.info);
		} else {
			info.info.setVisibility(View.GONE);
		}
	}
	
	private static void setDescription(String description, TextView target) {
		if (!TextUtils.isEmpty(description)) {
			Matcher m = SUCCESSIVE_LINE_BREAKS.matcher(description);
			description = m.replaceAll("\n");

			// Newlines are collapsed before the HTML parse; the ingredients list separates its
			// lines with <br/> tags instead.
			target.setText(Html.fromHtml(description));
		}
	}
	
	private static void endBinding(ParentHolder holder) {
		// Hides every child from the first unused index on; they stay in the container for the
		// next binding to reuse.
		for (int index = holder.itemInfoIndex, n = holder.itemInfo.getChildCount(); 
				index < n; index++) {
			View layout = holder.itemInfo.getChildAt(index);
			layout.setVisibility(View.GONE);
		}
	}

	//----------------------------------------------------------------------------------------------

    private static class InfoHolder {
		/**
		 * Views of one info row, kept as that row's tag.
		 */
		TextView title;
		ImageView button;
		TextView info;
	}
	
	/**
	 * Views of one page, kept as its tag; itemInfoIndex counts info rows handed out in the current
	 * binding, and the two colours come from setStagedColors.
	 */
	private static class ParentHolder {
		ViewGroup duration;
		TextView durationPrep;
		TextView durationHeat;
		TextView durationCool;
		
		ImageView iconItem;
		TextView cardTitle;
		ViewGroup itemInfo;
		ViewGroup itemCard;
		int itemInfoIndex;
		
		int colorDefault;
		int colorStaged;
	}

	public interface ItemListener {
		/**
		 * Click on the button or view 
		 * @param content The clicked item
		 */
		public void onClick(Detail.Content content);
	}
	
	public static abstract class ItemListenerFactory {
		/**
		 * getListener is called once here, when the page is bound, not on each click; the handler
		 * forwards the captured content. Private, yet reachable from the enclosing
		 * DetailPageBinder.
		 */
		private OnClickListener getViewListener(final Detail.Content content) {
			final ItemListener listener = getListener();
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(content);
				}
			};
		}
		
		/**
		 * Called each time a bound page needs a handler.
		 */
		public abstract ItemListener getListener();
	}

}
