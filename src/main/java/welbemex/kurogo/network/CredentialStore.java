/*
 * Keeps HTTP user credentials in memory and answers OkHttp authentication challenges with them.
 * When a challenge arrives, authenticate counts the earlier attempts and looks up credentials,
 * first by full URL and then by a host-plus-realm key. It copies them into the shared
 * defaultCredentials and lets the basic or digest handler build the retried request. If none are
 * found it shows a dialog, which later calls loginFromDialog; that stores the typed credentials
 * under both keys, builds a retry through retryRequest and enqueues it, dropping the stored
 * entries if the server still refuses. All maps and handlers are static and shared by every
 * instance, and the constructor must run before any authentication so the handlers exist.
 */
package welbemex.kurogo.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.BaseActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.BasicAuthDialog;
import welbemex.kurogo.navigation.PageNavigator;

import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Challenge;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * In-memory credential storage
 */
public class CredentialStore implements okhttp3.Authenticator {

    public static final String TAG = "b";
    protected static DigestAuthenticator digestHandler;
    /**
     * Keyed by scheme name and filled by the constructor with the same two handler objects held in
     * basicHandler and digestHandler.
     */
    public static final Map<String, CachingAuthenticator> handlers =
            new ConcurrentHashMap<String, CachingAuthenticator>();

    /**
     * Keyed by the challenged request's full URL string; filled by loginFromDialog and cleared per
     * key when its retry is refused.
     */
    private static final HashMap<String, Credentials> credentialsByUrl = new HashMap<>();
    /**
     * Keyed by hostKey(host, realm), so one entry covers every path on a host within the same
     * realm.
     */
    private static final HashMap<String, Credentials> credentialsByHost = new HashMap<>();
    /**
     * One mutable object handed to both handlers at construction; authenticate and loginFromDialog
     * overwrite its name and password before each handler call instead of creating new
     * credentials.
     */
    public static final Credentials defaultCredentials =
            new Credentials("user", "password");

    protected static BasicAuthenticator basicHandler = null;

    private static String lastUrl;
    /**
     * Compared with the length of the response chain in authenticate, not with a counter kept on
     * the instance.
     */
    private final int maxRetries = 3;

    /**
     * Each call replaces the static handlers and their map entries, so the latest instance's
     * handlers serve every call, including the static loginFromDialog and retryRequest.
     */
    public CredentialStore() {
        basicHandler = new BasicAuthenticator(defaultCredentials);
        handlers.put("basic", basicHandler);
        digestHandler = new DigestAuthenticator(defaultCredentials);
        handlers.put("digest", digestHandler);
    }

    /** The key of a host's credentials: the host and the realm of its challenge. */
    public static String hostKey(String host, String realm) {
        // A realm of "Staff" on host "intranet" gives "intranet Staff"; a null realm gives
        // "intranet null", and the same string is built at store time and at lookup time.
        return host + " " + realm;
    }

    public static Credentials getCredential(String url, String host) {

        // The exact-URL entry wins, but the host entry is tried when the URL entry is absent or
        // has an empty name or password; the result is returned only when both fields are
        // non-empty, else null. Example: a URL entry with an empty password and a host entry
        // ("ann", "pw") yields the host entry.
        Credentials cred = credentialsByUrl.get(url);
        if (cred == null || TextUtils.isEmpty(cred.getUserName()) || TextUtils.isEmpty(cred.getPassword())) {
            cred = credentialsByHost.get(host);
        }
        if (cred != null && !TextUtils.isEmpty(cred.getUserName()) && !TextUtils.isEmpty(cred.getPassword())) {
            Log.d(TAG, "returning credential " + cred.getUserName());
            return cred;
        }
        return null;
    }

    @Override
    public final Request authenticate(Route route, Response response) throws IOException {

        // track retries
        int count = 1;
        // The count starts at 1 for this response and adds one for each earlier response linked
        // through priorResponse(). With two earlier responses it reaches 3 and authentication stops.
        Response prior = response;
        while ((prior = prior.priorResponse()) != null) {
            count++;
        }
        // Returning null makes OkHttp stop retrying and hand the last challenged response back to
        // the caller.
        if (count >= maxRetries) {
            Log.w(TAG, "max retries");
            BaseActivity.showToastErrorFromCallback(R.string.generic_error_description);
            return null;
        }

        // Only the first challenge is used, so with several challenge headers their order in the
        // response decides the scheme.
        Challenge challenge = firstChallenge(response);
        if (challenge == null) {
            BaseActivity.showToastErrorFromCallback(R.string.generic_error_description);
            return null;
        }

        HttpUrl url = response.request().url();
        if (url.scheme() == null) {
            throw new IOException();
        }
        lastUrl = url.toString();
        // The second key is the host with challenge.realm(), the same key loginFromDialog stores
        // under.
        Credentials cred = getCredential(lastUrl, hostKey(url.host(), challenge.realm()));
        if (cred == null) {
            Log.e(TAG, "no credentials");
            showLoginDialog(response, route);
            return null;
        }

        Log.d(TAG, "new authenticate with cred: " + cred.getUserName());
        // Overwrites the shared object both handlers were built with, then asks the matching
        // handler to build the authorized request.
        defaultCredentials.setUserName(cred.getUserName());
        defaultCredentials.setPassword(cred.getPassword());
        Request req;
        // Any scheme other than "basic", compared case-insensitively, goes to the digest handler.
        final boolean isBasic = "basic".equals(challenge.scheme().toLowerCase());
        if (isBasic) {
            req = basicHandler.authenticate(route, response);
        } else {
            req = digestHandler.authenticate(route, response);
        }

        if (req != null) {
            // FORCE_NETWORK keeps the authorized retry from being answered out of the HTTP cache.
            return req.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build();
        } else {
            Log.e(TAG, "bad credentials? " + cred.getUserName());
            showLoginDialog(response, route);
            return null;
        }
    }

    /**
     * Returns null when the response carries no parsable challenge; callers treat that as a
     * failure.
     */
    private static Challenge firstChallenge(Response response) {
        final List<Challenge> challenges = response.challenges();
       if (challenges.isEmpty()) return null;
       return challenges.get(0);
   }

    // Allow user to choose credentials
    private void showLoginDialog(final Response response, final Route route) {

        BasicAuthDialog authDialog;
        // Packs the challenged response and route into a LoginRequest that the dialog later passes
        // to loginFromDialog; the response stays open until that call closes it.
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.response = response;
        loginRequest.route = route;
        Challenge challenge = firstChallenge(response);

        // Async, returns immediately
        authDialog = BasicAuthDialog.newInstance(response.request().url().host(), challenge.realm());
        authDialog.request = loginRequest;

        authDialog.show(KurogoApplication.getInstance().currentActivity.getSupportFragmentManager(), BasicAuthDialog.TAG);
        return;
    }

    // part of BasicAuthDialog callback, provides login form params
    public static void loginFromDialog(final ModuleActivity context, final String user,
                                              final String password, final LoginRequest loginRequest) {

        // With the activity gone, the challenged response is closed and nothing is stored or
        // retried.
        if (context == null || context.isFinishing()) {
            if (loginRequest.response != null) loginRequest.response.close();
            return;
        }

        // Credentials are stored before the retry is sent and removed in onResponse if the server
        // refuses them, so the next authenticate can already find them.
        final Credentials cred = new Credentials(user, password);
        defaultCredentials.setUserName(cred.getUserName());
        defaultCredentials.setPassword(cred.getPassword());
        Challenge challenge = firstChallenge(loginRequest.response);

        // realm falls back to an empty string for the later applyCredentials call, while the host
        // key below uses challenge.realm() as it is.
        final String realm = challenge != null && challenge.realm() != null ? challenge.realm() : "";
        String key = loginRequest.response.request().url().toString();
        String hostKey = hostKey(loginRequest.response.request().url().host(), challenge.realm());
        if (!TextUtils.isEmpty(key)) {
            credentialsByUrl.put(key, cred);
        }
        if (!TextUtils.isEmpty(hostKey)) {
            credentialsByHost.put(hostKey, cred);
        }
        Request newAuthRequest = retryRequest(loginRequest, challenge);
        if (newAuthRequest != null) {

            // async
            CacheUtils.enqueue(newAuthRequest, new Callback() {
                @Override
                public final void onFailure(Call call, IOException e) {
                    Log.e(BasicAuthDialog.TAG, "http authentication failure " + e.getMessage());
                    BaseActivity.showToastErrorFromCallback(R.string.fingerprint_auth_failed);
                    if (loginRequest.response != null) {
                        loginRequest.response.close();
                    }
                }

                @Override
                public final void onResponse(Call call, Response response) {
                    // When isEmptyOrTimeout holds, the stored credentials are kept, no message is
                    // shown and only the challenged response is closed.
                    if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
                        if (loginRequest.response != null)
                            loginRequest.response.close();
                        return;
                    }
                    if (response.isSuccessful()) {
                        if (!KurogoApplication.hasCurrentActivity()) {
                            Log.e(TAG, "http authentication - no activity to load response");
                            response.close();
                            if (loginRequest.response != null) loginRequest.response.close();
                            lastUrl = "";
                            return;
                        }
                        // The realm captured before the retry is passed on, not one read from this
                        // response.
                        PageNavigator.applyCredentials(context, response,
                                response.request().url().host(), realm);
                    } else {
                        // A non-success answer means the typed credentials were refused, so both
                        // map entries written above are removed and getCredential will not offer
                        // them again.
                        Log.e(TAG, "http auth dialog response failed " + response.code() + ": " + response.message());
                        BaseActivity.showToastErrorFromCallback(R.string.fingerprint_auth_failed);
                        response.close();

                        // Remove failed attempt.
                        String key = response.request().url().toString();
                        if (!TextUtils.isEmpty(key)) {
                            credentialsByUrl.remove(key);
                        }
                        if (!TextUtils.isEmpty(hostKey)) {
                            credentialsByHost.remove(hostKey);
                        }
                    }
                    // Closes the challenged response on the success and refusal paths; the two
                    // early returns above close it themselves.
                    if (loginRequest.response != null) {
                        loginRequest.response.close();
                    }
                }
            });
        }   else  {
            // After retryRequest blanks an existing Authorization header the value is an empty
            // string, not null, so a challenged request that carried credentials takes the retry
            // branch and only one that never had the header shows the error.
            if (loginRequest.response.request().header("Authorization") == null) {
                BaseActivity.showToastErrorFromCallback(R.string.generic_error_description);
                Log.e(TAG, "loginFromDialog failed");
            } else {
                Log.w(TAG, "loginFromDialog will retry with a call to the original request");
            }
            if (loginRequest.response != null) {
                loginRequest.response.close();
            }
        }
    }

    // Called from loginFromDialog to pick up credentials
    private static Request retryRequest(final LoginRequest loginRequest,
   final Challenge challenge) {

        // Without a scheme the handler type cannot be chosen, so the caller falls into its failure
        // branch.
        if (challenge == null || challenge.scheme() == null) {
            Log.e(TAG, "no scheme, need to know type");
            return null;
        }
        // An existing Authorization header is replaced with an empty value, and the rebuilt
        // response is stored back into loginRequest, so the handler, the caller's later header
        // check and the final close all use the rebuilt response.
        if (null != loginRequest.response.request().header("Authorization")) {
            Request fixedRequest = loginRequest.response.request().newBuilder()
                    .header("Authorization", "")
                    .build();
            Response.Builder builder = loginRequest.response.newBuilder();
            builder.request(fixedRequest);
            loginRequest.response = builder.build();
        }
        try {
        // An IOException from a handler is logged and turned into null, which loginFromDialog
        // treats like any other failed build.
        final boolean isBasic = "basic".equals(challenge.scheme().toLowerCase());
            if (isBasic) {
                return basicHandler.authenticate(loginRequest.route, loginRequest.response);
            } else {
                return digestHandler.authenticate(loginRequest.route, loginRequest.response);
            }
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * route is the one that authenticate() received, which is passed back to the handler on retry.
     */
    public final class LoginRequest {
        public Response response; // holds the challenged Response
        public Route route;
        public LoginRequest() {}
    }
}
