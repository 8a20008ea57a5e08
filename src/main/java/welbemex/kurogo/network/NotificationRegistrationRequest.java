/*
 * Registers or unregisters this device for push messages with the site's messaging module. The
 * constructor builds the query (platform; token and package name for register; any stored
 * device_id and pass_key) and decides whether the request is enabled, and fetch and fetchSync do
 * nothing when it is not. If a register request finds no Firebase token, it asks Firebase for one
 * and, on success, saves it and sends a fresh register request. A successful register stores the
 * returned device_id and pass_key, which a later unregister requires.
 */
package welbemex.kurogo.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;

import okhttp3.Response;

public class NotificationRegistrationRequest extends ApiRequest implements ResponseParser.ResponseHandler {
    public static final String TAG = NotificationRegistrationRequest.class.getSimpleName();
    /**
     * Serves both as the endpoint name and as the switch value in fetch and handleResponse; any
     * value other than "register" or "unregister" is still sent, but handleResponse then returns
     * false.
     */
    private String action;
    private boolean enabled = true;

    public NotificationRegistrationRequest(final Context context, String action) {
        super(KurogoSite.getMessagingModuleId(), action);
        this.action = action;

        HashMap<String, List<String>> parameters = new HashMap();

        List<String> list = new ArrayList<>();
        list.add("android");
        parameters.put("platform", list);

        if (action.equals("register")) {
            // Registration
            list = new ArrayList<>();
            // May add a null entry when no token is stored yet; in that case the request is
            // disabled below, so this query is never sent.
            list.add(AppSettings.getValue("notifications.gcm.token"));
            parameters.put("device_token", list);

            list = new ArrayList<>();
            list.add(context.getPackageName());
            parameters.put("app_id", list);
        }

        // Add any parameters that we have saved to disk
        String storedValue;
        if (!TextUtils.isEmpty(storedValue = AppSettings.getValue("notifications.device_id"))) {
            list = new ArrayList<>();
            list.add(storedValue);
            parameters.put("device_id", list);
        }

        if (!TextUtils.isEmpty(storedValue = AppSettings.getValue("notifications.pass_key"))) {
            list = new ArrayList<>();
            list.add(storedValue);
            parameters.put("pass_key", list);
        }

        // Replaces the map the superclass created, dropping anything put there before; it is
        // assigned ahead of the early returns so getUrl works for disabled requests too.
        queryParams = parameters;

        if (KurogoSite.getMessagingModuleId() == null) {
            // No messaging module, so there is nothing to register with
            enabled = false;
            return;
        }

        // With no token yet a register request stays disabled; the listener below builds and
        // sends a fresh register request once a token arrives. Unregister needs no token.
        if (action.equals("register") && AppSettings.getValue("notifications.gcm.token") == null) {
            // Firebase hasn't given us a token yet.
            enabled = false;

            final KurogoApplication app = KurogoApplication.getInstance();
            if (app == null || app.firebaseApp == null) {
                return;
            }

            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance(app.firebaseApp);
            if (instanceID == null) {
                return;
            }

            if (app.currentActivity == null) {
                // Without an activity we can't wait for the token, so skip registering with firebase.
                return;
            }

            // The listener is bound to the current activity, so Firebase drops it if that activity
            // stops before the token arrives, and then no register request follows.
            instanceID.getInstanceId().addOnSuccessListener(app.currentActivity, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public final void onSuccess(InstanceIdResult instanceIdResult) {
                    AppSettings.setValue("notifications.gcm.token", instanceIdResult.getToken());

                    // Register now that we have the token
                    NotificationRegistrationRequest request = new NotificationRegistrationRequest(app, "register");
                    // The new request rereads the saved token in its constructor, so it is enabled
                    // this time as long as a messaging module is still set.
                    request.fetch();
                }
            });
        }
    }

    @Override
    public final void fetch() {
        if (!enabled) {
            // Without a messaging module (or a token, to register) we can't do registration/unregistration
            return;
        }

        // Re-checked at send time because the token or module may have changed since construction;
        // a missing register prerequisite only logs below, while unregister returns at once.
        boolean sendRequest = true;
        switch (action) {
            case "register":
                if (AppSettings.getValue("notifications.gcm.token") == null
                        || KurogoSite.getMessagingModuleId() == null) {
                    sendRequest = false;
                }
                break;
            case "unregister":
                if (KurogoSite.getMessagingModuleId() == null
                        || AppSettings.getValue("notifications.device_id") == null
                        || AppSettings.getValue("notifications.pass_key") == null) {
                    Log.w(TAG, "dropping unregister request");
                    return;
                }
                break;
        }

        if (sendRequest) {
            Log.d(TAG, "Starting " + action + " request");
            super.fetch();
        } else {
            Log.w(TAG, "FCM token or messaging module key is null in persistent storage, dropping " + action + " request");
        }
    }

    @Override
    public final Response fetchSync(Context context) {
        if (!enabled) {
            return null;
        }

        return super.fetchSync(context);
    }

    @Override
    public final boolean handleResponse(JsonNode json) {
        switch (action) {
            case "register":
                String deviceIdString = null;
                String passKeyString = null;

                JsonNode node = json.get("device_id");
                if (node != null && !node.isNull()) {
                    deviceIdString = node.asText();
                }

                node = json.get("pass_key");
                if (node != null && !node.isNull()) {
                    passKeyString = node.asText();
                }

                // Both values must be present; with only one, nothing is stored and the parse
                // fails, so a partial pair never replaces a saved one.
                if (deviceIdString == null || passKeyString == null) {
                    Log.e(TAG, new StringBuilder("Error with Firebase device ID (").append(deviceIdString == null).append(") or pass key (").append(passKeyString == null).append(")").toString());
                    return false;
                }

                // Registration successful, store the credentials locally
                AppSettings.setValue("notifications.device_id", deviceIdString);
                AppSettings.setValue("notifications.pass_key", passKeyString);
                return true;
            case "unregister":
                // An absent or empty JSON body is the success signal for unregister; any field in
                // the reply counts as failure and keeps the messaging module id.
                boolean success = (json == null || json.size() == 0);

                if (success) {
                    KurogoSite.clearMessagingModuleId();
                }

                return success;
            default:
                return false;
        }
    }
}
