/*
 * Builds one tab of the archive screen for a child. The chart_show resource decides whether the
 * pane shows the chart from its layout, or a list of entries with add, delete and purge buttons.
 * Subclasses supply the entries, chart labels, texts and archive type. The list adapter holds the
 * shown entries, and each delete first passes through a confirmation dialog that the owning
 * ArchiveFragment shows. In chart mode the adapter and buttons stay null, so the methods that use
 * them check showChart first.
 */
package com.lanrevo.mealplanner.care.archive.tabs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.generic.android.utils.MetricsUtils;
import com.lanrevo.mealplanner.care.archive.ArchiveAddEntryFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveType;
import com.lanrevo.mealplanner.care.archive.adapters.ArchiveListAdapter;
import com.lanrevo.mealplanner.care.archive.adapters.ListEntity;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.tracking.VSGAITracker;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.lanrevo.mealplanner.widget.ChartView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class TabPane extends LinearLayout {

    /**
     * Number of days shown on the chart. It ends with today, so days older than this are ignored.
     */
    private static final int HISTORY_DAYS = 14;
    /**
     * Spacing between horizontal chart labels, counted back from the last (today's) point.
     */
    private static final int DEFAULT_NOTCH_STEP = 5;

    /**
     * Dialog codes passed to showAlertDialogFragment. Any code other than DIALOG_DELETE_ALL is
     * treated as deleting the selected entries.
     */
    private static final int DIALOG_DELETE_ALL   = 2;
    private static final int DIALOG_DELETE_ENTRY = 3;

    /**
     * Read once in the constructor from R.bool.chart_show, and fixed for the pane's lifetime.
     */
    private final boolean showChart;
    private final ArchiveFragment fragment;
    private final Child child;

    /**
     * Taken from the layout in chart mode. In list mode it is replaced by a detached instance that
     * is never added to the view tree, so it is drawn only through getChartScreenShot.
     */
    private ChartView chartView;
    /**
     * Null in chart mode. In list mode it holds the entries that are shown, selected and deleted.
     */
    private ArchiveListAdapter adapter;

    private ListView listView;
    private Button buttonAdd;
    private LinearLayout buttonsEdit;

    public TabPane(ArchiveFragment fragment, Child child) {
        super(fragment.getActivity());

        this.fragment = fragment;
        this.child = child;

        inflate(fragment.getActivity(), R.layout.archive_pane, this);
        chartView = (ChartView) findViewById(R.id.chart);
        listView = (ListView) findViewById(R.id.list);

        showChart = getResources().getBoolean(R.bool.chart_show);
        // List mode: the adapter and buttons are set up only here, so they stay null when the
        // chart is shown.
        if (!showChart) {
            chartView = new ChartView(getContext());
            // The adapter gets a RemoveItemCallback, which lets it reach the subclass's
            // removeItem.
            adapter = new ArchiveListAdapter(fragment.getActivity(), new RemoveItemCallback());
            adapter.setEntities(getEntities());
            listView.setAdapter(adapter);
            // A transparent selector hides row highlighting until edit mode installs the system
            // selector.
            listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

            buttonsEdit = (LinearLayout) findViewById(R.id.button_group_edit);
            buttonAdd = (Button) findViewById(R.id.button_add);
            buttonAdd.setText(getAddText());
            buttonAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    VSGAITracker.getInstance(getContext()).sendEvent("data", "add_entry", null, null);
                    Bundle arguments = new Bundle();
                    // The add screen learns which archive type to create from the enum ordinal in
                    // its arguments.
                    arguments.putInt(ArchiveType.EXTRA_ARCHIVE_TYPE, getType().ordinal());
                    ArchiveAddEntryFragment fragment = ArchiveAddEntryFragment.instantiate(arguments);
                    fragment.setCallback(new FragmentResultCallback() {
                        @Override
                        public void onFragmentResult(int resultCode, Bundle resultData) {
                            // On RESULT_OK the new entry goes into this list, and the fragment is
                            // told to reselect this tab's type. Any other result leaves the pane
                            // unchanged.
                            if (resultCode == Activity.RESULT_OK) {
                                addEntity((ListEntity) resultData.getSerializable(ArchiveType.EXTRA_RESULT));
                                TabPane.this.fragment.setSelectedType(getType());
                            }
                        }
                    });
                    TabPane.this.fragment.getFragmentController()
                            .addFragmentToStack(fragment, null);
                }
            });

            Button buttonDelete = (Button) buttonsEdit.findViewById(R.id.button_delete);
            Button buttonPurge = (Button) buttonsEdit.findViewById(R.id.button_purge);

            // Must run after buttonAdd is assigned, because initStagedColors colours buttonAdd as
            // well as the buttons passed to it.
            initStagedColors(buttonDelete, buttonPurge);

            buttonDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing selected, pressing delete does nothing and no dialog opens.
                    if (adapter.getSelectedItemsCount() > 0) {
                        TabPane.this.showAlertDialogFragment(DIALOG_DELETE_ENTRY);
                    }
                }
            });
            buttonPurge.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabPane.this.showAlertDialogFragment(DIALOG_DELETE_ALL);
                }
            });
        }
    }

    protected Child getChild() {
        return child;
    }

    public void setEditEnabled(boolean editEnabled) {
        // The listView check alone would not be enough, because listView also exists in chart
        // mode; showChart is what keeps the null adapter and buttons from being touched.
        if (!showChart && listView != null) {
            // Edit mode swaps the add button for the delete and purge group and turns on visible
            // row selection. Leaving edit mode reverses both.
            if (editEnabled) {
                buttonAdd.setVisibility(View.GONE);
                buttonsEdit.setVisibility(View.VISIBLE);
                listView.setSelector(getResources().getDrawable(android.R.drawable.list_selector_background));
            } else {
                buttonAdd.setVisibility(View.VISIBLE);
                buttonsEdit.setVisibility(View.GONE);
                listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            }

            adapter.setEditEnabled(editEnabled);
            adapter.notifyDataSetChanged();
            // Drops any checked rows and the entries' own selected flags, so switching mode never
            // carries a selection over.
            listView.clearChoices();
            for (int i = 0; i < adapter.getCount(); i++) {
                adapter.getItem(i).setSelected(false);
            }
        }
    }

    public void toggleEdit() {
        if (!showChart) {
            setEditEnabled(!isEditEnabled());
        }
    }

    public boolean isEditEnabled() {
        // Short-circuits on showChart, so the adapter is never dereferenced when it is null.
        return !showChart && adapter.isEditEnabled();
    }

    /**
     * Works in two passes. First it sums valueOf per calendar day. For example, two entries on the
     * same day worth 2 and 3 become one key worth 5. Then it builds exactly HISTORY_DAYS
     * consecutive days ending today, filling any day with no entries with 0. The returned flag is
     * the chart's own readiness after values, boundaries and labels are set.
     */
    protected boolean initChart(ArrayList<? extends ListEntity> listEntities) {

        // SimpleDate compares only year, month and day, so entries at different times on one day
        // share a key.
        LinkedHashMap<SimpleDate, Float> accumulatedHash = new LinkedHashMap<SimpleDate, Float>();
        for (ListEntity listEntity : listEntities) {
            SimpleDate simpleDate = new SimpleDate(listEntity.getDate().getTime());
            Float value = accumulatedHash.get(simpleDate);
            if (value == null) {
                value = listEntity.valueOf();
            } else {
                value += listEntity.valueOf();
            }
            accumulatedHash.put(simpleDate, value);
        }

        LinkedHashMap<SimpleDate, Float> accumulatedValueHash = new LinkedHashMap<SimpleDate, Float>();
        GregorianCalendar today = new GregorianCalendar();

        // Moving back 14 days and then adding one day before each use gives the days from today-13
        // through today. The start day itself is never used.
        today.add(Calendar.DATE, -HISTORY_DAYS);
        for (int i = 0; i < HISTORY_DAYS; i++) {
            today.add(Calendar.DATE, 1);
            SimpleDate simpleDate = new SimpleDate(today.getTimeInMillis());
            Float value;
            if ((value = accumulatedHash.get(simpleDate)) == null) {
                value = 0f;
            }
            accumulatedValueHash.put(simpleDate, value);
        }

        // The array always has HISTORY_DAYS points, because the loop above inserts one distinct
        // day per pass.
        ChartView.Point[] points = new ChartView.Point[accumulatedValueHash.size()];

        Map<String, Float> horizontalMap = new HashMap<String, Float>();
        DateFormat chartSdf = new SimpleDateFormat(getResources().getString(R.string.chart_date_format));

        Set<Entry<SimpleDate, Float>> temporals = accumulatedValueHash.entrySet();

        int position = 0;

        int length = accumulatedValueHash.size();

        for (Entry<SimpleDate, Float> entry : temporals) {
            points[position] = new ChartView.Point();
            points[position].x = position;
            points[position].y = entry.getValue();
            // Counts positions from the end, so today always gets a label. With length 14 and a
            // step of 5, labels fall at positions 13, 8 and 3.
            if (((length - position - 1) % DEFAULT_NOTCH_STEP) == 0) {
                // The label text is the day formatted with the chart_date_format string, and the
                // label is placed at that point's x.
                horizontalMap.put(entry.getKey().toString(chartSdf), (float) position);
            }
            position++;
        }

        Map<String, Float> verticalMap = getChartLabels();

        // One unit of padding on each side: x runs from -1 to 14, while points sit at 0 to 13.
        Float leftValue = -1f;
        Float rightValue = (float) length;

        Float topValue = null;
        Float bottomValue = 0f;

        // The chart top is the largest vertical label value the subclass supplies, not the largest
        // data point. If getChartLabels is empty, topValue stays null.
        for (Entry<String, Float> entry : verticalMap.entrySet()) {
            if ((topValue == null) || (topValue < (entry.getValue()))) {
                topValue = entry.getValue();
            }
        }

        chartView.setValues(points);
        chartView.setBoundaries(leftValue, rightValue, bottomValue, topValue);
        chartView.setLabels(horizontalMap, verticalMap);

        return chartView.isReady();
    }

    /**
     * Reloads the entries from the subclass on every call, rather than reading the adapter.
     */
    public boolean initChart() {
        return initChart(getEntities());
    }

    public void refreshChart() {
        // Redraws only when the chart reports itself ready after the new data is set.
        if (initChart()) {
            chartView.invalidate();
        }
    }

    public String getMessageText() {
        StringBuilder result = new StringBuilder(getResources().getString(getMessageStartResourceId()));
        DateFormat dateInstance = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeInstance = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        ListAdapter adapter = listView.getAdapter();
        // In chart mode the list has no adapter, and the message is the beginning text alone.
        for (int i = 0; !showChart && i < adapter.getCount(); i++) {
            // Each line reads "short date, short time, text" and is built from the adapter's
            // current order.
            ListEntity data = (ListEntity) adapter.getItem(i);
            result.append("\n");
            result.append(dateInstance.format(data.getDate())).append(", ");
            result.append(timeInstance.format(data.getDate())).append(", ");
            result.append(data.toString(fragment.getActivity()));
        }
        return result.toString();
    }

    /**
     * Returns null once the fragment has no activity. Otherwise it lays the chart out at the size
     * returned by MetricsUtils.setLandscape and paints it onto a white ARGB_8888 bitmap. The
     * explicit measure and layout calls are needed because in list mode the chart view never goes
     * through a layout pass.
     */
    public Bitmap getChartScreenShot() {
        Bitmap chartScreenShot;
        Activity context = fragment.getActivity();
        if (context == null) {
            chartScreenShot = null;
        } else {
            Point fullDisplaySize = MetricsUtils.setLandscape(MetricsUtils.getFullDisplaySize(context));
            chartScreenShot = Bitmap.createBitmap(fullDisplaySize.x, fullDisplaySize.y,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(chartScreenShot);
            chartView.measure(fullDisplaySize.x, fullDisplaySize.y);
            chartView.layout(0, 0, fullDisplaySize.x, fullDisplaySize.y);
            canvas.drawColor(Color.WHITE);
            chartView.draw(canvas);
        }
        return chartScreenShot;
    }

    public abstract ArchiveType getType();

    protected abstract int getMessageStartResourceId();

    protected abstract ArrayList<? extends ListEntity> getEntities();

    protected abstract int getAddText();

    /**
     * Keys are label texts and values their vertical positions. The largest value also sets the
     * chart's top boundary.
     */
    protected abstract HashMap<String, Float> getChartLabels();

    protected abstract int getMessageDeleteResourceId();

    /**
     * Reached through RemoveItemCallback when the adapter removes an entry by id.
     */
    protected abstract void removeItem(long id);

    public ArchiveFragment getFragment() {
        return fragment;
    }

    /**
     * Adding then sorting by ListEntity.REVERSE keeps the list ordered however many entries are
     * added.
     */
    public void addEntity(ListEntity entity) {
        if (!showChart) {
            adapter.add(entity);
            adapter.sort(ListEntity.REVERSE);
            adapter.notifyDataSetChanged();
        }
    }

    public void deleteEntity(ListEntity item) {
        if (!showChart) {
            adapter.remove(item);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null in chart mode and an empty array when nothing is selected. The order follows
     * the adapter's getSelectedItems.
     */
    public long[] getSelectedEntriesIDs() {
        long[] ids;
        if (showChart) {
            ids = null;
        } else {
            ArrayList<ListEntity> selectedItems = adapter.getSelectedItems();
            ids = new long[selectedItems.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = selectedItems.get(i).getId();
            }
        }
        return ids;
    }

    /**
     * Both delete methods change only the adapter's contents, then refresh the list.
     */
    public void deleteSelectedEntities() {
        if (!showChart) {
            adapter.removeSelectedItems();
            adapter.notifyDataSetChanged();
        }
    }

    public void deleteEntities() {
        if (!showChart) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null in chart mode. For a single delete, the plural form is chosen by the selected
     * count, which is passed both as the quantity and as the first format argument, followed by
     * the category. That phrase is then placed into dialog_delete_entries_fmt.
     */
    private String composeDeleteDialog(boolean deleteAll) {
        String dialogText;
        if (showChart) {
            dialogText = null;
        } else {
            String category = fragment.getString(getMessageDeleteResourceId());
            if (deleteAll) {
                dialogText = fragment.getString(R.string.dialog_delete_all_entries_fmt, category);
            } else {
                int selectedItemCount = adapter.getSelectedItemsCount();
                String entries = getResources().getQuantityString(R.plurals.dialog_entry, selectedItemCount, selectedItemCount, category);
                dialogText = String.format(fragment.getString(R.string.dialog_delete_entries_fmt), entries);
            }
        }
        return dialogText;
    }

    /**
     * Confirming runs the matching delete and then leaves edit mode. Cancelling only leaves edit
     * mode, so either choice ends editing and clears the selection.
     */
    public void showAlertDialogFragment(int code) {
        if (!showChart) {
            String alertMessage;
            if (code == DIALOG_DELETE_ALL) {
                alertMessage = composeDeleteDialog(true);
            } else {
                alertMessage = composeDeleteDialog(false);
            }

            DialogInterface.OnClickListener onPositiveButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteEntities(code);
                    setEditEnabled(false);
                }
            };

            DialogInterface.OnClickListener onNegativeButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setEditEnabled(false);
                }
            };

            fragment.showAlertDialogFragment(alertMessage, onPositiveButtonClickListener, onNegativeButtonClickListener);
        }
    }

    /**
     * Chooses between clearing every entry and removing only the selected ones, using the same
     * code as the dialog.
     */
    private void deleteEntities(int code) {
        if (!showChart) {
            if (code == DIALOG_DELETE_ALL) {
                deleteEntities();
            } else {
                deleteSelectedEntities();
            }
        }
    }

    /**
     * A calendar-day key. equals and hashCode use the same three fields, so it works as a HashMap
     * key. The calendar keeps the original time of day, which only affects toString.
     */
    private static class SimpleDate implements Comparable<SimpleDate> {
        private final GregorianCalendar calendar = new GregorianCalendar();
        private final int year;
        private final int month;
        private final int dayOfMonth;

        public SimpleDate(long timeInMillis) {
            calendar.setTimeInMillis(timeInMillis);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public String toString(DateFormat dateFormat) {
            return dateFormat.format(calendar.getTime());
        }

        @Override
        public int compareTo(SimpleDate another) {
            // Subtraction cannot overflow here, because years, months and days are all small ints.
            int result = year - another.year;
            if (result == 0) {
                result = month - another.month;
                if (result == 0) {
                    result = dayOfMonth - another.dayOfMonth;
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if ((o == null) || (getClass() != o.getClass())) {
                result = false;
            } else {
                SimpleDate that = (SimpleDate) o;
                if (dayOfMonth != that.dayOfMonth) {
                    result = false;
                } else if (month != that.month) {
                    result = false;
                } else if (year != that.year) {
                    result = false;
                } else {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int result = year;
            result = 31 * result + month;
            result = 31 * result + dayOfMonth;
            return result;
        }
    }

    /**
     * Reads the child's stage from the backend country's stage list, turns it into an index, and
     * colours every given button and buttonAdd with that stage's colours.
     */
    private void initStagedColors(Button... buttons) {
        List<Country.Stage> stages = BackendData.getData().getCountry().getStages();
        Country.Stage stageDescription = CountryUtils.getStageDescription(stages, child);
        int stageIndex = CountryUtils.getStageIndex(stageDescription);
        UIUtils.setStagedButtonColors(getContext(), stageIndex, buttonAdd);
        for (Button button : buttons) {
            UIUtils.setStagedButtonColors(getContext(), stageIndex, button);
        }
    }

    /**
     * Given to the adapter in the constructor. Each call sends a delete_entry tracking event, then
     * hands the id to the subclass's removeItem.
     */
    public class RemoveItemCallback {
        public void removeItem(long id) {
            VSGAITracker.getInstance(getContext()).sendEvent("data", "delete_entry", null, null);
            TabPane.this.removeItem(id);
        }
    }

}
