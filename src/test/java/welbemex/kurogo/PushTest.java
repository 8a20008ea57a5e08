/*
 * Tests push notifications by calling KurogoFirebaseListenerService's onNewToken and
 * onMessageReceived directly, the way the FCM host would. startRegistered hands over a token,
 * launches the app and waits until the home page is shown and a device id is stored. Server
 * requests are recorded as strings such as "GET path?query", which sent matches by path and
 * parameters to confirm the register and unregister calls. The tests also check the notification
 * built for a message from the app's own sender and the page its tap opens. They check the local
 * broadcast used for other senders and what reaches the notification manager for a message without
 * a title.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;
import welbemex.kurogo.start.Host;

/** Job 14: push notifications; the token and the messages are the FCM host's calls. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own created
     * service.
     */
    private final KurogoFirebaseListenerService service =
            Robolectric.buildService(KurogoFirebaseListenerService.class).create().get();

    @Test
    public void tokenRegistersAndAMessageShowsANotificationWhoseTapShowsItsPage() throws Exception {
        ActivityController<ModuleActivity> controller = startRegistered();
        ModuleActivity activity = controller.get();
        // Registration sends the token given to onNewToken.
        assertTrue(sent("/app/messages/register.json", "device_token=token-1"));
        // After registering, the stored device id is "dev-" and eight lowercase hex digits.
        assertTrue(AppSettings.getValue("notifications.device_id").matches("dev-[0-9a-f]{8}"));

        String page = Host.server().baseUrl("main") + "/news";
        // From the app's own sender with a title, so a notification is expected.
        receive(message(sender(), "Campus news", page));
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("kurogo_notifications", notification.getChannelId());
        // The channel exists as well as being named, so the notification can be shown on Android 8
        // and later.
        assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
        assertEquals("Campus news", notification.extras.getString(Notification.EXTRA_TITLE));
        // A picture extra means the image_url icon was fetched and attached.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // expanded, it shows the site's themed layout with the picture, title and text
        assertEquals(R.layout.notification_big_picture, notification.bigContentView.getLayoutId());

        // the tap: NotificationActivity hands the url to the running ModuleActivity (singleTask)
        controller.pause();
        // The content intent's saved intent starts NotificationActivity; its setup starts
        // ModuleActivity, which the next line takes from the started activities and delivers as a
        // new intent.
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
        // Up to 60 s for the message's page to be loaded in the same activity.
        assertTrue(Host.runUntil(() -> page.equals(Host.pageUrl(activity)), 60000));
    }

    @Test
    public void aMessageFromAnotherSenderIsPassedOnAsALocalBroadcast() throws Exception {
        List<Intent> received = new ArrayList<>();
        // The filter's action is the message's from value, so the receiver catches only broadcasts
        // made for that sender.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("/topics/other"));
        receive(message("/topics/other", "Other news", "http://example.com/other"));
        // The wait's result is not asserted; the size check below fails if nothing arrived.
        Host.runUntil(() -> !received.isEmpty(), 5000);
        assertEquals(1, received.size());
        assertEquals("Other news", received.get(0).getStringExtra("title"));
        // A message from another sender posts no notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aMessageWithoutATitleIsNotShown() throws Exception {
        // A null title is stored as a null string in the data bundle.
        receive(message(sender(), null, Host.server().baseUrl("main") + "/news"));
        // an empty notification reaches notify, which Android refuses: it has no small icon
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            assertNull(notification.getSmallIcon());
        }
    }

    @Test
    public void anAppSwitchUnregistersTheDevice() throws Exception {
        switchAppAndSeeTheDeviceUnregistered(startRegistered().get());
    }

    @Test
    public void anAppSwitchWithNoTokenStoredStillUnregistersTheDevice() throws Exception {
        ModuleActivity activity = startRegistered().get();
        // With the stored token cleared, unregistering must still be sent with the device id and
        // pass key.
        AppSettings.setValue("notifications.gcm.token", null);
        switchAppAndSeeTheDeviceUnregistered(activity);
    }

    private void switchAppAndSeeTheDeviceUnregistered(ModuleActivity activity) {
        // Read before the switch, so the unregister request can be matched against them
        // afterwards.
        String device = AppSettings.getValue("notifications.device_id");
        String passKey = AppSettings.getValue("notifications.pass_key");
        WebView web = activity.getCurrentContentFragment().webView;
        // A link carrying _kgourl_siteswitch to the south site switches apps; up to 60 s is
        // allowed for the unregister request.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                Host.server().baseUrl("south") + "?_kgourl_siteswitch=south&_kgourl_type=app");
        assertTrue(Host.runUntil(() -> sent("/app/messages/unregister.json", "device_id=" + device, "pass_key=" + passKey), 60000));
    }

    /** Firebase hands the app a token, then the app starts, says hello and registers it. */
    private ActivityController<ModuleActivity> startRegistered() {
        // The token arrives before the app starts, so registration can happen during launch.
        service.onNewToken("token-1");
        ActivityController<ModuleActivity> controller = Host.launch();
        assertTrue(Host.runUntil(() -> Host.homeShown(controller.get())
                && AppSettings.getValue("notifications.device_id") != null, 60000));
        return controller;
    }

    /** A data message as FCM delivers it (from, data), with the source the app shows. */
    private static RemoteMessage message(String from, String title, String url) {
        Bundle data = new Bundle();
        data.putString("from", from);
        data.putString("source", "modo-communicate");
        data.putString("title", title);
        data.putString("body", "A new story");
        data.putString("url", url);
        // A real file on the main site, so the big-picture layout gets an image.
        data.putString("image_url", Host.server().baseUrl("main") + "/files/icon.png");
        return new RemoteMessage(data);
    }

    /** FCM calls the service on a worker thread of its own. */
    private void receive(RemoteMessage message) throws InterruptedException {
        // The call runs on its own thread and is joined, so it has returned before any assertion;
        // work it posts to the main thread runs when the looper is run.
        Thread fcm = new Thread(() -> service.onMessageReceived(message));
        fcm.start();
        fcm.join();
    }

    private static boolean sent(String path, String... params) {
        // Each parameter must follow "&" or "?", so "device_id=" does not match inside another
        // name such as "xdevice_id=".
        return Host.server().requests().stream().anyMatch(r -> r.startsWith("GET " + path + "?")
                && Arrays.stream(params).allMatch(p -> r.contains("&" + p) || r.contains("?" + p)));
    }

    /** The app's Firebase project's sender, which the site's messages come from. */
    private static String sender() {
        return RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
