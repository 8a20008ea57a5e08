/*
 * Turns a Firebase data message into the content of a notification builder. isDisplayable decides
 * whether a message qualifies: it must come from the app's notification source and carry a
 * non-empty title. buildNotification reads title, body, url and image_url from the data map. It
 * points the tap intent at NotificationActivity with a URL, then picks either a themed big-picture
 * layout with a downloaded image or a big-text style. The caller owns the builder and posts the
 * notification afterward.
 */
package welbemex.kurogo.notifications.helpers;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Map;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;
import welbemex.kurogo.url.KgoUrl;

// Helper class to build a notification object
public class NotificationBuilder {
    public static final String LOG_TAG = NotificationBuilder.class.getSimpleName();

    /* Determines if a notification should be displayed to the user:
       This depends on the FROM and TITLE values in the notification */
    public static boolean isDisplayable(RemoteMessage message) {
        // A null message, a sender other than the notification source, or a missing or empty title
        // all fall through to false.
        if (null != message) {
            String from = message.getFrom();
            Map<String, String> data = message.getData();

            if (KurogoApplication.getNotificationSource().equals(from)) {
                String title = data.get("title");
                if (!TextUtils.isEmpty(title)) {
                    return true;
                }
            }
        }
        return false;
    }

    /* Fills the builder with the notification's content, intent and style */
    public static void buildNotification(KurogoFirebaseListenerService serviceInstance, NotificationCompat.Builder builder, RemoteMessage message) {
        // Title and body can be null here; only a caller that checked isDisplayable first is sure
        // to have a non-empty title.
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String text = data.get("body");
        String url = data.get("url");

        Intent intent = new Intent(serviceInstance, NotificationActivity.class);

        // If one wasn't given, use the Message Center with a fallback to the base URL
        // for the site or the notification channel ID
        if (TextUtils.isEmpty(url)) {
            KgoUrl fallbackURL = KgoUrl.create("kgo://web/kurogo_message_center");
            if (fallbackURL != null) {
                intent.putExtra("url", fallbackURL.getExternalUrl());
            } else if (KurogoSite.getBaseUrl() != null) {
                intent.putExtra("url", KurogoSite.getBaseUrl());
            } else {
                intent.putExtra("url", KurogoApplication.getNotificationChannelId());
            }
        }

        // The id serves as the PendingIntent request code. With FLAG_UPDATE_CURRENT, intents for
        // different ids stay separate, while a repeated explicit id replaces the earlier intent's
        // url extra.
        int id = KurogoFirebaseListenerService.computeNotificationId(message);

        // This runs after the fallback block, which only writes when url is empty, so exactly one
        // url extra is ever set.
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        PendingIntent pendingContentIntent = PendingIntent.getActivity(serviceInstance, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(title)
                .setContentIntent(pendingContentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setGroup("1");

        if (data.containsKey("image_url")) {
            RemoteViews bigPictureView;
            bigPictureView = new RemoteViews(serviceInstance.getPackageName(), R.layout.notification_big_picture);
            SiteTheme siteTheme = KurogoSite.getSiteTheme();
            boolean applyDarkBackground = false;

            if (siteTheme != null) {
                // The match ignores case, so a style such as 'Dark' or 'darkIcons' selects the
                // dark background.
                if ((!TextUtils.isEmpty(siteTheme.navbarIconStyle)) &&
                        (siteTheme.navbarIconStyle.toLowerCase().contains("dark"))) {
                    applyDarkBackground = true;
                }
            }

            // With no site theme, the layout's own background is left as inflated.
            if (siteTheme != null) {
                if (applyDarkBackground) {
                    bigPictureView.setInt(R.id.status_bar_latest_event_content, "setBackgroundResource", R.drawable.bg_browser_btn_dk);
                } else {
                    bigPictureView.setInt(R.id.status_bar_latest_event_content, "setBackgroundResource", R.drawable.bg_browser_btn);
                }
            }

            bigPictureView.setTextViewText(R.id.title, title);
            bigPictureView.setTextViewText(R.id.text, text);

            // If the download throws, no BigPictureStyle is set and the icon keeps its layout
            // default, but the custom view with title and text is still attached below.
            try {
                // The image is loaded synchronously on the calling thread
                Bitmap bitmap = Picasso.get().load(data.get("image_url")).get();
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(bitmap);
                builder.setStyle(bigPictureStyle);
                bigPictureView.setImageViewBitmap(R.id.icon, bitmap);
                if (data.containsKey("image_alt_text")) {
                    bigPictureView.setContentDescription(R.id.icon, data.get("image_alt_text"));
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception retrieving notification image: " + e.toString());
                e.printStackTrace();
            }
            // The themed layout, with its title, text and alt text, is the expanded view
            builder.setCustomBigContentView(bigPictureView);
        } else {
            // Without an image, the full body is shown when the notification is expanded, not just
            // the one-line content text.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }
    }
}
