/*
 * Lists one child's bumps for an archive tab and lets the user add them in bulk or delete them.
 * Each change is written through NestleDAO before the TabPane call. Bumps that are read are sorted
 * and wrapped as BumpEntity objects, which also carry the fragment controller and the child id.
 * The constructor hides the turn-phone hint when the chart_show resource is false. Adding repeats
 * one insert per unit of the entity's amount and lists each insert as its own entity.
 */
package com.lanrevo.mealplanner.care.archive.tabs;

import android.view.View;

import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveType;
import com.lanrevo.mealplanner.care.archive.adapters.BumpEntity;
import com.lanrevo.mealplanner.care.archive.adapters.ListEntity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BumpPane extends TabPane
{
    private static final float[] DEFAULT_LABELS = {3.0f, 6.0f, 9.0f};

    public BumpPane(final ArchiveFragment fragment, Child child)
    {
        super(fragment, child);

        // The hint is hidden only when charts are switched off by resource. Configurations that
        // show charts keep it.
        if (!getResources().getBoolean(R.bool.chart_show))
        {
            findViewById(R.id.turn_phone_hint_text).setVisibility(View.GONE);
        }
    }

    @Override
    protected ArrayList<BumpEntity> getEntities()
    {
        Child child = getChild();
        List<Bump> bumpList = NestleDAO.getBumps(child);
        ArrayList<BumpEntity> listEntitys = new ArrayList<BumpEntity>();

        Collections.sort(bumpList);

        for (Bump bump : bumpList)
        {
            long bumpId = bump.getId();
            // The flag is 1 when the bump id is positive and 0 otherwise. addEntity instead always
            // passes 0 for the entries it creates.
            listEntitys.add(new BumpEntity(getFragment().getFragmentController(), bumpId, bump
                    .getTime(), bumpId > 0 ? 1 : 0, child.getId()));
        }

        return listEntitys;
    }

    @Override
    protected HashMap<String, Float> getChartLabels()
    {
        HashMap<String, Float> chartLabels = new HashMap<String, Float>();
        for (float value : DEFAULT_LABELS)
        {
            chartLabels.put(String.valueOf((int) value), value);
        }
        return chartLabels;
    }

    public int getAddText()
    {
        return (R.string.archive_add_bump);
    }

    public ArchiveType getType()
    {
        return (ArchiveType.TYPE_BUMP);
    }

    @Override
    protected int getMessageStartResourceId()
    {
        return (R.string.archive_message_scrapes_beginning_text);
    }

    @Override
    protected int getMessageDeleteResourceId()
    {
        return (R.string.dialog_entry_bumps);
    }

    public void addEntity(ListEntity entity)
    {
        // Amount acts as a count: an amount of 3 inserts three bumps with the same time, and 0 or
        // less inserts none. Input that is not a BumpEntity inserts nothing, because the type
        // check sits inside the loop.
        for (int i = 0; i < entity.getAmount(); i++)
        {
            if (entity instanceof BumpEntity)
            {
                BumpEntity entityBump = (BumpEntity) entity;

                Bump newBump = new Bump(getChild().getId());
                // The new bump's time is copied from the entity's date.
                newBump.setTime(entityBump.getDate().getTime());

                long id = NestleDAO.addBump(newBump);

                // A new entity carrying the DAO id is listed, not the caller's entity, so the
                // caller's entity gets no id.
                super.addEntity(new BumpEntity(getFragment().getFragmentController(), id, entity
                        .getDate(), 0, getChild().getId()));
            }
        }
    }

    @Override
    protected void removeItem(long id)
    {
        NestleDAO.removeBump(id);
    }

    public void deleteEntity(ListEntity entity)
    {
        NestleDAO.removeBump(entity.getId());
        super.deleteEntity(entity);
    }

    public void deleteSelectedEntities()
    {
        // Reads the selected ids and deletes them in storage before the superclass call runs.
        NestleDAO.removeBumps(getSelectedEntriesIDs());
        super.deleteSelectedEntities();
    }

    public void deleteEntities()
    {
        // Removes all of this child's stored bumps, then lets the superclass clear its list.
        NestleDAO.removeBumps(getChild());
        super.deleteEntities();
    }
}
