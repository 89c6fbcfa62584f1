/*
 * Shows a progress dialog while an AsyncTaskLoader does background work, and passes the loader's
 * progress and message updates to the dialog through a Handler. A subclass creates a
 * ProgressLoader and calls init before the fragment is shown; init gives the loader this
 * fragment's handler and stores style, number format and message as arguments. onActivityCreated
 * retains the instance and starts the loader, onCreateDialog builds the dialog, and handler
 * messages update it as the work proceeds. On completion the subclass's onLoadComplete runs and
 * the dialog is dismissed; cancelling the dialog cancels the loader and calls onLoadCancelled.
 */
package com.lanrevo.mealplanner.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

public abstract class ProgressDialogFragment<T> extends DialogFragment implements LoaderManager.LoaderCallbacks<T>, DialogInterface.OnCancelListener {

    public static final String EXTRA_MESSAGE_CONTENT = "ProgressDialog.Message";
    public static final String EXTRA_PROGRESS_STYLE = "ProgressDialog.Style";
    public static final String EXTRA_PROGRESS_FORMAT = "ProgressDialog.Format";


    /**
     * Created without a Looper, so it is bound to the thread that constructs the fragment; loader
     * threads send Messages here, and the dialog is only touched on that thread. Messages arriving
     * before the dialog exists are dropped.
     */
    private final Handler handler = new Handler() {


        // Tracks whether the number format is applied, so setProgressNumberFormat is only called
        // when switching between a known and an unknown maximum.
        private boolean showFormat = false;

        @Override
        public void handleMessage(Message msg) {
            if (dialog == null) {
                return;
            }

            switch (msg.what) {
                case ProgressLoader.CODE_PROGRESS:
                    setProgress(msg);
                    break;

                case ProgressLoader.CODE_MESSAGE:
                    dialog.setMessage(ProgressLoader.getText(msg));
                    break;

                default:
                    // do nothing
                    break;
            }
        }


        private void setProgress(Message msg) {
            // Only the horizontal style has a bar to update. A maximum of 0 or less means the
            // total is unknown, so the number text is hidden and max and progress stay as they
            // were. For example, 3 of 10 applies the format once and sets max 10 and progress 3; a
            // later 0 of 0 hides the number again.
            if (style == ProgressDialog.STYLE_HORIZONTAL) {
                final int maximum = ProgressLoader.getProgressMaximum(msg);
                final int current = ProgressLoader.getProgressCurrent(msg);

                if (maximum <= 0) {
                    if (!TextUtils.isEmpty(format) && showFormat && isHoneycomb()) {
                        dialog.setProgressNumberFormat(null);
                        showFormat = false;
                    }
                } else {
                    if (!TextUtils.isEmpty(format) && !showFormat && isHoneycomb()) {
                        dialog.setProgressNumberFormat(format);
                        showFormat = true;
                    }

                    dialog.setMax(maximum);
                    dialog.setProgress(current);
                }
            }
        }
    };
    private String format;
    private int style;
    private ProgressDialog dialog;
    protected ProgressLoader<T> loader;


    private static boolean isHoneycomb() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }


    protected void init(ProgressLoader<T> loader, int style, String format, String message) {
        this.loader = loader;
        this.loader.setHandler(handler);

        Bundle extras = new Bundle();
        extras.putInt(EXTRA_PROGRESS_STYLE, style);
        extras.putString(EXTRA_PROGRESS_FORMAT, format);
        extras.putString(EXTRA_MESSAGE_CONTENT, message);
        setArguments(extras);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the loader field and handler across configuration changes,
        // so the running load carries on with the same fragment.
        setRetainInstance(true);
        if (loader == null) {
            // Restored by the system after the process ended: init() never ran, the work is gone.
            dismiss();
            return;
        }
        // With id 0, onCreateLoader runs only when the LoaderManager has no loader with that id
        // yet, so a retained fragment does not restart the work.
        getLoaderManager().initLoader(0, loader.getArguments(), this);
    }


    @Override
    public ProgressDialog onCreateDialog(Bundle savedInstanceState) {
        style = getArguments().getInt(EXTRA_PROGRESS_STYLE);
        format = getArguments().getString(EXTRA_PROGRESS_FORMAT);
        String message = getArguments().getString(EXTRA_MESSAGE_CONTENT);

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        // When a format is given, the number text starts as an empty format, so nothing shows
        // until the first update with a positive maximum installs the real format.
        if (style == ProgressDialog.STYLE_HORIZONTAL && !TextUtils.isEmpty(format) && isHoneycomb()) {
            dialog.setProgressNumberFormat("");
        }
        dialog.setProgressStyle(style);
        dialog.setOnCancelListener(this);
        dialog.show();

        return dialog;
    }


    @Override
    public void onDestroyView() {
        if ((getDialog() != null) && (getRetainInstance())) {
            // keep a retained dialog from being dismissed on configuration change
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }


    @Override
    public Loader<T> onCreateLoader(int id, Bundle args) {
        // forceLoad starts the background work at once instead of waiting for onStartLoading.
        loader.forceLoad();
        return loader;
    }


    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
        // The result goes to the subclass first; the handler is then cleared so the loader sends
        // no further progress messages.
        onLoadComplete(data);
        ((ProgressLoader<?>) loader).setHandler(null);
        hideDialog();
    }


    protected abstract void onLoadCancelled();


    protected abstract void onLoadComplete(T data);


    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag is set as well as cancelling the load, so loadInBackground code can poll
        // isCancelled and stop early.
        loader.cancelLoad();
        loader.setCancelled(true);
        onLoadCancelled();
    }


    @Override
    public void onLoaderReset(Loader<T> loader) {
        // do nothing
    }


    /**
     * Dismissal is posted to the handler rather than called directly, so it runs after the current
     * loader callback has returned.
     */
    private void hideDialog() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        });
    }


    public static abstract class ProgressLoader<T> extends AsyncTaskLoader<T> {

        private static final int CODE_PROGRESS = 1;
        private static final int CODE_MESSAGE = 2;
        private Handler handler;
        private boolean isCancelled = false;
        private Bundle arguments;


        public ProgressLoader(Context context) {
            super(context);
        }


        public Bundle getArguments() {
            return arguments;
        }


        public void setArguments(Bundle args) {
            arguments = args;
        }


        protected void setHandler(Handler handler) {
            this.handler = handler;
        }


        /**
         * Progress messages carry the current value in arg1 and the maximum in arg2, as filled in
         * by publishProgress.
         */
        public static int getProgressCurrent(Message msg) {
            return msg.arg1;
        }


        public static int getProgressMaximum(Message msg) {
            return msg.arg2;
        }


        public static String getText(Message msg) {
            Bundle data = msg.getData();
            return (data == null) ? null : data.getString(EXTRA_MESSAGE_CONTENT);
        }


        /**
         * Takes a Message from the shared pool and resets both int arguments, so a reused message
         * carries no stale values.
         */
        private static Message getMessage(int action) {
            Message msg = Message.obtain();
            msg.what = action;
            msg.arg1 = 0;
            msg.arg2 = 0;

            return msg;
        }


        /**
         * Both publish methods do nothing while no handler is set, which is before init and after
         * onLoadFinished has cleared it.
         */
        protected void publishMessage(String msg) {
            if (handler != null) {
                Bundle data = new Bundle();
                data.putString(EXTRA_MESSAGE_CONTENT, msg);

                Message message = getMessage(CODE_MESSAGE);
                message.setData(data);
                handler.sendMessage(message);
            }
        }


        protected void publishProgress(int progress, int maximum) {
            if (handler != null) {
                Message msg = getMessage(CODE_PROGRESS);
                msg.arg1 = progress;
                msg.arg2 = maximum;
                handler.sendMessage(msg);
            }
        }


        public boolean isCancelled() {
            return isCancelled;
        }


        public void setCancelled(boolean cancelled) {
            this.isCancelled = cancelled;
        }
    }
}
