package welbemex.kurogo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import welbemex.kurogo.R;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;
import welbemex.kurogo.login.LoginManager;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.IntentLauncher;
import welbemex.kurogo.util.LoginUtils;

/**
 * Opens the login URL in a custom tab via LoginManager and finishes at once with a cancel result
 * that carries its intent.
 */
public class TabLoginActivity extends AppCompatActivity {
    public static final String TAG = TabLoginActivity.class.getSimpleName();
    /**
     * Not read anywhere in this class.
     */
    public static int requestCode = 30;
    private LoginManager loginHelper;
    /**
     * Set once the tab is opened; the activity then finishes, so the tab is not opened again.
     */
    private boolean loginStarted = false;

    public static Intent createIntent(ModuleActivity context, KgoUrl loginUrl) {
        Intent intent = new Intent(context, TabLoginActivity.class);
        intent.putExtra(LoginActivity.KEY_LOGIN, LoginUtils.prepareLoginParams(context, loginUrl));
        return intent;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            getIntent().putExtras(intent.getExtras());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginHelper = new LoginManager();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (findViewById(R.id.loginLoader) != null) {
            findViewById(R.id.loginLoader).setVisibility(View.VISIBLE);
        }

        Bundle args = getIntent().getExtras();
        // A missing KEY_LOGIN extra also ends in RESULT_CANCELED.
        if (args != null && args.containsKey(LoginActivity.KEY_LOGIN) && (!loginStarted)) {
            String url = args.getString(LoginActivity.KEY_LOGIN);
            KgoUrl kgoUrl = KgoUrl.create(url);
            if (kgoUrl != null) {
                // Relative login URLs are made absolute; an unparsable one is used as given.
                url = kgoUrl.getAbsoluteUrl();
            }

            // When no site theme is loaded, the default navbar color is used.
            SiteTheme siteTheme = KurogoSite.getSiteTheme();
            // open the login page in a custom tab tinted with the navbar color
            LoginManager.openCustomTab(this,
                    new CustomTabsIntent.Builder()
                    .setToolbarColor(siteTheme != null ? siteTheme.navbarBackgroundColor : getResources().getColor(R.color.defaultNavbarBackgroundColor))
                    .setShowTitle(true)
                    .build(), Uri.parse(url), new OpenUrlCallback(url));
            loginStarted = true;
        }
        // Also once the tab is open: its return clears activities above the singleTask
        // ModuleActivity, and a cleared activity's result has no data, so the result is delivered
        // by finishing now; it waits at ModuleActivity until the app comes back.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; onStop must unregister to match.
        loginHelper.bindCustomTabService(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        loginHelper.unbindCustomTabService(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static final class OpenUrlCallback implements LoginManager.LoginResultListener {
        final String url;
        public OpenUrlCallback(String url) {
            this.url = url;
        }

        @Override
        public final void onLoginComplete(AppCompatActivity activity) {
            // On login completion the original login URL is reopened in the app.
            IntentLauncher.openUrl(activity, url);
        }
    }
}
