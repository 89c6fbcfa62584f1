/*
 * Lists one child's breast feedings for an archive tab, following the bottle tab's pattern.
 * getEntities reads them through NestleDAO, sorts them and wraps each as a BreastFeedingEntity
 * holding its id, time, duration and the choice's ordinal. addEntity reverses this: it reads the
 * entity's amount as a duration and turns its add value back into a BreastFeeding.Choice. The two
 * directions therefore rely on ordinal and Choice.get matching. Deletions reach NestleDAO before
 * the TabPane list.
 */
package com.lanrevo.mealplanner.care.archive.tabs;

import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveType;
import com.lanrevo.mealplanner.care.archive.adapters.BreastFeedingEntity;
import com.lanrevo.mealplanner.care.archive.adapters.ListEntity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BreastPane extends TabPane
{
    /**
     * Reference values for the chart. They become the plain keys "15", "30" and "45" with no
     * resource formatting.
     */
    private static final float[] DEFAULT_LABELS = {15.0f, 30f, 45.f};

    public BreastPane(final ArchiveFragment fragment, Child child)
    {
        super(fragment, child);
    }

    @Override
    protected ArrayList<BreastFeedingEntity> getEntities()
    {
        List<BreastFeeding> feedings = NestleDAO.getBreastFeedings(getChild());
        ArrayList<BreastFeedingEntity> listEntitys = new ArrayList<BreastFeedingEntity>();

        Collections.sort(feedings);

        for (BreastFeeding feeding : feedings)
        {
            // The choice is passed as its enum ordinal. addEntity maps it back with
            // Choice.get(entity.getAdd()).
            listEntitys.add(new BreastFeedingEntity(feeding.getId(), feeding.getTime(), feeding
                    .getDuration(), feeding.getChoice().ordinal()));
        }

        return listEntitys;
    }

    @Override
    protected HashMap<String, Float> getChartLabels()
    {
        HashMap<String, Float> chartLabels = new HashMap<String, Float>();
        for (float value : DEFAULT_LABELS)
        {
            // Example: 45.f gives the key "45" and the value 45.0f. Unlike the bottle tab, no unit
            // text is added.
            chartLabels.put(String.valueOf((int) value), value);
        }
        return chartLabels;
    }

    public int getAddText()
    {
        return (R.string.archive_add_breast);
    }

    public ArchiveType getType()
    {
        return (ArchiveType.TYPE_BREAST);
    }

    @Override
    protected int getMessageStartResourceId()
    {
        return (R.string.archive_message_breasts_beginning_text);
    }

    @Override
    protected int getMessageDeleteResourceId()
    {
        return (R.string.dialog_entry_feeding_breasts);
    }

    public void addEntity(ListEntity entity)
    {
        // Here the entity's amount carries the duration, matching the position where getEntities
        // passes getDuration.
        BreastFeeding newFeeding = new BreastFeeding(getChild().getId(), entity.getDate(), entity
                .getAmount(), BreastFeeding.Choice.get(entity.getAdd()));

        // The DAO id is stored on the entity before the superclass call, so a later deleteEntity
        // targets the stored row.
        entity.setId(NestleDAO.addBreastFeeding(newFeeding));
        super.addEntity(entity);
    }

    @Override
    protected void removeItem(long id)
    {
        NestleDAO.removeBreastFeeding(id);
    }

    public void deleteEntity(ListEntity entity)
    {
        NestleDAO.removeBreastFeeding(entity.getId());
        super.deleteEntity(entity);
    }

    public void deleteSelectedEntities()
    {
        // Reads the selected ids and deletes them in storage before the superclass call runs.
        NestleDAO.removeBreastFeedings(getSelectedEntriesIDs());
        super.deleteSelectedEntities();
    }

    public void deleteEntities()
    {
        // Removes every stored feeding for this child first, then lets the superclass clear its
        // entries.
        NestleDAO.removeBreastFeedings(getChild());
        super.deleteEntities();
    }
}
