/*
 * Shows a screen of text fields built from argument arrays of headers, initial values and input
 * types, and hands the edited values back through a FragmentResultCallback. The getters read the
 * arguments on demand. onCreate caches the title, and onCreateView inflates one EditText per
 * header into the profile_fields container. The save button gathers the texts in header order and
 * reports RESULT_OK to the callback, if setCallback supplied one. Save and up navigation both
 * leave through finishFragment.
 */
package com.lanrevo.mealplanner.profile.parent;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.library.R;

import java.util.Arrays;

public class EditFieldsFragment extends NestleBaseFragment {

    private String title;
    private FragmentResultCallback callback;
    private EditText[] fields;

    /**
     * Argument keys. EXTRA_FIELD_VALUES is also the key of the result bundle passed to the
     * callback.
     */
    final static String EXTRA_TITLE = "EditFields.Title";
    final static String EXTRA_FIELD_HEADERS = "EditFields.Headers";
    final static String EXTRA_FIELD_VALUES = "EditFields.Values";
    final static String EXTRA_FIELD_TYPES = "EditFields.Types";

    public static EditFieldsFragment instantiate(Bundle args) {
        EditFieldsFragment fragment = new EditFieldsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public String getTitle() {
        String result = null;
        Bundle args = getArguments();

        if (args != null) {
            // The title key may hold either a string resource id or a literal string. getInt
            // yields 0 when no int is stored there, and then the string under the same key is
            // used. Without arguments the title is null.
            int id = args.getInt(EXTRA_TITLE, 0);

            if (id == 0) {
                result = args.getString(EXTRA_TITLE);
            } else {
                result = getString(id);
            }
        }

        return result;
    }

    public String[] getFieldHeaders() {
        Bundle args = getArguments();

        return (args == null) ? null : args.getStringArray(EXTRA_FIELD_HEADERS);
    }

    public String[] getFieldValues() {
        Bundle args = getArguments();

        return (args == null) ? null : args.getStringArray(EXTRA_FIELD_VALUES);
    }

    public int[] getFieldTypesArray() {
        Bundle args = getArguments();

        return (args == null) ? null : args.getIntArray(EXTRA_FIELD_TYPES);
    }

    /**
     * A single input type shared by every field, stored as an int under the same key as the
     * per-field array. It is 0 without arguments or when no int is stored there.
     */
    public int getFieldTypes() {
        Bundle args = getArguments();

        return (args == null) ? 0 : args.getInt(EXTRA_FIELD_TYPES);
    }

    @Override
    public int getLayoutId() {
        return R.layout.profile_parent_edit_fields;
    }

    @Override
    public String getTitleString() {
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is cached before super.onCreate, so any call to getTitleString made from there
        // already sees it.
        title = getTitle();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        String[] headers = getFieldHeaders();
        String[] values = getFieldValues();
        int[] types = getFieldTypesArray();

        // Without a per-field types array, one is built holding the shared type for every header.
        // For example, three headers and a shared type of 1 give {1, 1, 1}.
        if (types == null) {
            types = new int[headers.length];

            Arrays.fill(types, getFieldTypes());
        }

        ViewGroup fieldList = (ViewGroup) root.findViewById(R.id.profile_fields);

        // fields is indexed like headers, so values and types must have at least as many entries
        // as headers.
        fields = new EditText[headers.length];

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < headers.length; i++) {
            // Inflated with attachToRoot false so the layout params of fieldList are applied; the
            // view is attached by addView below.
            fields[i] = (EditText) layoutInflater
                    .inflate(R.layout.profile_parent_field, fieldList, false);

            fields[i].setInputType(types[i]);
            fields[i].setHint(headers[i]);
            fields[i].setText(values[i]);

            fieldList.addView(fields[i]);
        }

        Button save = (Button) root.findViewById(R.id.button_ok);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values keep the header order, so the caller matches result entry i to header
                // i.
                String[] values = new String[fields.length];

                for (int i = 0; i < fields.length; i++) {
                    values[i] = fields[i].getText().toString();
                }

                Bundle result = new Bundle();

                result.putStringArray(EXTRA_FIELD_VALUES, values);

                if (callback != null) {
                    callback.onFragmentResult(Activity.RESULT_OK, result);
                }

                // The fragment closes even when no callback is set, in which case the edits are
                // dropped.
                finishFragment();
            }
        });

        return root;
    }

    public void setCallback(FragmentResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation leaves without calling the callback, so nothing is returned.
        if (item.getItemId() == android.R.id.home) {
            finishFragment();

            return true;
        }

        return false;
    }

    @Override
    protected void initStageColorBackground(View view) {
        // init color schema
        initStageColorBackground(view, 0);
    }

    /**
     * Pops this fragment off the controller's back stack. When nothing could be popped, the
     * hosting activity is finished instead.
     */
    private void finishFragment() {
        hideKeyboard();

        if (!fragmentController.popBackStackImmediate()){
            getActivity().finish();
        }
    }
}
