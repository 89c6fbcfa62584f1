package com.generic.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

public final class NotificationUtils {

    /**
     * This Handler is bound to the main looper, so work posted from background threads runs on the
     * UI thread.
     */
    private static final Handler HANDLER;

    static {
        HANDLER = new Handler(Looper.getMainLooper());
    }

    /**
     * Must be set through init before toast(String) or toast(int), since getContext dereferences
     * it.
     */
    private static ContextProvider contextProvider;

    private static int lastId;

    private NotificationUtils() {
        throw new UnsupportedOperationException();
    }

    public static void init(ContextProvider contextProvider) {
        NotificationUtils.contextProvider = contextProvider;
    }

    private static Context getContext() {
        return contextProvider.getContext();
    }

    /**
     * Returns the value before incrementing, so the first id handed out is 0.
     */
    public static int getFreshId() {
        return lastId++;
    }

    private static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Sends given <code>notification</code>.
     */
    private static void post(final Context context, final Notification notification, final int notificationId) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On the main thread notify runs immediately. Otherwise it is queued on the main handler
        // and runs after this method has returned.
        if (isMainThread()) {
            notificationManager.notify(notificationId, notification);
        } else {
            HANDLER.post(new Runnable() {

                @Override
                public void run() {
                    notificationManager.notify(notificationId, notification);
                }
            });
        }
    }

    private static Notification compose(Context context, Intent intent, String message, int notificationId, int... flags) {
        int iconId = context.getApplicationInfo().icon;
        Notification notification = new Notification(iconId, message, System.currentTimeMillis());
        // Each given flag is OR-ed into the notification's flags. Passing no flags leaves them
        // unchanged.
        for (int flag : flags) {
            notification.flags |= flag;
        }
        // The notification's id is the request code, so FLAG_CANCEL_CURRENT cancels only the
        // PendingIntent of an earlier notification with the same id, and the new intent's extras
        // take effect.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, context.getApplicationInfo().loadLabel(context.getPackageManager()), message, pendingIntent);
        // Sound is added on top of any defaults already set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        return notification;
    }

    /**
     * Assembles <code>notification</code> using the <code>notificationId</code> and <code>text</code> and sends it.
     * If <code>flags</code> were given appends them to the notification.
     *
     * @param context        the application's context which sends the notification.
     * @param intent         the intent to be started when user clicks the notification.
     * @param text           the notification's text.
     * @param notificationId the notification's id to refer back to.
     */
    public static void postNotification(Context context, Intent intent, String text, int notificationId, int... flags) {
        Notification notification = compose(context, intent, text, notificationId, flags);
        post(context, notification, notificationId);
    }

    public static void postNotification(Context context, Intent intent, RemoteViews contentView, int notificationId, int... flags) {
        // A null message means no ticker or content text. The custom RemoteViews replaces the
        // content view.
        Notification notification = compose(context, intent, null, notificationId, flags);
        notification.contentView = contentView;
        post(context, notification, notificationId);
    }

    /**
     * Shows toast message using the given context and text resource.
     */
    public static void toast(Context context, int textId, int duration) {
        toast(context, context.getResources().getString(textId), duration);
    }

    /**
     * Shows toast message using the given context and text.
     */
    public static void toast(final Context context, final String message, final int duration) {
        // Toasts are always shown on the main thread, either directly or through the main handler.
        if (isMainThread()) {
            Toast.makeText(context, message, duration).show();
        } else {
            HANDLER.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, message, duration).show();
                }
            });
        }
    }

    public static void toast(String message) {
        NotificationUtils.toast(getContext(), message, Toast.LENGTH_SHORT);
    }

    public static void toast(int textId) {
        NotificationUtils.toast(getContext(), textId, Toast.LENGTH_SHORT);
    }
}
