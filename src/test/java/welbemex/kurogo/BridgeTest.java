/*
 * Drives the bridge page's links through the web view client under Robolectric. It checks two
 * things: the phone screen, dialog or location request each call starts, and the
 * kurogo.nativeAPICallback script the page gets back. Each test opens the page with
 * page("bridge"), which waits for the home page and then for the bridge page's own URL. tap reads
 * a link's href out of the HTML last loaded into the web view and hands it to
 * shouldOverrideUrlLoading, as a tapped link would. The answer is read with answer only after an
 * activity result, a dialog button or a location fix has been fed in.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.start.Host;

/** Job 9: calls from pages to the phone (kgobridge://), made by the links of the site's bridge page. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /** The href of the link with this id on the page shown. */
    static String link(ModuleActivity activity, String id) {
        // The page is the HTML last given to loadDataWithBaseURL, so this finds links only in
        // pages the app loaded that way.
        String page = shadowOf(activity.getCurrentContentFragment().webView).getLastLoadDataWithBaseURL().data;
        // The pattern needs the id attribute first, then href right after it, split by one space
        // and in double quotes. For id alert it matches id="alert" href="..." and captures the
        // href.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        // Fails with the id as its message when the page has no such link.
        assertTrue(id, m.find());
        // HTML writes & in attributes as &amp;, so a href of a?x=1&amp;y=2 is handed on as
        // a?x=1&y=2.
        return m.group(1).replace("&amp;", "&");
    }

    /** Hands a URL to the page's web view client, as a tapped link or a page script does. */
    static void open(ModuleActivity activity, String url) {
        WebView web = activity.getCurrentContentFragment().webView;
        // The return value is ignored; only what the client does with the URL matters here.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // The condition is already true and the limit zero, so this adds no waiting before the
        // caller's next step.
        Host.runUntil(() -> true, 0);
    }

    static void tap(ModuleActivity activity, String id) {
        open(activity, link(activity, id));
    }

    /** Starts the app and opens a page by the home page's link to it. */
    static ModuleActivity page(String id) {
        ModuleActivity activity = Host.launch().get();
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        tap(activity, id);
        // For page("bridge") this is the main site's base URL plus /bridge. The activity is only
        // returned once the web view shows exactly that URL.
        String url = Host.server().baseUrl("main") + "/" + id;
        assertTrue(Host.runUntil(() -> url.equals(Host.pageUrl(activity)), 30000));
        return activity;
    }

    /** The script last evaluated in the page, where the answers to its calls go. */
    static String answer(ModuleActivity activity) {
        Host.runUntil(() -> true, 0);
        // Only the last evaluated script is kept, so each answer must be read before the next call
        // is made.
        return shadowOf(activity.getCurrentContentFragment().webView).getLastEvaluatedJavascript();
    }

    @Test
    public void alertShowsTheDialogAndSendsThePressedButton() {
        ModuleActivity activity = page("bridge");
        tap(activity, "alert");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's texts joined with " / " give its title, its message and both buttons.
        assertEquals("Hello / From the page / Cancel / OK", Host.texts(dialog.getWindow().getDecorView()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button goes back to callback 1 as button "0", with a null error.
        assertEquals("kurogo.nativeAPICallback(1, null, {\"button\":\"0\"})", answer(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void calendarAndContactScreensOpenFilledAndTheirResultsAnswer() {
        ModuleActivity activity = page("bridge");
        tap(activity, "calendar");
        // The calendar link starts the event editor for a result, under request code 88.
        ShadowActivity.IntentForResult event = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(88, event.requestCode);
        assertEquals(CalendarContract.Events.CONTENT_URI, event.intent.getData());
        // The link's start=1902499200 is in seconds; times 1000 gives the 1902499200000 ms begin
        // time.
        assertEquals(1902499200000L, event.intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The description is the text Tours, a blank line, then the site's /news URL.
        assertEquals("Tours\n\n" + Host.server().baseUrl("main") + "/news",
                event.intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // An empty result Intent with RESULT_OK is enough for the page to be told added: true.
        shadowOf(activity).receiveResult(event.intent, Activity.RESULT_OK, new Intent());
        assertEquals("kurogo.nativeAPICallback(4, null, {\"added\":true})", answer(activity));

        tap(activity, "contact");
        ShadowActivity.IntentForResult contact = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, contact.requestCode);
        assertEquals("Ada Lovelace", contact.intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+15555550100", contact.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // This result carries no Intent at all, and the answer is still added: true.
        shadowOf(activity).receiveResult(contact.intent, Activity.RESULT_OK, null);
        assertEquals("kurogo.nativeAPICallback(5, null, {\"added\":true})", answer(activity));
    }

    @Test
    public void anEmptyCalendarTimeIsLeftOut() {
        ModuleActivity activity = page("bridge");
        // Cutting the number off start= leaves the parameter present but empty.
        open(activity, link(activity, "calendar").replace("start=1902499200", "start="));
        ShadowActivity.IntentForResult event = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(88, event.requestCode);
        // An empty start is left out of the Intent; it does not become 0 and does not fail the
        // call.
        assertFalse(event.intent.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
        // The end time still comes through. It lies 7,200,000 ms, two hours, after the begin time
        // in the test above.
        assertEquals(1902506400000L, event.intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void watchAnswersWithTheLocationOrATimeoutError() {
        ModuleActivity activity = page("bridge");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(activity, "watch");
        // Moving the main looper 5000 ms on with no fix delivered lets the watch run out of time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // The timeout answers callback 6 with an error object and a null result.
        assertEquals("kurogo.nativeAPICallback(6, {\"code\":253,\"title\":\"Location timeout\","
                + "\"message\":\"Your location could not be determined in time.\"}, null)", answer(activity));
        // A dialog is also left showing after the timeout.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A second watch call answers the same callback 6, this time with the fix's latitude and
        // longitude.
        tap(activity, "watch");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.125);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertEquals("kurogo.nativeAPICallback(6, null, {\"latitude\":51.5,\"longitude\":-0.125})", answer(activity));
    }

    @Test
    public void aFixForAWatchWhoseScreenIsGoneIsDropped() {
        ModuleActivity activity = page("bridge");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(activity, "watch");
        // the drawer's link to the site itself shows the splash in place of the page
        activity.menuClick(Host.row(activity.findViewById(R.id.left_drawer_list), "Main Campus"));
        // With the page gone there is no content fragment left for the fix to answer into.
        assertNull(activity.getCurrentContentFragment());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.125);
        fix.setTime(System.currentTimeMillis());
        // The fix arrives after its watch's screen is gone. The test only needs the app to carry
        // on and reach its home page again.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
    }

    @Test
    public void anUnsupportedCallAnswersWithAnError() {
        ModuleActivity activity = page("bridge");
        tap(activity, "unsupported");
        assertEquals("kurogo.nativeAPICallback(10, {\"code\":0,\"title\":\"Unsupported request\",\"message\":"
                + "\"This app does not support the request KGOURL: kgobridge:\\/\\/teleport\\/now?statusCallback=10\"}, null)",
                answer(activity));
    }

    @Test
    public void aCallWithoutStatusCallbackIsRefusedBeforeItsHandlerRuns() {
        ModuleActivity activity = page("bridge");
        // The link has no statusCallback, and tapping it throws NumberFormatException out of
        // shouldOverrideUrlLoading.
        assertThrows(NumberFormatException.class, () -> tap(activity, "no-callback"));
        // The exception comes before the call's own handler, so no dialog was made.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
