/*
 * Lists one child's nappies for an archive tab. getEntities reads them through NestleDAO, sorts
 * them and wraps each as a NappieEntity holding its bump id, a flag for whether that bump id is
 * positive, and the child id. addEntity inserts one nappy per unit of amount, links each one to
 * the same bump id and lists a new entity for every insert. Deletions reach NestleDAO before the
 * TabPane list.
 */
package com.lanrevo.mealplanner.care.archive.tabs;

import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveType;
import com.lanrevo.mealplanner.care.archive.adapters.ListEntity;
import com.lanrevo.mealplanner.care.archive.adapters.NappieEntity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.Nappy;
import com.lanrevo.mealplanner.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NappiesTab extends TabPane
{
    private static final float[] DEFAULT_LABELS = {3.0f, 6.0f, 9.0f};

    public NappiesTab(final ArchiveFragment fragment, Child child)
    {
        super(fragment, child);
    }

    @Override
    protected ArrayList<NappieEntity> getEntities()
    {
        Child child = getChild();
        List<Nappy> nappies = NestleDAO.getNappies(child);
        ArrayList<NappieEntity> listEntitys = new ArrayList<NappieEntity>();

        // Sorts in place by Nappy's natural order before wrapping.
        Collections.sort(nappies);

        for (Nappy nappy : nappies)
        {
            // Example: bump id 7 gives the flag 1, while bump id 0 gives the flag 0 and still
            // passes 0 as the bump id.
            long bumpId = nappy.getBumpId();
            listEntitys.add(new NappieEntity(getFragment().getFragmentController(), nappy.getId(),
                    nappy.getTime(), bumpId > 0 ? 1 : 0, bumpId, child.getId()));
        }

        return listEntitys;

    }

    @Override
    protected HashMap<String, Float> getChartLabels()
    {
        HashMap<String, Float> chartLabels = new HashMap<String, Float>();
        for (float value : DEFAULT_LABELS)
        {
            // Example: 9.0f gives the key "9" and the value 9.0f.
            chartLabels.put(String.valueOf((int) value), value);
        }
        return chartLabels;
    }

    public int getAddText()
    {
        return (R.string.archive_add_nappie);
    }

    public ArchiveType getType()
    {
        return (ArchiveType.TYPE_NAPPIE);
    }

    @Override
    protected int getMessageStartResourceId()
    {
        return (R.string.archive_message_nappies_beginning_text);
    }

    @Override
    protected int getMessageDeleteResourceId()
    {
        return (R.string.dialog_entry_nappies);
    }

    public void addEntity(ListEntity entity)
    {
        // An amount of 2 stores two nappies with the same date and bump id. An amount of 0 or less
        // stores none.
        for (int i = 0; i < entity.getAmount(); i++)
        {
            // This cast throws ClassCastException for any other ListEntity type, but only once the
            // loop runs, so an amount of 0 or less never reaches it.
            long bumpId = ((NappieEntity) entity).getBumpId();
            Nappy nappy = new Nappy(getChild().getId(), entity.getDate(), bumpId);

            long id = NestleDAO.addNappy(nappy);

            // Lists a new entity carrying the DAO id, flagged as getEntities flags it. The caller's
            // entity is left without an id.
            super.addEntity(new NappieEntity(getFragment().getFragmentController(), id, entity
                    .getDate(), bumpId > 0 ? 1 : 0, bumpId, getChild().getId()));
        }
    }

    @Override
    protected void removeItem(long id)
    {
        NestleDAO.removeNappy(id);
    }

    public void deleteEntity(ListEntity entity)
    {
        NestleDAO.removeNappy(entity.getId());
        super.deleteEntity(entity);
    }

    public void deleteSelectedEntities()
    {
        // Reads the selected ids and deletes them in storage before the superclass call runs.
        NestleDAO.removeNappies(getSelectedEntriesIDs());
        super.deleteSelectedEntities();
    }

    public void deleteEntities()
    {
        // Removes all of this child's stored nappies, then lets the superclass clear its list.
        NestleDAO.removeNappies(getChild());
        super.deleteEntities();
    }
}
