package welbemex.kurogo.notifications.helpers;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Helper class that passes a message's data on with the local broadcast intent
public final class NotificationIntents {
    public static final String LOG_TAG = NotificationIntents.class.getSimpleName();

    /* True when the message carries data entries to pass on */
    public static boolean hasIntentExtras(RemoteMessage message) {
        // message must not be null. A message with only a notification payload gives false.
        return !message.getData().isEmpty();
    }

    /* Copies every data entry of the message onto the intent as a string extra under its own key */
    public static void addIntentExtras(Intent intent, RemoteMessage message) {
        Map<String, String> data = message.getData();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // A key already on the intent is overwritten. Every value is a String, so receivers
            // read it with getStringExtra.
            intent.putExtra(entry.getKey(), entry.getValue());
        }
    }
}
