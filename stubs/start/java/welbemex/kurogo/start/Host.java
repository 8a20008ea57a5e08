/*
 * The host's part of a run, shared by the start and the tests: what Android and the device do around
 * the app under Robolectric. It starts the site server stand-in on this machine (the port of the
 * app's site URL setting), installs the keystore stand-in, starts the launcher activity as Android
 * would and runs the main looper while the app's requests complete. Every class it reaches is the
 * app's own, created and joined by the app.
 */
package welbemex.kurogo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import welbemex.keystore.AndroidKeyStoreStandIn;
import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.siteserver.SiteServer;

public final class Host {

    private static SiteServer server;

    private Host() {
    }

    /**
     * The site server stand-in, started once for this class loader on the port of the app's site URL
     * setting (DefaultSiteURL in the manifest).
     */
    public static synchronized SiteServer server() {
        if (server == null) {
            server = SiteServer.start(Uri.parse(AppSettings.getMetaData().getString("DefaultSiteURL")).getPort());
        }
        return server;
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the launcher activity as Android would, with the stand-ins in place. */
    public static ActivityController<ModuleActivity> launch() {
        server();
        AndroidKeyStoreStandIn.install();
        // Unlike a launch by Android, the activity gets an intent that names only its class, with
        // no MAIN action or LAUNCHER category.
        return Robolectric.buildActivity(ModuleActivity.class).setup();
    }

    /** Runs the main looper until done holds; false when the time runs out first. */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The stand-in serves a copy of its data, so a test can change it; the caller stops it. */
    public static Path serveACopyOfTheSiteData() throws IOException {
        Path data = Files.createTempDirectory("site-data");
        Path from = Paths.get("stubs/site-server/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        stopServer();
        System.setProperty("siteserver.data", data.toString());
        return data;
    }

    /** Runs the main looper until the site server has had no request for two seconds; its request count. */
    public static int runUntilServerQuiet() {
        int requests;
        do {
            requests = server().requests().size();
            runUntil(() -> false, 2000);
        } while (requests != server().requests().size());
        return requests;
    }

    /** The URL the current page's web view was last given, or null. */
    public static String pageUrl(ModuleActivity activity) {
        WebViewFragment fragment = activity.getCurrentContentFragment();
        if (fragment == null || fragment.webView == null) {
            return null;
        }
        ShadowWebView web = shadowOf(fragment.webView);
        ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
        String url = web.getLastLoadedUrl();
        return data != null && (url == null || data.baseUrl != null) ? data.baseUrl : url;
    }

    /** Whether the site's home page is shown. */
    public static boolean homeShown(ModuleActivity activity) {
        String home = KurogoSite.getHomeUrl();
        return home != null && home.equals(pageUrl(activity));
    }

    public static CharSequence title(ModuleActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    /** The text of each row of the navigation drawer. */
    public static List<String> drawerEntries(Activity activity) {
        ListView list = activity.findViewById(R.id.left_drawer_list);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            String text = texts(adapter.getView(i, null, list));
            if (!text.isEmpty()) {
                rows.add(text);
            }
        }
        return rows;
    }

    /** The list's first row whose texts start with text, or null. */
    public static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).startsWith(text)) {
                return row;
            }
        }
        return null;
    }

    /** The visible texts of a view and its children, joined by " / ". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof android.widget.EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(out.length() > 0 ? " / " : "").append(text);
            }
        } else if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** What the screen shows: toolbar title, drawer entries, page URL and title, dialog, toast. */
    public static String describe(ModuleActivity activity) {
        StringBuilder out = new StringBuilder();
        out.append("toolbar title: ").append(title(activity)).append('\n');
        out.append("drawer: ").append(drawerEntries(activity)).append('\n');
        out.append("page URL: ").append(pageUrl(activity)).append('\n');
        WebViewFragment fragment = activity.getCurrentContentFragment();
        String pageTitle = fragment != null && fragment.webView != null ? fragment.webView.getTitle() : null;
        out.append("page title: ").append(pageTitle).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.append("toast: ").append(toast).append('\n');
        }
        return out.toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window is laid out at a fixed 1080 by 1920 whatever the configured display, while a
        // device uses its own screen size.
        int width = 1080;
        int height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
