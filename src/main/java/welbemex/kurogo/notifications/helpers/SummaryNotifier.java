/*
 * Posts a group summary notification once enough notifications from this app are showing.
 * shouldShowSummary requires Android M or later and the same displayability rule used for single
 * notifications. showSummaryNotification counts active notifications and gives the tap intent a
 * message-center URL with fallbacks. It posts the summary under group '1', the group every built
 * notification joins.
 */
package welbemex.kurogo.notifications.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;
import welbemex.kurogo.url.KgoUrl;

public class SummaryNotifier {
    public static final String LOG_TAG = SummaryNotifier.class.getSimpleName();

    /**
     * The SDK check is repeated here so callers need not guard it, since getActiveNotifications
     * only exists from M onward.
     */
    public static boolean shouldShowSummary(RemoteMessage message) {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
            (NotificationBuilder.isDisplayable(message)));
    }

    public static void showSummaryNotification(KurogoFirebaseListenerService serviceInstance) {
        // Determine if we should display a summary. This will only work on devices
        // running Android M+ (6+). If there are now 4+ current notifications, we'll
        // display a summary.
        NotificationManager mgr = (NotificationManager) KurogoApplication.getInstance().
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The count covers every active notification of the app, including an earlier summary. So
        // three messages plus an already posted summary reach four.
        if ((mgr != null) && (mgr.getActiveNotifications().length >= 4)) {
            Intent intent = new Intent(serviceInstance, NotificationActivity.class);

            // Use the Message Center with a fallback to the base URL
            // for the site or the notification channel ID
            KgoUrl fallbackURL = KgoUrl.create("kgo://web/kurogo_message_center");
            if (fallbackURL != null) {
                intent.putExtra("url", fallbackURL.getExternalUrl());
            } else if (KurogoSite.getBaseUrl() != null) {
                intent.putExtra("url", KurogoSite.getBaseUrl());
            } else {
                intent.putExtra("url", KurogoApplication.getNotificationChannelId());
            }

            Log.d(LOG_TAG, "Summary notification intent URL: " + intent.getStringExtra("url"));

            // A fixed request code 1 and notification id 1 mean each call updates the same intent
            // and replaces the same summary rather than stacking new ones.
            PendingIntent pendingContentIntent = PendingIntent.getActivity(serviceInstance, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(KurogoApplication.getInstance(), KurogoApplication.getNotificationChannelId());
            summaryBuilder.setContentTitle(AppSettings.getSummaryTitle())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(pendingContentIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setGroup("1")
                    .setGroupSummary(true);

            try {
                mgr.notify(1, summaryBuilder.build());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception handling summary notification: " + e.toString());
            }
        }
    }
}
