package welbemex.kurogo.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.zip.CRC32;

import welbemex.kurogo.R;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.notifications.helpers.NotificationBuilder;
import welbemex.kurogo.notifications.helpers.NotificationDebug;
import welbemex.kurogo.notifications.helpers.NotificationIntents;
import welbemex.kurogo.notifications.helpers.SummaryNotifier;

/**
 * Receives Firebase token refreshes and incoming messages; messages from the notification source
 * tagged "modo-communicate" are shown, all others are rebroadcast locally.
 */
public class KurogoFirebaseListenerService extends FirebaseMessagingService {
	public static final String LOG_TAG = KurogoFirebaseListenerService.class.getSimpleName();

	/* Called when a push notification token has been generated/refreshed */
	@Override
	public final void onNewToken(String token) {
		// The token is stored before the channel work so it is saved even if channel setup throws.
		AppSettings.setValue("notifications.gcm.token", token);

		// Create the notification channel if it doesn't already exist
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) this.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            String channelId = KurogoApplication.getNotificationChannelId();
            if (mgr != null) {
                // Channel settings are fixed once created, so an existing channel is left
                // untouched rather than recreated.
                if (mgr.getNotificationChannel(channelId) == null) {
                    // Create a name for the channel that the user will see in their settings
                    String name = getString(R.string.channel_name);

                    // Create the channel object. We'll allow high priority and vibration
                    NotificationChannel channel = new NotificationChannel(
                            channelId,
                            name,
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    channel.enableLights(true);
                    channel.setLightColor(Color.WHITE);
                    channel.enableVibration(true);
                    channel.setShowBadge(true);

                    // Request creation of the channel
                    mgr.createNotificationChannel(channel);
                    Log.d(LOG_TAG, "Created notification channel with ID '" + channelId + "'");
                } else {
                    Log.d(LOG_TAG, "Notification channel with ID '" + channelId + "' already exists");
                }
            }
        }

		// Called last so the stored token and the channel are in place first.
		super.onNewToken(token);
	}

	/* Called when a push notification is received from Google's Firebase service */
	@Override
	public final void onMessageReceived(RemoteMessage message) {
		/* RemoteMessages with a 'from' key that doesn't match in this app are forwarded as a local broadcast */
		String from = message.getFrom();

        /* The name of the client that issues this notification */
        String source = null;

        Map<String, String> data = message.getData();
        // getData() may be empty; without a "source" key the message is rebroadcast, never shown.
        if ((data != null) && (data.containsKey("source"))) {
            source = data.get("source");
        }

		/* Only display the notification if it comes from the client that issued it ("modo-communicate") */
		if (KurogoApplication.getNotificationSource().equals(from) &&
                (source != null) && (source.equals("modo-communicate"))) {
            // The ID is computed once here and again inside buildNotification; without an "id" key
            // the two hashes include different times and so can differ.
            int id = computeNotificationId(message);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, KurogoApplication.getNotificationChannelId());

			// A builder with no content is still passed to notify when the message lacks a title.
			if (NotificationBuilder.isDisplayable(message)) {
				NotificationBuilder.buildNotification(this, builder, message);
			}

            NotificationDebug.isDebugEnabled();
            try {
                NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mgr != null) {
                    // The same ID replaces an existing notification, so an explicit "id" lets the
                    // sender update one in place.
                    mgr.notify(id, builder.build());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception handling notification: " + e.toString());
            }

            /* Android M+ (6+) only: show a summary if there are multiple notifications */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Runs after notify so the new notification counts toward the active total.
                if (SummaryNotifier.shouldShowSummary(message)) {
                    SummaryNotifier.showSummaryNotification(this);
                }
            }
        } else {
			// The sender address from getFrom() becomes the broadcast action, so receivers
			// register for that address.
			Intent localIntent = new Intent(from);
			if (NotificationIntents.hasIntentExtras(message)) {
				NotificationIntents.addIntentExtras(localIntent, message);
			}
			// With no appContext the message is silently dropped.
			if (KurogoApplication.getInstance().appContext != null) {
				LocalBroadcastManager.getInstance(KurogoApplication.getInstance().appContext).sendBroadcast(localIntent);
			}
		}
	}

    /**
     * Returns the "id" value when present, otherwise a CRC32 of body, url and current
     * milliseconds, cast to int.
     */
    public static int computeNotificationId(RemoteMessage message) {
        Map<String, String> data = message.getData();

        /* Use directly specified ID if there is one */
        String idString = data.get("id");
        if ((idString != null) && (!TextUtils.isEmpty(idString))) {
            // A non-numeric "id" throws NumberFormatException here.
            return Integer.valueOf(idString);
        }

        /* Compute a 32-bit checksum of the message body/text, plus the URL (if present) */
        String body = data.get("body");
        String url = data.get("url");
        String stringToHash = (TextUtils.isEmpty(body) ? "" : body) +
                (TextUtils.isEmpty(url) ? "" : url);

        /* Grab the current time so that we don't replace notifications with a similar body */
        stringToHash += System.currentTimeMillis();

        CRC32 crc = new CRC32();
        crc.update(stringToHash.getBytes());
        // CRC32 yields 0 to 2^32-1; the cast keeps the low 32 bits, so values above 2^31-1 become
        // negative, e.g. 0xFFFFFFFF gives -1.
        int id = (int) crc.getValue();

        return id;
    }
}
