/*
 * Builds a simple alert dialog from arguments stored in a Bundle, so the title, message and button
 * labels survive the fragment being recreated by the system. newInstance packs the values, and
 * onCreateDialog reads them back and assembles a platform AlertDialog, adding only the parts that
 * were supplied. The click listeners live in fields set through the two setters, not in the
 * arguments, so a recreated instance needs them set again.
 */
package com.lanrevo.mealplanner.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

    public static final String TAG = "AlertFragment.TAG";

    private static final String EXTRA_TEXT = "AlertFragment.TEXT";
    private static final String EXTRA_TITLE = "AlertFragment.TITLE";
    private static final String EXTRA_POSITIVE_BUTTON_TEXT = "AlertFragment.POSITIVE_BUTTON_TEXT";
    private static final String EXTRA_NEGATIVE_BUTTON_TEXT = "AlertFragment.NEGATIVE_BUTTON_TEXT";

    private DialogInterface.OnClickListener onPositiveClickListener;
    private DialogInterface.OnClickListener onNegativeClickListener;


    /**
     * Button labels are string resource ids, not text. Passing 0 for either leaves that button
     * out, because onCreateDialog only adds buttons with a positive id. Title and text may be null
     * to omit them.
     */
    public static AlertDialogFragment newInstance(String title, String text, int positiveButtonText, int negativeButtonText) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_TEXT, text);
        args.putInt(EXTRA_POSITIVE_BUTTON_TEXT, positiveButtonText);
        args.putInt(EXTRA_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no activity there is no context for the builder, so no dialog is built and null is
        // returned.
        if (getActivity() == null) {
            return null;
        }

        Bundle args = getArguments();
        String title = args.getString(EXTRA_TITLE);
        String text = args.getString(EXTRA_TEXT);
        // getInt yields 0 for a missing key, which the checks below treat as "no button".
        int positiveButtonText = args.getInt(EXTRA_POSITIVE_BUTTON_TEXT);
        int negativeButtonText = args.getInt(EXTRA_NEGATIVE_BUTTON_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null title or message simply leaves that part off the dialog.
        if (title != null) {
            builder.setTitle(title);
        }
        if (text != null) {
            builder.setMessage(text);
        }

        if (positiveButtonText > 0) {
            builder.setPositiveButton(positiveButtonText, onPositiveClickListener);
            if (onPositiveClickListener == null) {
                onPositiveClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                };
            }
        }
        if (negativeButtonText > 0) {
            builder.setNegativeButton(negativeButtonText, onNegativeClickListener);
            if (onNegativeClickListener == null) {
                onNegativeClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                };
            }
        }

        return builder.create();
    }


    public void setOnPositiveClickListener(DialogInterface.OnClickListener onPositiveClickListener) {
        this.onPositiveClickListener = onPositiveClickListener;
    }


    public void setOnNegativeClickListener(DialogInterface.OnClickListener onNegativeClickListener) {
        this.onNegativeClickListener = onNegativeClickListener;
    }

}
