/*
 * Lists one child's bottle feedings for an archive tab. getEntities reads them through NestleDAO,
 * sorts them and wraps each as a BottleFeedingEntity holding its id, time and amount. Each add or
 * delete writes to NestleDAO first and then calls the matching TabPane method, so storage changes
 * before the superclass handles the list. Chart labels come from three fixed amounts, each
 * formatted through a string resource.
 */
package com.lanrevo.mealplanner.care.archive.tabs;

import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveType;
import com.lanrevo.mealplanner.care.archive.adapters.BottleFeedingEntity;
import com.lanrevo.mealplanner.care.archive.adapters.ListEntity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bottle;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BottlePane extends TabPane
{
    /**
     * Reference values for the chart. Each one becomes a formatted key that maps back to the value
     * itself.
     */
    private static final float[] DEFAULT_LABELS = {500.0f, 1000f, 1500.f};

    public BottlePane(final ArchiveFragment fragment, Child child)
    {
        super(fragment, child);
    }

    @Override
    protected ArrayList<BottleFeedingEntity> getEntities()
    {
        List<Bottle> bottles = NestleDAO.getBottles(getChild());
        ArrayList<BottleFeedingEntity> listEntitys = new ArrayList<BottleFeedingEntity>();

        // Sorts in place by the natural order that Bottle defines, so the list order follows that
        // comparison.
        Collections.sort(bottles);

        for (Bottle bottle : bottles)
        {
            listEntitys.add(new BottleFeedingEntity(bottle.getId(), bottle.getTime(), bottle.getAmount()));
        }

        return listEntitys;
    }

    @Override
    protected HashMap<String, Float> getChartLabels()
    {
        HashMap<String, Float> chartLabels = new HashMap<String, Float>();
        for (float value : DEFAULT_LABELS)
        {
            // Example: 1500.f is cast to 1500 for the format argument, while the map value stays
            // 1500.0f. Because the map is a HashMap, the labels have no fixed order.
            chartLabels.put(getContext().getString(R.string.care_bottles_new_amount_fmt, (int) value), value);
        }
        return chartLabels;
    }

    public int getAddText()
    {
        return (R.string.archive_add_bottle);
    }

    public ArchiveType getType()
    {
        return (ArchiveType.TYPE_BOTTLE);
    }

    @Override
    protected int getMessageStartResourceId()
    {
        return (R.string.archive_message_bottles_beginning_text);
    }

    @Override
    protected int getMessageDeleteResourceId()
    {
        return (R.string.dialog_entry_feeding_bottles);
    }

    public void addEntity(ListEntity entity)
    {
        Bottle newFeeding = new Bottle(getChild().getId(), entity.getDate(), entity.getAmount());
        // The id returned by the DAO is set on the entity before the superclass receives it, so
        // deleteEntity can later remove the stored row by that id.
        entity.setId(NestleDAO.addBottle(newFeeding));
        super.addEntity(entity);
    }

    /**
     * Removes only the stored row. Unlike deleteEntity, it makes no superclass call.
     */
    @Override
    protected void removeItem(long id)
    {
        NestleDAO.removeBottle(id);
    }

    public void deleteEntity(ListEntity entity)
    {
        NestleDAO.removeBottle(entity.getId());
        super.deleteEntity(entity);
    }

    public void deleteSelectedEntities()
    {
        // The selected ids are read and removed from storage before the superclass call runs.
        NestleDAO.removeBottles(getSelectedEntriesIDs());
        super.deleteSelectedEntities();
    }

    public void deleteEntities()
    {
        NestleDAO.removeBottles(getChild());
        super.deleteEntities();
    }
}
