/*
 * Follows file links and file inputs from the app's pages to what Android is handed: a viewer
 * Intent, a DownloadManager request, or the URIs a page's file input gets back. Each test starts
 * the app with launch, and most then open the links page and hand a file URL to the web view
 * client with tap. tap only calls shouldOverrideUrlLoading, so each test afterwards polls with
 * Host.runUntil for the started activity or the enqueued request. These only appear once the link
 * has been fetched. The file input tests call the web chrome client's onShowFileChooser directly,
 * then feed the chooser's result back through the activity.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.start.Host;
import welbemex.kurogo.util.CalendarIntents;

/** Job 13: downloads, calendar files, PDFs and file inputs in pages. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Set by launch and used by the helpers within one test.
     */
    private ModuleActivity activity;
    private String site;

    private void launch() {
        activity = Host.launch().get();
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        site = Host.server().baseUrl("main");
    }

    /** Starts the app and opens the links page, which has the file links. */
    private void openLinks() {
        launch();
        tap(site + "/links");
        assertTrue(Host.runUntil(() -> (site + "/links").equals(Host.pageUrl(activity)), 10000));
    }

    /** A link tapped in the current page. */
    private void tap(String url) {
        WebView view = activity.getCurrentContentFragment().webView;
        // Nothing is run after this call, so callers must wait for its effects themselves.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The DownloadManager request the app enqueues once the link has been fetched. */
    private ShadowDownloadManager.ShadowRequest download() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Waits up to 10 s for the first request, then returns request 0.
        assertTrue(Host.runUntil(() -> manager.getRequestCount() > 0, 10000));
        return shadowOf(manager.getRequest(0));
    }

    private static String header(ShadowDownloadManager.ShadowRequest request, String name) {
        // Scans the request's headers in order and returns the first whose name matches exactly,
        // case included. Returns null when none does.
        for (Pair<String, String> header : request.getRequestHeaders()) {
            if (header.first.equals(name)) {
                return header.second;
            }
        }
        return null;
    }

    @Test
    public void pdfLinkOpensTheSavedPdfWithAViewerThroughTheFileProvider() throws Exception {
        openLinks();
        tap(site + "/files/guide.pdf");
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity takes the Intent off the queue, so updateAndGet keeps the first
        // one found instead of asking again and losing it.
        assertTrue(Host.runUntil(() -> started.updateAndGet(i -> i != null ? i
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        Intent view = started.get();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed over as a content URI of the app's FileAuthority, with read permission
        // granted, not as a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("welbemex.kurogo.FileAuthority", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the provider's "shared" path is files/shared (Robolectric cannot open the descriptor here)
        assertEquals("/shared/guide.pdf", view.getData().getPath());
        // The saved copy under files/shared must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site-server/data/files/guide.pdf")),
                Files.readAllBytes(new File(activity.getFilesDir(), "shared/guide.pdf").toPath()));
    }

    @Test
    public void downloadLinkHandsDownloadManagerTheAppsUserAgentCookiesAndFileName() {
        openLinks();
        // A cookie set only in the web view's CookieManager must reach the download request's
        // Cookie header.
        CookieManager.getInstance().setCookie(site, "session=abc");
        tap(site + "/files/guide.pdf?_kgourl_download=1");
        ShadowDownloadManager.ShadowRequest request = download();
        // The URL is requested as tapped, _kgourl_download=1 included.
        assertEquals(site + "/files/guide.pdf?_kgourl_download=1", request.getUri().toString());
        assertEquals(AppSettings.getUserAgent(), header(request, "User-Agent"));
        assertEquals("session=abc", header(request, "Cookie"));
        // the name from Content-Disposition
        assertEquals("guide.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertEquals("Starting download", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarFileLinkIsDownloadedAsACalendarFile() {
        openLinks();
        // This link has no _kgourl_download parameter, yet the .ics file is still handed to
        // DownloadManager.
        tap(site + "/files/event.ics");
        ShadowDownloadManager.ShadowRequest request = download();
        assertEquals(site + "/files/event.ics", request.getUri().toString());
        assertEquals("text/calendar", request.getMimeType().toString());
        assertEquals("event.ics", request.getTitle().toString());
    }

    @Test
    public void aSecondPendingDownloadsCompletionIsStillHeardOnTheApplication() throws Exception {
        // downloads that earlier tests in this JVM left pending, each on its own application
        Field pending = CalendarIntents.class.getDeclaredField("downloadIds");
        // The list is static, so it is cleared first and this test starts with no downloads
        // pending.
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
        openLinks();
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        tap(site + "/files/event.ics");
        // Each tap is waited for on its own, so request 0 is event.ics and request 1 is the PDF.
        assertTrue(Host.runUntil(() -> manager.getRequestCount() == 1, 10000));
        tap(site + "/files/guide.pdf?_kgourl_download=1");
        assertTrue(Host.runUntil(() -> manager.getRequestCount() == 2, 10000));
        Context app = RuntimeEnvironment.getApplication();
        // Only the second request is reported complete, which leaves the first still pending.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(manager.getRequest(1)).getId()));
        // Delivers the broadcast before the check below. That check gathers the context of each
        // registration of downloadCompleteReceiver, and exactly one must remain: the application's
        // base context.
        shadowOf(Looper.getMainLooper()).idle();
        // the other download is still listened for, by the application and not by the activity
        assertEquals(Collections.singletonList(((ContextWrapper) app).getBaseContext()), shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                .stream().filter(r -> r.broadcastReceiver == CalendarIntents.downloadCompleteReceiver)
                .map(r -> r.context).collect(Collectors.toList()));
    }

    /** A file input for PDFs in the home page; what the page gets back lands in picked. */
    private Intent showFileChooser(AtomicReference<Uri[]> picked) {
        launch();
        WebView view = activity.getCurrentContentFragment().webView;
        // Asks for one file (MODE_OPEN), PDFs only, without camera capture.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"application/pdf"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"); }
        };
        // null becomes an empty array, so a cancelled chooser (length 0) can be told apart from no
        // answer at all, which leaves picked null.
        ValueCallback<Uri[]> callback = value -> picked.set(value == null ? new Uri[0] : value);
        // Returning true means the chrome client keeps the callback and will answer it later.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params));
        // The chooser must have been started for a result; its Intent is returned so a result can
        // be fed back for it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    @Test
    public void fileChooserResultGoesBackToThePage() {
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        Intent chooser = showFileChooser(picked);
        Uri file = Uri.parse("content://files/guide.pdf");
        // The result carries one file as its data and no ClipData, so the page gets exactly that
        // one URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked.get());
    }

    @Test
    public void cancelledFileChooserGivesThePageNothing() {
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        Intent chooser = showFileChooser(picked);
        // RESULT_CANCELED with no data gives the page null, which the callback turns into an empty
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(0, picked.get().length);
    }
}
