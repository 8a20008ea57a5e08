/*
 * Tests cover the app's behaviour when the network or the site server fails. Loss of network is
 * simulated by setting the shadow ConnectivityManager's active network and broadcasting
 * CONNECTIVITY_ACTION. A server outage is simulated by stopping the site server, and other cases
 * use links to sites that the local server answers with errors. The tests check the offline bar,
 * the network and error dialogs, toasts, the error screen, and which requests reach the server.
 * Most tests begin with start, which launches to home and records the main site's URL for tap and
 * server() to use. The last test checks that error objects come back from a Parcel with the same
 * class, code and message.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.error.GenericError;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.LocationTimeoutError;
import welbemex.kurogo.error.MessageError;
import welbemex.kurogo.start.Host;
import welbemex.kurogo.views.BottomBarLoader;

/** Job 15: the offline bar and recovery, no network at launch, cached pages offline, error dialogs and the error screen. */
@RunWith(RobolectricTestRunner.class)
public class OfflineErrorsTest {

    private ModuleActivity activity;
    /**
     * The main site's base URL, set by start and used by server() and the taps.
     */
    private String site;

    @Test
    public void losingTheNetworkShowsTheOfflineBarAndItsReturnReloadsThePage() {
        start();
        network(false);
        // The bar lives in the current content fragment's view, so the page must be shown before
        // this lookup.
        BottomBarLoader bar = activity.getCurrentContentFragment().getView().findViewById(R.id.bottomBarLoader);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(BottomBarLoader.IndicatorMode.Offline, bar.getIndicatorMode());
        // Counted before reconnecting, so only requests caused by the return of the network are
        // examined.
        int requests = Host.server().requests().size();
        network(true);
        // network(true) has already waited 300 ms, so the bar must be gone by then.
        assertEquals(View.GONE, bar.getVisibility());
        // The return of the network reloads the shown page, which is the main site's home at
        // /app/home.
        assertTrue(Host.runUntil(() -> requestsSince(requests).contains("GET /app/home"), 10000));
    }

    @Test
    public void startingWithoutNetworkShowsTheNetworkDialog() {
        int requests = Host.server().requests().size();
        network(false);
        activity = Host.launch().get();
        // The condition never holds, so this waits out 500 ms for the dialog.
        Host.runUntil(() -> false, 500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.error_not_connected)));
        // Without a network, the app sends no request at all.
        assertTrue(requestsSince(requests).isEmpty());
        network(true);
        // Getting the network back is enough to reach home, with no tap on the dialog.
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSiteServerDownAtLaunchShowsTheErrorDialogWhoseRetryReachesHome() {
        // Stopped before the activity exists, so the launch's very first request fails.
        Host.stopServer();
        activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        assertTrue(Host.runUntil(OfflineErrorsTest::dialogShowing, 20000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.generic_error_description)));
        // Called only for its effect: it gives the server back before Retry is clicked.
        Host.server();
        // The neutral button is Retry here, and a successful retry leads to home.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
    }

    @Test
    public void offlineCachedPagesOpenAndOthersShowTheConnectionToast() {
        start();
        tap(site + "/news");
        // Opening news first lets it be shown later without a network.
        assertTrue(Host.runUntil(() -> (site + "/news").equals(Host.pageUrl(activity)), 10000));
        network(false);
        tap(site + "/about");
        Host.runUntil(() -> false, 500);
        // The about page was never opened, so it cannot be shown offline; the app shows a toast
        // and keeps news shown.
        assertEquals(activity.getString(R.string.error_connection_not_established_detail), ShadowToast.getTextOfLatestToast());
        assertEquals(site + "/news", Host.pageUrl(activity));
        tap(site + "/home");
        // Home was loaded by start, so it opens without a network.
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 10000));
    }

    @Test
    public void anApiErrorShowsTheErrorDialogAndItsRetryAsksAgain() {
        start();
        // The link switches to the west site as an app page; its hello is answered with a message
        // error.
        tap(server() + "/west?_kgourl_siteswitch=west&_kgourl_type=app");
        // one task at a time, so Retry is tapped while the splash still waits for the answer
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop gives up after 20 s, and the cast and assertion below then fail. When the
        // looper is idle it sleeps 10 ms so that network threads can answer.
        long end = System.currentTimeMillis() + 20000;
        while (!dialogShowing() && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                sleep();
            } else {
                looper.runOneTask();
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = Host.texts(dialog.getWindow().getDecorView());
        // The dialog's title and text come from the server's error message.
        assertTrue(text, text.contains("Site closed") && text.contains("West Campus is closed for maintenance."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry must send a second hello to the west site.
        assertTrue(Host.runUntil(() -> Host.server().requests().stream()
                .filter(r -> r.startsWith("GET /west/kurogo/hello.json")).count() == 2, 10000));
        // The new dialog must be a different instance, showing that the second answer produced its
        // own dialog.
        assertTrue(Host.runUntil(() -> dialogShowing() && ShadowDialog.getLatestDialog() != dialog, 10000));
    }

    @Test
    public void aGoneSiteShowsTheErrorScreenWhoseLinkRestoresTheDefaultSite() {
        start();
        tap(server() + "/old?_kgourl_siteswitch=old&_kgourl_type=app");
        // A one-element array lets the lambda keep the intent it found. Each poll consumes one
        // started intent and skips those that are not for ErrorActivity.
        Intent[] started = new Intent[1];
        assertTrue(Host.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && ErrorActivity.class.getName().equals(started[0].getComponent().getClassName()), 10000));
        // The base URL has already moved to the old site before the error screen is built.
        assertEquals(server() + "/old", KurogoSite.getBaseUrl());
        // The error screen is built from the exact intent the app started, so it shows that
        // intent's error.
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, started[0]).setup().get();
        WebView page = screen.findViewById(R.id.errorActivityDescriptionWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"kgonative://resetserver\""));
        // Simulates a tap on the reset link in the error page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "kgonative://resetserver");
        assertEquals(KurogoApplication.getDefaultSiteUrl(), KurogoSite.getBaseUrl());
        // Also checks that the default site differs from the gone one, so the equality above
        // cannot pass while the URL is still unchanged.
        assertNotEquals(server() + "/old", KurogoSite.getBaseUrl());
    }

    private void start() {
        activity = Host.launch().get();
        site = Host.server().baseUrl("main");
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
    }

    private String server() {
        // Drops the last path segment. For example, a site URL ending in /app yields the server's
        // root, which the west and old site paths are appended to.
        return site.substring(0, site.lastIndexOf('/'));
    }

    /** A tap on a link of the shown page. */
    private void tap(String url) {
        WebView view = activity.getCurrentContentFragment().webView;
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The device loses or regains its network, and Android says so. */
    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; when connected, the network is a Wi-Fi network in
        // the connected state.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast is what tells the app's receivers that connectivity has changed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits 300 ms for the app to react to the broadcast.
        Host.runUntil(() -> false, 300);
    }

    private static List<String> requestsSince(int index) {
        List<String> all = Host.server().requests();
        // A view from index to the end of the server's log.
        return all.subList(index, all.size());
    }

    private static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of going unnoticed.
            throw new AssertionError(e);
        }
    }

    @Test
    public void errorsComeBackWholeFromAParcel() {
        // Covers three KurogoError subclasses, including one built by a factory method.
        for (KurogoError error : new KurogoError[] {new MessageError("Closed", "Back at nine"),
                new GenericError(500, "Failed", "Try later"), LocationTimeoutError.locationTimeout()}) {
            Parcel parcel = Parcel.obtain();
            error.writeToParcel(parcel, 0);
            // The position is reset to 0 so that reading starts where writing began.
            parcel.setDataPosition(0);
            KurogoError back = KurogoError.CREATOR.createFromParcel(parcel);
            // KurogoError.CREATOR must rebuild the same subclass, not just a base error.
            assertEquals(error.getClass(), back.getClass());
            // Code and message are joined into one string so that one assertion compares both.
            assertEquals(error.code + " " + error.message, back.code + " " + back.message);
        }
    }
}
