/*
 * Supplies the detail pager's pages, one per item id, and fills each page with its recipe or
 * product loaded in the background. When a page is instantiated, the adapter takes a recycled or
 * new view and keys a ContentInfo by page position. It then either rebinds cached content or
 * starts a loader on the activity's LoaderManager, with the position as the loader id. A finished
 * load binds the page and notifies the ready listener. Destroying a page drops its loader and its
 * cached content and returns the view to the pool. setItems must be called before the adapter is
 * attached, because getCount and instantiateItem read the items.
 */
package com.lanrevo.mealplanner.meals;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.backend.BackendData;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

class DetailPageAdapter
        extends PagerAdapter
        implements LoaderManager.LoaderCallbacks<Detail.Content>
{
    private final static String TAG = "Detail.PageAdapter";
    /**
     * Keys of the bundle passed to each page loader: the type ordinal and the item id.
     */
    private final static String LOAD_ITEM_TYPE = "Detail.ItemType";
    private final static String LOAD_ITEM_ID = "Detail.ItemID";
    private DetailPageBinder binder;
    private long itemIds[];
    private Detail.Type itemType;
    private NestleActivity activity;
    /**
     * Views of destroyed pages, reused by later pages before the binder creates new ones.
     */
    private List<View> viewPool = new LinkedList<View>();
    /**
     * Page view and loaded content, keyed by page position. An entry exists only between
     * instantiateItem and destroyItem.
     */
    private SparseArray<ContentInfo> infoPool = new SparseArray<ContentInfo>();
    private OnItemReadyListener listener;

    public DetailPageAdapter(NestleActivity activity, int stageIndex)
    {
        this.activity = activity;
        binder = new DetailPageBinder(stageIndex);
    }

    private View getPoolView(ViewGroup container)
    {
        return viewPool.isEmpty()
                ? binder.newPage(container)
                : viewPool.remove(0);
    }

    private View putPoolView(View v)
    {
        viewPool.add(v);
        return v;
    }

    public static interface OnItemReadyListener
    {
        void onReady(int page, Detail.Content content);
    }

    public DetailPageBinder getBinder() { return binder; }

    public void setItems(long ids[], Detail.Type type)
    {
        itemIds = ids;
        itemType = type;
    }

    public void setOnItemReadyListener(OnItemReadyListener l)
    {
        this.listener = l;
    }

    private boolean isValid()
    {
        return itemIds != null && itemIds.length > 0 && itemType != Detail.Type.UNKNOWN;
    }

    @Override
    public int getCount()
    {
        return isValid() ? itemIds.length : 0;
    }

    /**
     * Returns -1 for an out-of-range position or when the items are invalid.
     */
    public long getItemId(int position)
    {
        return isValid() && position >= 0 && position < itemIds.length
                ? itemIds[position]
                : -1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        // instantiateItem returns the page view itself as the key object, so identity is a view
        // comparison.
        return view.equals(o);
    }

    private static class ContentInfo
    {
        public View page;
        public Detail.Content content = new Detail.Content();

        private ContentInfo(View page)
        {
            this.page = page;
        }
    }

    /**
     * With a view, this creates and stores an entry when the page has none. With null it only
     * looks up and returns null for an unknown page. An existing entry keeps its own view even
     * when a different one is passed.
     */
    private ContentInfo getContentInfo(int page, View v)
    {
        ContentInfo info = null;

        if(infoPool.size() == 0 || infoPool.indexOfKey(page) < 0)
        {
            if(v != null)
                info = new ContentInfo(v);
            if(info != null)
                infoPool.put(page, info);
        }
        else
            info = infoPool.get(page);

        return info;
    }

    /**
     * Empty results are ignored, so the page keeps its placeholder. A result for a page whose
     * entry was already removed is dropped, because the lookup does not create one.
     */
    private void updateContentInfo(int page, Detail.Content content)
    {
        if(!Detail.isEmpty(content))
        {
            ContentInfo info = getContentInfo(page, null);
            if(info != null && info.page != null)
            {
                info.content = content;
                binder.bindPage(info.page, content);
            }
        }
    }

    private void removeContent(int page)
    {
        // Destroying the page's loader stops a late result from binding into the view now returned
        // to the pool.
        activity.getSupportLoaderManager().destroyLoader(page);
        infoPool.remove(page);
    }

    /**
     * Gives null for a page not currently instantiated. A page still loading gives its empty
     * placeholder Content. Each call applies the icon drawable to the page again.
     */
    public Detail.Content getContent(int page)
    {
        ContentInfo info = getContentInfo(page, null);
        Detail.Content content = info == null ? null : info.content;
        if(content != null)
            binder.setIconDrawable(info.page, content);

        return content;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View v = (View) object;
        removeContent(position);
        // putPoolView returns the same view, so the view is pooled and detached in one step.
        container.removeView(putPoolView(v));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View v = null;
        if(isValid())
        {
            v = getPoolView(container);
            ContentInfo info = getContentInfo(position, v);
            // A new entry starts with an empty Content, which triggers a load. A page whose entry
            // was kept rebinds its cached content instead.
            if(Detail.isEmpty(info.content))
                startLoader(position, itemType, getItemId(position));
            else
                binder.bindPage(v, info.content);
            container.addView(v);
        }
        return v;
    }

    private void startLoader(int page, Detail.Type type, long id)
    {
        Bundle args = new Bundle();
        args.putInt(LOAD_ITEM_TYPE, type.ordinal());
        args.putLong(LOAD_ITEM_ID, id);
        // The destroy before the restart makes sure a fresh loader is created with the new
        // arguments instead of reusing a loader for this id.
        activity.getSupportLoaderManager().destroyLoader(page);
        activity.getSupportLoaderManager().restartLoader(page, args, this);
    }

    @Override
    public Loader<Detail.Content> onCreateLoader(int id, Bundle args)
    {
        // Without arguments, the ordinal 0 matches UNKNOWN, and no loader is built. A bundle
        // without an id gives -1.
        int type_ordinal = args == null ? 0 : args.getInt(LOAD_ITEM_TYPE, 0);
        long item_id = args == null ? 0 : args.getLong(LOAD_ITEM_ID, -1);

        AsyncTaskLoader<Detail.Content> loader = null;
        if(Detail.Type.PRODUCT.ordinal() == type_ordinal)
        {
            final long product_id = item_id;
            loader = new AsyncTaskLoader<Detail.Content>(activity)
            {
                @Override
                public Detail.Content loadInBackground()
                {
                    return Detail.Content.get(
                            BackendData.getData().getDAO().getProduct(product_id)
                    );
                }
            };
        }
        else if(Detail.Type.RECIPE.ordinal() == type_ordinal)
        {
            final long recipe_id = item_id;
            loader = new AsyncTaskLoader<Detail.Content>(activity)
            {
                @Override
                public Detail.Content loadInBackground()
                {
                    return Detail.Content.get(
                            BackendData.getData().getDAO().getRecipe(recipe_id)
                    );
                }
            };
        }

        // When the task executor refuses the work, the warning is logged and null is returned
        // instead of a loader.
        if(loader != null)
        {
            try
            {
                loader.forceLoad();
            }
            catch(RejectedExecutionException e)
            {
                Log.w(TAG, "Stop mashing the buttons", e);
                loader = null;
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Detail.Content> loader, Detail.Content data)
    {
        // The loader id is the page position, so the result binds to that page. The listener is
        // told even when the result is empty.
        updateContentInfo(loader.getId(), data);
        if(listener != null)
            listener.onReady(loader.getId(), data);
    }

    @Override
    public void onLoaderReset(Loader<Detail.Content> loader) { }
}
