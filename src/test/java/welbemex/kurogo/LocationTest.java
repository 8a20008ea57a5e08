/*
 * Tests drive the app's location flow against the local site server. The North Campus site
 * requires a location, so launching there requests fine location permission and sends hello.json
 * with lat and lon parameters. Before each launch, the shadow LocationManager's providers and last
 * GPS fix are set. The permission request is then answered by calling onRequestPermissionsResult,
 * and the test checks the exact request lines the server logged after mark. Other tests hand the
 * location provider a new fix, or rewrite the served sites.json so that the default site starts to
 * require a location while a page is shown.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.LocationProvider;
import welbemex.kurogo.fragment.LocationSplashFragment;
import welbemex.kurogo.network.HelloTask;
import welbemex.kurogo.start.Host;
import welbemex.kurogo.url.KgoUrl;

/** Job 7: location (the North Campus site requires it; Main Campus is the nearer site to its south). */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * A request path without its query; sent appends the expected query, and count matches it as a
     * prefix.
     */
    private static final String NORTH_HELLO = "/north/kurogo/hello.json";

    /** The site server's requests before this test's start. */
    private int mark;

    @Before
    public void newProcess() throws Exception {
        // the app's statics outlive Robolectric's application of one test: start as a new process
        clear(LocationProvider.class, "instance", "listener", "apiClient");
        // Clears the hello task's extra parameters so that a hello in this test carries only what
        // this test's flow adds.
        clear(HelloTask.class, "extraParams");
        // A null home URL leaves the app to take its home from the site it starts on.
        KurogoSite.setHomeUrl(null);
        // Taken after the resets and before any launch, so requests, sent and count see only this
        // test's requests.
        mark = Host.server().requests().size();
    }

    @Test
    public void grantedPermissionAndAKnownLocationSendHelloWithLatLonAndShowHome() {
        // Location services are on, and the last known GPS fix is 47.75, -122.30.
        ModuleActivity activity = launchNorth(true, fix(47.75, -122.30));
        answerPrompt(activity, true);
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 60000));
        assertEquals(Host.server().baseUrl("north") + "/home", Host.pageUrl(activity));
        // The longitude was given as -122.30 but is sent as -122.3, the form Java prints for that
        // double, so the expected query must use it.
        assertTrue(sent(NORTH_HELLO + "?_kgourl_type=api&_kgourl_lat=47.75&_kgourl_lon=-122.3"));
    }

    @Test
    public void refusedPermissionLeavesTheSplashWaiting() {
        ModuleActivity activity = launchNorth(true, null);
        // The denied answer is kept so that the assertSame below can show no second prompt was
        // made.
        ShadowActivity.PermissionsRequest request = answerPrompt(activity, false);
        // hello again without a location, answered with error 9 again: no new prompt, no page
        assertTrue(Host.runUntil(() -> count(NORTH_HELLO) == 2, 60000));
        // Waits 2 s more so that any late prompt or page would have time to appear before the
        // checks.
        Host.runUntil(() -> false, 2000);
        assertTrue(AppSettings.getBoolean("locationPermissionsRefused"));
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // The splash fragment still fills the content frame, so no page replaced it.
        assertEquals(LocationSplashFragment.TAG, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag());
        assertFalse(Host.homeShown(activity));
    }

    @Test
    public void withLocationServicesOffContinueSendsHelloWithAtParameters() {
        ModuleActivity activity = launchNorth(false, null);
        // With both providers off, the app asks about location services before it sends any hello.
        assertTrue(Host.runUntil(() -> dialogShowing(activity.getString(R.string.location_services_title)), 60000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The negative button continues without a location; lat and lon are then each "@",
        // percent-encoded as %40.
        assertTrue(Host.runUntil(() -> sent(NORTH_HELLO + "?_kgourl_type=api&_kgourl_lat=%40&_kgourl_lon=%40"), 60000));
    }

    @Test
    public void aNewLocationNearerAnotherSiteIsSavedAndItsPromptSwitchesSite() {
        ModuleActivity activity = launchNorth(true, fix(47.75, -122.30));
        answerPrompt(activity, true);
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 60000));
        // the fused provider's call (the Play services host's), near Main Campus
        LocationProvider.getInstance().onLocationChanged(fix(47.61, -122.33));
        // The new fix lies south of the first, near Main Campus, so the app must offer to switch
        // sites.
        assertTrue(Host.runUntil(() -> dialogShowing("Switch to Main Campus?"), 60000));
        // The locatesite query carries the new fix, showing that the app asks the North site which
        // site is nearest.
        assertTrue(sent("/north/kurogo/locatesite.json?_kgourl_type=api&_kgourl_lat=47.61&_kgourl_lon=-122.33"));
        // Preferences store the saved latitude as a float, and 47.61 has no exact float form, so a
        // small tolerance is used; a missing key reads as 0 and fails.
        assertEquals(47.61f, AppSettings.getPreferences().getFloat("LastSavedLocationLatitude", 0), 0.0001f);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        String main = Host.server().baseUrl("main");
        // After the positive button, the shown page must become the main site's base URL.
        boolean ok = Host.runUntil(() -> main.equals(Host.pageUrl(activity)), 60000);
        // On failure, the message lists this test's requests and the activity's state.
        assertTrue(requests() + "\n" + Host.describe(activity), ok);
        assertEquals(main, KurogoSite.getBaseUrl());
    }

    @Test
    public void aHelloAnsweredWithError9WhileAPageIsShownAsksForLocation() throws Exception {
        // the stand-in serves a copy of its data, so Main Campus can come to require location
        Path data = Host.serveACopyOfTheSiteData();
        // The finally block stops the server and clears the data property even when an assertion
        // fails, so later tests do not run against the edited copy.
        try {
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // Main Campus does not yet require a location, so this fix is used only by the hello
            // that follows the edit.
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.61, -122.33));
            ModuleActivity activity = Host.launch().get();
            assertTrue(Host.runUntil(() -> Host.homeShown(activity), 60000));
            Path sites = data.resolve("sites.json");
            // Inserts requiresLocation by plain text replacement. If the title text in the file
            // differed in spacing, nothing would change and the prompt would never come.
            Files.write(sites, new String(Files.readAllBytes(sites), StandardCharsets.UTF_8)
                    .replace("\"title\": \"Main Campus\",", "\"title\": \"Main Campus\", \"requiresLocation\": true,")
                    .getBytes(StandardCharsets.UTF_8));
            // a page's link back to the default site, whose hello now answers error 9
            WebView view = activity.getCurrentContentFragment().webView;
            // Simulates the page's link back to the default site, whose hello now answers error 9.
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "kgonative://resetserver");
            answerPrompt(activity, true);
            // The hello sent after permission is granted carries the last known fix given above.
            assertTrue(Host.runUntil(() -> Host.server().requests()
                    .contains("GET /app/kurogo/hello.json?_kgourl_type=api&_kgourl_lat=47.61&_kgourl_lon=-122.33"), 60000));
            assertTrue(Host.runUntil(() -> Host.homeShown(activity), 60000));
            // until the reset's other hello has ended its own flow, so that none is left running
            Host.runUntilServerQuiet();
        } finally {
            Host.stopServer();
            System.clearProperty("siteserver.data");
        }
    }

    /** Starts the app on the North Campus site with the device's location settings given. */
    private ModuleActivity launchNorth(boolean servicesOn, Location lastKnown) {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers follow servicesOn, so a false value leaves no location provider enabled.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, servicesOn);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, servicesOn);
        // A null location leaves no last known fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
        // The site is switched before launch, so the app starts on North Campus.
        KurogoSite.switchSite(KgoUrl.create(Host.server().baseUrl("north")));
        return Host.launch().get();
    }

    /** Waits for the app's location permission prompt and answers it as the user. */
    private static ShadowActivity.PermissionsRequest answerPrompt(ModuleActivity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        // Waits for the app's request; Robolectric records permission requests without answering
        // them.
        assertTrue(Host.runUntil(() -> shadow.getLastRequestedPermission() != null, 60000));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Only the first requested permission is checked, and it must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        if (grant) {
            // The grant goes into the application's shadow so that later permission checks also
            // see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The result is delivered with the request's own code, as Android would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return request;
    }

    private static void clear(Class<?> type, String... statics) throws ReflectiveOperationException {
        for (String name : statics) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver only works for static fields, and each named field must exist or
            // getDeclaredField throws.
            field.set(null, null);
        }
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private List<String> requests() {
        List<String> all = Host.server().requests();
        // A view from mark to the end of the server's list, so only this test's requests are seen.
        return all.subList(mark, all.size());
    }

    private boolean sent(String request) {
        return requests().contains("GET " + request);
    }

    private long count(String path) {
        return requests().stream().filter(r -> r.startsWith("GET " + path)).count();
    }

    private static boolean dialogShowing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Matches text anywhere in the newest dialog's views, and only while that dialog is
        // showing.
        return dialog != null && dialog.isShowing() && Host.texts(dialog.getWindow().getDecorView()).contains(text);
    }
}
