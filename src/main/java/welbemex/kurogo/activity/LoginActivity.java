/*
 * Screen that carries out a login described by intent extras. For each intent, onResume decides
 * whether to run a login. A URL under KEY_LOGIN needs a stored entry for its _kgologin_authority,
 * while other extras are handed to LoginCallback.handleAction. When a login runs, LoginTask
 * decrypts the stored value for the authority off the main thread, adds the decoded from and
 * referer URLs to the extras and passes them to LoginCallback. Navigation afterwards goes through
 * navigateTo. The handledIntent flag lets each delivered intent start at most one task.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.fragment.FingerprintOptInDialog;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.network.LoginCallback;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.LoginUtils;

public class LoginActivity extends BaseActivity implements LoginCallback.LoginListener {
    public static final String KEY_LOGIN = LoginActivity.class.getSimpleName();

    /**
     * Set in onResume from the login URL's _kgologin_authority parameter. LoginTask reads it on
     * its background thread to choose the stored value to decrypt.
     */
    private String authority;
    /**
     * Cleared by navigateTo once a destination is chosen; LoginTask reads the URL from its own
     * extras.
     */
    private String pendingUrl;
    /**
     * Loaded in onResume before super.onResume, so the checks and the task use the current
     * preferences.
     */
    private SharedPreferences preferences;
    /**
     * Reset by onNewIntent and set just before a LoginTask starts.
     */
    private boolean handledIntent = false;

    /**
     * The URL may be empty; onResume then sends the user home with an error toast.
     */
    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(KEY_LOGIN, url);

        return intent;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle args = intent.getExtras();
        if (args != null) {
            // New extras are merged into the activity's original intent, because onResume reads
            // getIntent() rather than the new intent.
            getIntent().putExtras(args);
        }
        handledIntent = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
    }

    @Override
    public void onResume(){
        preferences = AppSettings.getPreferences();
        super.onResume();
        if (findViewById(R.id.loginLoader) != null) {
            findViewById(R.id.loginLoader).setVisibility(View.VISIBLE);
        }

        Bundle args = getIntent().getExtras();
        // For example, a URL whose authority has no key in preferences sends the user home via
        // navigateTo(null, false). If KgoUrl.create returns null, this check is skipped and the
        // task still runs.
        if (!handledIntent && args != null && args.containsKey(KEY_LOGIN)) {
            if(TextUtils.isEmpty(pendingUrl = args.getString(KEY_LOGIN))){
                navigateTo(null, false);
                return;
            }else{
                KgoUrl kgoUrl = KgoUrl.create(pendingUrl);
                if (kgoUrl != null) {
                    authority = kgoUrl.getParam("_kgologin_authority");
                    String encryptedKey = FingerprintOptInDialog.appendHostToKey(authority);
                    if(!preferences.contains(encryptedKey)){
                        // no stored credentials for this authority
                        navigateTo(null, false);
                        return;
                    }
                }
            }
        } else if (handledIntent) {
            // An intent already handed to a LoginTask is not run again on a later resume.
            return;
        } else {
            // With no login URL, handleAction decides, and a false result means no task is
            // started.
            if (!LoginCallback.handleAction(Navigator.isDeviceSecure(this), this, args, preferences)) {
                return;
            }
        }

        // Runs on a background thread; LoginTask reads authority and preferences from
        // the activity.
        handledIntent = true;
        new LoginTask(args).execute(this );
    }

    @Override
    public final void navigateTo(final String url, final boolean openInModule){
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(TextUtils.isEmpty(url)){
                            Toast.makeText(LoginActivity.this, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                            Navigator.openModuleFromUrl(LoginActivity.this, KurogoSite.getHomeUrl());
                        }else if (openInModule){
                            Navigator.openModuleActivity(LoginActivity.this, url);
                        }else{
                            Navigator.openModuleFromUrl(LoginActivity.this, url);
                        }
                    }
                }
        );
        // Cleared right after posting, possibly before the Runnable runs; the Runnable uses its
        // own captured url.
        pendingUrl = null;

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Static, so the task holds no implicit reference to an activity; the activity arrives as the
     * execute argument.
     */
    static final class LoginTask extends AsyncTask<LoginActivity, Void, Void> {

        public LoginTask(Bundle extras) {
            this.extras = extras;
        }

        private final Bundle extras;

        @Override
        protected Void doInBackground(LoginActivity... params) {
            LoginActivity activity = params[0];

            // Cleared before any login work, whether or not the extras hold a login URL.
            Navigator.clearLoginRedirectPending();
            if (extras.containsKey(KEY_LOGIN)) {
                // on API 23 and up, use the new encryption service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    extras.putString("_kgologin_return_api", EncryptServiceV23.decrypt(activity.authority));

                // below API 23, use the old encryption service
                } else {
                    extras.putString("_kgologin_return_api", EncryptService.decrypt(activity, activity.authority));
                }
                // The login URL's from and referer parameters are decoded and copied into the
                // extras under the same names when present. A URL that fails to parse adds
                // neither.
                KgoUrl loginUrl = KgoUrl.create(extras.getString(KEY_LOGIN));
                if(loginUrl != null && loginUrl.hasParam("_kgologin_from_url")) {
                    String fromSelfUrl = LoginUtils.getDecodedParam(loginUrl, "_kgologin_from_url");
                    extras.putString("_kgologin_from_url", fromSelfUrl);
                }

                if (loginUrl != null && loginUrl.hasParam("_kgologin_referer_url")) {
                    String refererUrl = LoginUtils.getDecodedParam(loginUrl, "_kgologin_referer_url");
                    extras.putString("_kgologin_referer_url", refererUrl);
                }
            }
            // The login runs on this background thread with the assembled extras.
            LoginCallback callback = new LoginCallback(activity, extras, activity.preferences);
            callback.runLogin();
            return null;
        }
    }
}
