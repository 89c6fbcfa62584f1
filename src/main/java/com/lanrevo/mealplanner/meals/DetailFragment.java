/*
 * Shows a swipeable pager of recipe or product details and runs the actions a page offers: adding
 * the item to the shopping list, opening its image full screen, and sharing it by email. The
 * arguments bundle supplies the item type, the id list and the start id. These drive a
 * DetailPageAdapter, which loads each page's content. Taps on a page come back through listener
 * factories set on the adapter's binder. They start background loaders on this fragment's own
 * LoaderManager, and onLoadFinished reacts to them with a toast or by pushing the image viewer.
 * The pager and adapter exist only when the arguments are valid, and the share and title code read
 * from them.
 */
package com.lanrevo.mealplanner.meals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.generic.android.utils.NotificationUtils;
import com.lanrevo.mealplanner.ChildFragment;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.ImageLoader;
import com.lanrevo.mealplanner.content.backend.bean.Product;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.utils.FoodUtils;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.IntentUtils;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.lanrevo.mealplanner.widget.StageRulerView;

public class DetailFragment
        extends ChildFragment
        implements LoaderManager.LoaderCallbacks<Bundle>
{
    /**
     * Arguments keys. The type value is a class simple name, which Detail.Type.getType turns into
     * a type.
     */
    public static final String EXTRA_ITEM_TYPE = "Detail.Type";
    public static final String EXTRA_ITEM_IDS = "Detail.IDs";
    public static final String EXTRA_START_ITEM_ID = "Detail.CurrentID";
    public static final String EXTRA_DEFAULT_STAGE_ID = "Detail.StageID";
    /**
     * Key used in both directions: for the bean or URL passed into a loader, and for the URL a
     * finished image load returns.
     */
    private static final String EXTRA_LOADER_ARGUMENTS = "Detail.Loader.Arguments";
    /**
     * Start id used when the arguments lack one. It also shows in the tracked screen name then.
     */
    private static final long BAD_ID = -1;
    /**
     * Ids on this fragment's LoaderManager. They must differ from each other and from 0, which
     * startLoader treats as no loader.
     */
    private static final int LOADER_TYPE_RECIPE = 567;
    private static final int LOADER_TYPE_PRODUCT = 765;
    private static final int LOADER_TYPE_IMAGE = 657;
    /**
     * Keeps two pages on each side of the current one alive, so their loaded content stays in the
     * adapter.
     */
    private static final int OFFSCREEN_PAGE_LIMIT = 2;
    public static final int SHARE_REQUEST_CODE = 1;
    private ViewPager pager;
    private DetailPageAdapter adapter;
    private NestleActivity activity;

    public static DetailFragment instantiate(Bundle args)
    {
        DetailFragment f = new DetailFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Missing arguments or a missing type string both give UNKNOWN.
     */
    private Detail.Type getType()
    {
        Bundle extras = getArguments();
        String type = extras == null ? null : extras.getString(EXTRA_ITEM_TYPE);
        return Detail.Type.getType(type);
    }

    private long[] getIds()
    {
        Bundle extras = getArguments();
        return extras == null ? null : extras.getLongArray(EXTRA_ITEM_IDS);
    }

    /**
     * Returns BAD_ID when there are no arguments or no start id.
     */
    private long getStartItemId()
    {
        Bundle extras = getArguments();
        return extras == null ? BAD_ID : extras.getLong(EXTRA_START_ITEM_ID, BAD_ID);
    }

    /**
     * Linear search for the first match. For ids {7, 9, 12} and current 9 the result is 1. It is
     * -1 when current is not in the list.
     */
    private int getCurrentItemIndex(long ids[], long current)
    {
        int index = -1;
        for(int i = 0; i < ids.length; i++)
        {
            if(ids[i] == current)
            {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Any type other than RECIPE, UNKNOWN included, is tracked under the products path.
        Detail.Type type = getType();
        String screen;
        if (type == Detail.Type.RECIPE)
        {
            screen = "/menu/recipes/";
        }
        else
        {
            screen = "/menu/products/";
        }

        // For start id 42 and the title "Baby food", the screen becomes
        // "/menu/recipes/42-Baby_food". Spaces are replaced so the title stays one path segment.
        screen += getStartItemId() + "-" + getTitleString().replace(" ", "_");
        getGaTracker().tagScreen(screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The back key pops this fragment's own back stack. It counts as handled only when
        // something was popped, so with an empty stack the key is reported as unhandled.
        fragmentController.setOnKeyEventListener(new OnKeyEventListener()
        {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                return KeyEvent.KEYCODE_BACK == keyCode
                        && fragmentController.popBackStackImmediate();
            }
        });
    }

    private boolean isValid(long ids[], Detail.Type type)
    {
        // Same test as the adapter's own isValid, so a pager is built only when the adapter will
        // report items.
        return ids != null && ids.length > 0 && type != Detail.Type.UNKNOWN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        long ids[] = getIds();
        Detail.Type type = getType();
        // When the arguments are invalid, pager and adapter stay null. The options menu then is
        // not inflated, so doShare cannot run without them.
        if(isValid(ids, type))
        {
            // The stage ruler is set only when the inherited child is present. It reads that
            // child's age and the bounds of the inherited stage.
            if(child != null)
            {
                StageRulerView stageMeter = (StageRulerView) v.findViewById(R.id.stage_ruler);
                stageMeter.setAttributes(
                        child.getAgeInMonths(),
                        stage.getMinMonth(),
                        stage.getMaxMonth(),
                        UIUtils.getStagedIntenseColor(getActivity(), stageIndex)
                );
            }

            // Kept so the listeners below can reach the activity. It is cleared in onDestroyView,
            // which the image callbacks check.
            activity = (NestleActivity) getActivity();
            pager = (ViewPager) v.findViewById(R.id.pager);
            adapter = new DetailPageAdapter(activity, stageIndex);
            adapter.setItems(ids, type);
            // The info button adds the tapped item to the shopping list. Analytics are tracked
            // only when a loader was actually started.
            adapter.getBinder().setInfoButtonListenerFactory(new DetailPageBinder.ItemListenerFactory()
            {
                @Override
                public DetailPageBinder.ItemListener getListener()
                {
                    return new DetailPageBinder.ItemListener()
                    {
                        @Override
                        public void onClick(Detail.Content item)
                        {
                            doAddShopping(item);
                        }
                    };
                }
            });
            // Tapping the image downloads it in the background. The viewer opens when the download
            // finishes, and only while the view still exists.
            adapter.getBinder().setItemImageListenerFactory(new DetailPageBinder.ItemListenerFactory()
            {
                @Override
                public DetailPageBinder.ItemListener getListener()
                {
                    return new DetailPageBinder.ItemListener()
                    {
                        @Override
                        public void onClick(Detail.Content item)
                        {
                            if(activity != null)
                                startLoader(Detail.getImageUrl(activity, item));
                        }
                    };
                }
            });
            // Any page finishing its load refreshes the title of the page currently shown, not the
            // page that loaded, since the current page may have been the one waiting.
            adapter.setOnItemReadyListener(new DetailPageAdapter.OnItemReadyListener()
            {
                @Override
                public void onReady(int id, Detail.Content content)
                {
                    updateTitle(pager.getCurrentItem());
                }
            });
            // Any scroll cancels a pending image download, so the viewer never opens for a page
            // the user has left. A swipe is counted, and the title set, once per page selected.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                    getLoaderManager().destroyLoader(LOADER_TYPE_IMAGE);
                }

                @Override
                public void onPageSelected(int position)
                {
                    getGaTracker().sendEvent("nav", "swipe", null, null);
                    updateTitle(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) { }
            });
            // The items are set before the adapter is attached, since getCount reads them. The
            // start page is selected after attaching so it counts against the real item list.
            pager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
            pager.setAdapter(adapter);
            pager.setCurrentItem(getCurrentItemIndex(ids, getStartItemId()));
        }

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancels any pending image download so the viewer is not pushed while the fragment is
        // paused.
        getLoaderManager().destroyLoader(LOADER_TYPE_IMAGE);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Lets the image callbacks see that the view is gone and skip opening the viewer.
        activity = null;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.menu_detail;
    }

    @Override
    public String getTitleString()
    {
        return getString(R.string.recipe_detail_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Without valid items there is no pager, and nothing to share.
        if(adapter != null)
            inflater.inflate(R.menu.menu_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = true;

        // Share is handled here. Every other item goes to the superclass, whose result is
        // returned.
        if(R.id.button_share == item.getItemId())
            doShare();
        else
            success = super.onOptionsItemSelected(item);

        return success;
    }

    /**
     * Does nothing while the fragment is not visible. Empty content, meaning the page is not
     * loaded yet, falls back to the default detail title.
     */
    private void updateTitle(int position)
    {
        if(isVisible())
        {
            Detail.Content content = adapter.getContent(position);
            String title;
            if(Detail.isEmpty(content))
                title = getString(R.string.recipe_detail_title);
            else
                title = content.title;

            setTitleText(title);
        }
    }

    /**
     * Only a started loader counts as an add-to-cart for both trackers. An item with neither bean
     * is not tracked.
     */
    private void doAddShopping(Detail.Content content)
    {
        if(startLoader(content))
        {
            getGaTracker().sendEvent("data", "add_to_cart", null, null);
            getAnalyticsHelper().trackTodayMenuShoppingAddToCart();
        }
    }

    /**
     * Shares the current page by email. The subject and body come from the recipe or product text,
     * and the picture the page shows is attached as a bitmap. An unknown type leaves the subject
     * and text null.
     */
    private void doShare()
    {
        String subject = null;
        String text = null;

        Detail.Content content = adapter.getContent(pager.getCurrentItem());
        if(Detail.Type.RECIPE == content.type)
        {
            subject = content.recipe.getName();
            text = FoodUtils.recipeToStringForEmail(getActivity(), content.recipe);
        }
        else if(Detail.Type.PRODUCT == content.type)
        {
            subject = content.product.getName();
            text = FoodUtils.productToStringForEmail(getActivity(), content.product);
        }

        // Assumes the page's picture was set as a BitmapDrawable.
        Bitmap image = ((BitmapDrawable) content.picture).getBitmap();
        Intent share =  IntentUtils.getStartEmail(
                subject,
                text,
                image
        );
        // Sets the intent's MIME type to JPEG image after the email intent is built.
        share.setType("image/jpg");
        startActivityForResult(share, SHARE_REQUEST_CODE);
    }

    /**
     * Picks the shopping-list loader for the item and passes the bean as a Parcelable. It returns
     * whether a load was started. Content of an unknown type leaves type at 0, and nothing runs.
     */
    private boolean startLoader(Detail.Content content)
    {
        int type = 0;

        Bundle arguments = new Bundle();
        if(Detail.Type.RECIPE == content.type)
        {
            // A recipe bean whose isRecipe() is false is run under the product id, so its finish
            // shows the product toast.
            type = content.recipe.isRecipe() ? LOADER_TYPE_RECIPE : LOADER_TYPE_PRODUCT;
            arguments.putParcelable(EXTRA_LOADER_ARGUMENTS, content.recipe);
        }
        else if(Detail.Type.PRODUCT == content.type)
        {
            type = LOADER_TYPE_PRODUCT;
            arguments.putParcelable(EXTRA_LOADER_ARGUMENTS, content.product);
        }

        boolean loading = false;
        if(type != 0)
        {
            // restartLoader replaces any earlier load with the same id, so a repeated tap adds the
            // item again instead of reusing the old result.
            getLoaderManager().restartLoader(type, arguments, this);
            loading = true;
        }

        return loading;
    }

    /**
     * Reuses one image loader id, so a new tap replaces a pending download.
     */
    private void startLoader(String url)
    {
        Bundle args = new Bundle();
        args.putString(EXTRA_LOADER_ARGUMENTS, url);
        getLoaderManager().restartLoader(LOADER_TYPE_IMAGE, args, this);
    }

    /**
     * Builds a loader from the id and the arguments bundle. The shopping-list ids use the bean's
     * runtime class, not the id, to choose between recipe and product. An unknown id, or a bean of
     * neither class, yields null.
     */
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args)
    {
        Loader<Bundle> loader = null;
        if(LOADER_TYPE_PRODUCT == id || LOADER_TYPE_RECIPE == id)
        {
            Parcelable data = args.getParcelable(EXTRA_LOADER_ARGUMENTS);
            if(data instanceof Recipe)
            {
                final Recipe recipe = (Recipe) data;
                loader = new AsyncTaskLoader<Bundle>(getActivity())
                {
                    @Override
                    public Bundle loadInBackground()
                    {
                        // The result is null. onLoadFinished only needs the loader id to choose
                        // its toast.
                        FoodUtils.addToShoppingList(recipe);
                        return null;
                    }
                };
            }
            else if(data instanceof Product)
            {
                final Product product = (Product) data;
                loader = new AsyncTaskLoader<Bundle>(getActivity())
                {
                    @Override
                    public Bundle loadInBackground()
                    {
                        FoodUtils.addToShoppingList(product);
                        return null;
                    }
                };
            }
        }
        else if(LOADER_TYPE_IMAGE == id)
        {
            final ImageLoader imageLoader = ImageLoader.getLoader();
            final String url = args.getString(EXTRA_LOADER_ARGUMENTS);
            loader = new AsyncTaskLoader<Bundle>(getActivity())
            {
                @Override
                public Bundle loadInBackground()
                {
                    // Returns the URL so onLoadFinished can open the viewer for the file just
                    // fetched.
                    imageLoader.downloadFile(url);
                    Bundle data = new Bundle();
                    data.putString(EXTRA_LOADER_ARGUMENTS, url);
                    return data;
                }
            };
        }

        // These anonymous loaders do not override onStartLoading, so forceLoad is what starts the
        // background work.
        if(loader != null)
            loader.forceLoad();

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data)
    {
        switch(loader.getId())
        {
            case LOADER_TYPE_PRODUCT:
                NotificationUtils.toast(R.string.product_added_to_shopping_list);
                break;

            case LOADER_TYPE_RECIPE:
                NotificationUtils.toast(R.string.recipe_added_to_shopping_list);
                break;

            case LOADER_TYPE_IMAGE:
                // A missing result or an empty URL opens nothing, and neither does a fragment that
                // is no longer visible.
                String url = data == null ? null : data.getString(EXTRA_LOADER_ARGUMENTS);
                if(!TextUtils.isEmpty(url) && isVisible())
                {
                    final String finalUrl = url;
                    // Posting runs the fragment transaction after this loader callback has
                    // returned, not from inside it.
                    getView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The view may be destroyed between the post and the run. A null
                            // activity then skips the viewer.
                            if(activity != null)
                                activity.addFragmentToStack(ImageViewerFragment.instantiate(finalUrl), null);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Counts a share only when the email activity returns RESULT_OK.
        if(requestCode == SHARE_REQUEST_CODE && Activity.RESULT_OK == resultCode)
            getGaTracker().sendEvent("share", "share", null, null);
    }
}
