package welbemex.kurogo.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.BaseActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.BasicAuthDialog;
import welbemex.kurogo.navigation.PageNavigator;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.ae;
import okhttp3.d;
import okhttp3.e;
import okhttp3.f;
import okhttp3.h;
import okhttp3.u;

/**
 * In-memory credential storage
 */
public class CredentialStore implements okhttp3.b {

    public static final String TAG = "b";
    protected static com.a.a.b.c digestHandler;
    public static final Map<String, com.a.a.b.a_2> handlers =
            new ConcurrentHashMap<String, com.a.a.b.a_2>();

    private static final HashMap<String, com.a.a.b.b> credentialsByUrl = new HashMap<>();
    private static final HashMap<String, com.a.a.b.b> credentialsByHost = new HashMap<>();
    public static final com.a.a.b.b defaultCredentials =
            new com.a.a.b.b("user", "password");

    protected static com.a.a.a.a_2 basicHandler = null;

    private static String lastUrl;
    private final int maxRetries = 3;

    /**
     * Each construction replaces the shared static handlers. Both are built with
     * defaultCredentials, whose fields are overwritten before every handler call below.
     */
    public CredentialStore() {
        basicHandler = new com.a.a.a.a_2(defaultCredentials);
        handlers.put("basic", basicHandler);
        digestHandler = new com.a.a.b.c(defaultCredentials);
        handlers.put("digest", digestHandler);
    }

    /**
     * An entry keyed by the full URL wins. The host entry is tried when the URL entry is missing
     * or has an empty field. The result is null unless both fields are non-empty.
     */
    public static com.a.a.b.b getCredential(String url, String host) {

        com.a.a.b.b cred = credentialsByUrl.get(url);
        if (cred == null || TextUtils.isEmpty(cred.a) || TextUtils.isEmpty(cred.b)) {
            cred = credentialsByHost.get(host);
        }
        if (cred != null && !TextUtils.isEmpty(cred.a) && !TextUtils.isEmpty(cred.b)) {
            new StringBuilder("returning credential ").append(cred.a);
            return cred;
        }
        return null;
    }

    @Override
    public final aa a(ae route, ac response) throws IOException {

        // track retries
        int count = 1;
        // The count starts at 1 for this response and adds one for each earlier response linked
        // through j. With two earlier responses it reaches 3 and authentication stops.
        ac prior = response;
        while ((prior = prior.j) != null) {
            count++;
        }
        if (count >= maxRetries) {
            Log.w(TAG, "max retries");
            BaseActivity.showToastErrorFromCallback(AppResources.StringResources.generic_error_description);
            return null;
        }

        // Only the first challenge is used, and no challenge means no retry.
        h challenge = firstChallenge(response);
        if (challenge == null) {
            BaseActivity.showToastErrorFromCallback(AppResources.StringResources.generic_error_description);
            return null;
        }

        u url = response.a.a;
        if (url.a == null) {
            throw new IOException();
        }
        lastUrl = url.toString();
        // The second key is the string challenge.a() returns, the same key loginFromDialog stores
        // under.
        com.a.a.b.b cred = getCredential(lastUrl, challenge.a());
        if (cred == null) {
            Log.e(TAG, "no credentials");
            // The dialog is asynchronous. Returning null ends this attempt, and any retry is
            // started from loginFromDialog.
            showLoginDialog(response, route);
            return null;
        }

        new StringBuilder("new authenticate with cred: ").append(cred.a);
        // The shared credentials must be overwritten before the handler call below.
        defaultCredentials.a = cred.a;
        defaultCredentials.b = cred.b;
        aa req;
        // The scheme is compared without regard to case, and every scheme other than "basic" goes
        // to the digest handler.
        final boolean isBasic = "basic".equals(challenge.a.toLowerCase());
        if (isBasic) {
            req = basicHandler.a(route, response);
        } else {
            req = digestHandler.a(route, response);
        }

        // A null from the handler is taken as bad credentials, and the user is prompted again.
        if (req != null) {
            return req.a().a(d.a).a();
        } else {
            Log.e(TAG, "bad credentials? " + cred.a);
            showLoginDialog(response, route);
            return null;
        }
    }

    private static h firstChallenge(ac response) {
        final List<h> challenges = response.d();
       if (challenges.isEmpty()) return null;
       return challenges.get(0);
   }

    // Allow user to choose credentials
    private void showLoginDialog(final ac response, final ae route) {

        BasicAuthDialog authDialog;
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.request = response;
        loginRequest.response = route;
        h challenge = firstChallenge(response);

        // Async, returns immediately
        authDialog = BasicAuthDialog.newInstance(response.a.a.b, challenge.a());
        authDialog.loginRequest = loginRequest;

        authDialog.show(KurogoApplication.getInstance().currentActivity.getSupportFragmentManager(), BasicAuthDialog.TAG);
        return;
    }

    // part of BasicAuthDialog callback, provides login form params
    public static void loginFromDialog(final ModuleActivity context, final String user,
                                              final String password, final LoginRequest loginRequest) {

        // When the dialog's activity is gone, the held response is closed and nothing is stored or
        // retried.
        if (context == null || context.isFinishing()) {
            if (loginRequest.request != null) loginRequest.request.close();
            return;
        }

        final com.a.a.b.b cred = new com.a.a.b.b(user, password);
        defaultCredentials.a = cred.a;
        defaultCredentials.b = cred.b;
        h challenge = firstChallenge(loginRequest.request);

        final String host = challenge != null && challenge.a() != null ? challenge.a() : "";
        String key = loginRequest.request.a.a.toString();
        String host2 = challenge.a();
        // Credentials are stored before the retry so later challenges for this URL or host find
        // them. A failed retry removes them again.
        if (!TextUtils.isEmpty(key)) {
            credentialsByUrl.put(key, cred);
        }
        if (!TextUtils.isEmpty(host2)) {
            credentialsByHost.put(host2, cred);
        }
        aa newAuthRequest = retryRequest(loginRequest, challenge);
        if (newAuthRequest != null) {

            final String credentialsHost = host;

            // async
            CacheUtils.enqueue(newAuthRequest, new f() {
                @Override
                public final void a(e call, IOException e) {
                    Log.e(BasicAuthDialog.TAG, "http authentication failure " + e.getMessage());
                    BaseActivity.showToastErrorFromCallback(AppResources.StringResources.fingerprint_auth_failed);
                    if (loginRequest.request != null) {
                        loginRequest.request.close();
                    }
                }

                @Override
                public final void a(e call, ac response) {
                    // An empty or timed-out result closes the held response without touching
                    // stored credentials.
                    if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
                        if (loginRequest.request != null)
                            loginRequest.request.close();
                        return;
                    }
                    if (response.a()) {
                        if (!KurogoApplication.isActivityAvailable()) {
                            Log.e(TAG, "http authentication - no activity to load response");
                            if (loginRequest.request != null) loginRequest.request.close();
                            lastUrl = "";
                            return;
                        }
                        // The host captured before the retry is passed on, not one read from this
                        // response.
                        PageNavigator.applyCredentials(context, response,
                                response.a.a.b, credentialsHost);
                    } else {
                        Log.e(TAG, "http auth dialog response failed " + response.c + ": " + response.d_3);
                        BaseActivity.showToastErrorFromCallback(AppResources.StringResources.fingerprint_auth_failed);

                        // Remove failed attempt.
                        String key = response.a.a.toString();
                        if (!TextUtils.isEmpty(key)) {
                            credentialsByUrl.remove(key);
                        }
                        if (!TextUtils.isEmpty(host)) {
                            credentialsByHost.remove(host);
                        }
                    }
                    // The held response is closed on every path after a result arrives.
                    if (loginRequest.request != null) {
                        loginRequest.request.close();
                    }
                }
            });
        }   else  {
            // No retry request could be built. The message depends on whether the original request
            // already carried an Authorization header.
            if (loginRequest.request.a.a("Authorization") == null) {
                BaseActivity.showToastErrorFromCallback(AppResources.StringResources.generic_error_description);
                Log.e(TAG, "loginFromDialog failed");
            } else {
                Log.w(TAG, "loginFromDialog will retry with a call to the original request");
            }
            if (loginRequest.request != null) {
                loginRequest.request.close();
            }
        }
    }

    // Called from loginFromDialog to pick up credentials
    private static aa retryRequest(final LoginRequest loginRequest,
   final h challenge) {

        if (challenge == null || challenge.a == null) {
            Log.e(TAG, "no scheme, need to know type");
            return null;
        }
        if (null != loginRequest.request.a.a("Authorization")) {
            aa fixedreq = loginRequest.request.a.a()
                    .a("Authorization", "")
                    .a();
            ac.a_2 builder = loginRequest.request.b();
            builder.a = fixedreq;
            loginRequest.request = builder.a();
        }
        try {
        final boolean isBasic = "basic".equals(challenge.a.toLowerCase());
            if (isBasic) {
                return basicHandler.a(loginRequest.response, loginRequest.request);
            } else {
                return digestHandler.a(loginRequest.response, loginRequest.request);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * response holds the route that a() received, which is passed back to the handler on retry.
     */
    public final class LoginRequest {
        public ac request; // holds the challenged Response
        public ae response;
        public LoginRequest() {}
    }
}
