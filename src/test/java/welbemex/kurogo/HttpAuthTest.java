/*
 * Tests drive the app's HTTP Basic and Digest login under Robolectric. Most tests launch the
 * module activity and pass a protected page of the local site server to the web view client's link
 * handler. They then fill in the credentials dialog that appears and poll the page's loaded HTML
 * for the greeting of the accepted user. Other tests call the shared OkHttp client's authenticator
 * with hand-built chains of 401 responses, give PageNavigator.applyCredentials a response whose
 * body cannot be read, or ask the web view client to answer an auth request. The credential
 * store's maps are static, so the @After method empties them after every test.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.network.CredentialStore;
import welbemex.kurogo.network.KurogoHttpClient;
import welbemex.kurogo.start.Host;

/** Job 12: HTTP Basic and Digest authentication through the credentials dialog. */
@RunWith(RobolectricTestRunner.class)
public class HttpAuthTest {

    /**
     * Set by open or by the test itself; shown and challenge read its current content fragment, so
     * it must be set before either is called.
     */
    private ModuleActivity activity;

    @Test
    public void basicPageShownAfterCredentialsInDialog() {
        // open returns only once a dialog is showing, so the fields can be filled at once.
        AlertDialog dialog = open("staff/basic");
        answer(dialog, "alice", "wonderland");
        // The greeting appears only in HTML the server rendered after accepting the credentials,
        // so a loaded page proves the login, not just the navigation.
        assertTrue(Host.runUntil(() -> shown("Alice Liddell (alice)"), 20000));
    }

    @Test
    public void digestPageShownAfterCredentialsInDialog() {
        // Only the path differs from the Basic test, so the same dialog and answer path must serve
        // the Digest scheme too.
        answer(open("staff/digest"), "bob", "builder");
        assertTrue(Host.runUntil(() -> shown("Bob Builder (bob)"), 20000));
    }

    @Test
    public void wrongCredentialsAskedAgain() {
        AlertDialog first = open("staff/basic");
        answer(first, "alice", "builder");
        // Comparing with first by identity means the still-existing first dialog cannot satisfy
        // the wait; the server's new challenge must produce a new dialog.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != first
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        // The retry uses the newest dialog, proving that a rejected password leads to another
        // prompt rather than to an error.
        answer((AlertDialog) ShadowDialog.getLatestDialog(), "alice", "wonderland");
        assertTrue(Host.runUntil(() -> shown("Alice Liddell (alice)"), 20000));
    }

    @Test
    public void thirdChallengeInARowIsNotAnswered() throws Exception {
        activity = Host.launch().get();
        // Waits for home so that the app has finished starting before its client is used directly.
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        Authenticator store = KurogoHttpClient.client.authenticator();
        // The argument is the newest of three linked 401s: the outer one plus two priors. The
        // authenticator must return null, which stops OkHttp from retrying, and it must show no
        // dialog.
        assertNull(store.authenticate(null, challenged(challenged(challenged(null)))));
        // The condition never holds, so this only waits out 500 ms for the toast to be posted.
        Host.runUntil(() -> false, 500);
        assertEquals(activity.getString(R.string.generic_error_description), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // the second is still answered, here by the dialog
        assertNull(store.authenticate(null, challenged(challenged(null))));
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
    }

    @Test
    public void emptyFieldSendsNothing() {
        AlertDialog dialog = open("staff/basic");
        // Counted before answering, so the later comparison catches any request the empty password
        // might trigger.
        long sent = pageRequests();
        answer(dialog, "alice", "");
        Host.runUntil(() -> false, 1000);
        // The toast text is the credentials string, and the unchanged count shows that no request
        // reached the protected page.
        assertEquals(activity.getString(R.string.credentials), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, pageRequests());
        // the dialog stays open for the credentials
        assertTrue(dialog.isShowing());
        // The same dialog instance is reused for the correct answer, so no new challenge was
        // needed.
        answer(dialog, "alice", "wonderland");
        assertTrue(Host.runUntil(() -> shown("Alice Liddell (alice)"), 20000));
    }

    @Test
    public void unreadablePageAfterCredentialsKeepsThePageShown() {
        activity = Host.launch().get();
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        // Every read throws, so the response body fails on its first byte.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        // A hand-built 200 response for the protected page; its body has unknown length (-1), so
        // it is read until the stream ends or fails.
        Response response = new Response.Builder().protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .request(new Request.Builder().url(Host.server().baseUrl("main") + "/staff/basic").build())
                .body(ResponseBody.create(MediaType.parse("text/html"), -1, Okio.buffer(Okio.source(failing)))).build();
        // The host and realm match those the server uses. The test expects home to stay shown and
        // a generic error toast, rather than a blank page, when the body cannot be read.
        PageNavigator.applyCredentials(activity, response, "localhost", "Main Campus staff");
        Host.runUntil(() -> false, 500);
        assertTrue(Host.homeShown(activity));
        assertEquals(activity.getString(R.string.generic_error_description), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewsCancelAChallengeOfAHostWithoutCredentials() {
        // Logging in first puts the credentials for localhost into the store, which the web view
        // checks below.
        answer(open("staff/basic"), "alice", "wonderland");
        assertTrue(Host.runUntil(() -> shown("Alice Liddell (alice)"), 20000));
        // the in-app browser that shows the page, then, back, the page's own web view, asked by
        // another server whose realm has the same name, and by this server
        assertEquals("cancel", challenge("www.example.org"));
        // The same realm name on the site's own host gets the stored pair, so the stored
        // credentials are chosen by host, not by realm name alone.
        assertEquals("alice:wonderland", challenge("localhost"));
        activity.onBackPressed();
        // Back leaves the in-app browser; the page's own WebFragment must give the same answers
        // from its own client.
        assertTrue(Host.runUntil(() -> activity.getCurrentContentFragment() instanceof WebFragment, 20000));
        assertEquals("cancel", challenge("www.example.org"));
    }

    /** The store is static and the class loader is shared by this class's tests. */
    @After
    public void forgetCredentials() throws Exception {
        // Both maps are private and static, so reflection with a null receiver reaches them.
        // Clearing them makes the next test's challenge open a dialog instead of reusing this
        // test's credentials.
        for (String name : new String[] {"credentialsByUrl", "credentialsByHost"}) {
            Field field = CredentialStore.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    /**
     * Launches to home, then simulates a link tap on the given path of the main site and waits up
     * to 20 s for the credentials dialog.
     */
    private AlertDialog open(String page) {
        activity = Host.launch().get();
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        WebView web = activity.getCurrentContentFragment().webView;
        // Calling shouldOverrideUrlLoading directly is how a tapped link is simulated; the
        // protected URL is built from the main site's base URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Host.server().baseUrl("main") + "/" + page);
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fills both fields by id and clicks the positive button; whether the dialog closes is left to
     * the dialog's own handler.
     */
    private static void answer(AlertDialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.basic_auth_username_text)).setText(user);
        ((EditText) dialog.findViewById(R.id.basic_auth_password_text)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private boolean shown(String who) {
        ShadowWebView.LoadDataWithBaseURL data =
                shadowOf(activity.getCurrentContentFragment().webView).getLastLoadDataWithBaseURL();
        // data is null until the web view has been given HTML, so an early poll returns false
        // instead of failing.
        return data != null && data.data.contains("Authenticated as " + who);
    }

    /** What the shown web view's client answers to a challenge: "cancel" or "user:password". */
    private String challenge(String host) {
        // A one-element array lets the anonymous handler store its answer. It stays null if
        // neither proceed nor cancel is called before onReceivedHttpAuthRequest returns.
        String[] answer = {null};
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return true;
            }

            @Override
            public void proceed(String user, String password) {
                answer[0] = user + ":" + password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        WebView web = activity.getCurrentContentFragment().webView;
        // The realm passed here is the one the server's challenges name, so only the host differs
        // between the calls in the test.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "Main Campus staff");
        return answer[0];
    }

    private static long pageRequests() {
        // Counts every logged request to the protected page; callers compare counts taken before
        // and after an action, not absolute numbers.
        return Host.server().requests().stream().filter(r -> r.endsWith("/staff/basic")).count();
    }

    /**
     * Each call wraps prior as its priorResponse. For example, challenged(challenged(null)) is a
     * 401 with one earlier 401 behind it, which the authenticator sees as the second challenge in
     * a row.
     */
    private static Response challenged(Response prior) {
        return new Response.Builder().protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized")
                .request(new Request.Builder().url(Host.server().baseUrl("main") + "/staff/basic").build())
                .header("WWW-Authenticate", "Basic realm=\"Main Campus staff\"").priorResponse(prior).build();
    }
}
