/*
 * Routes link loads from a browser fragment's WebView, hides that fragment's loader when a page
 * finishes, and answers HTTP authentication challenges. The fragment is held weakly, and each
 * callback first checks that the fragment still exists and is attached before touching it. URL
 * handling is chosen by scheme: calendar links start a download, bridge links are swallowed, and
 * contact-style links go to an external intent. In a fragment without navigation, a link to
 * another host opens in a new in-app browser, and every other link loads in place. Auth challenges
 * try the app's credential store first, then the WebView's saved credentials, and are cancelled
 * when neither yields anything.
 */
package welbemex.kurogo.webview;

import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.BrowserFragment;
import welbemex.kurogo.fragment.BrowserNoNavFragment;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.network.CredentialStore;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.CalendarIntents;
import welbemex.kurogo.util.IntentLauncher;

public class FragmentWebViewClient extends WebViewClient {

	private final String fragmentTag;
	/**
	 * A weak reference so this client does not keep a destroyed fragment alive; every callback
	 * re-reads it and bails out when it has been cleared or detached.
	 */
	private final WeakReference<BrowserFragment> fragmentRef;
	public static final String TAG = "f";

	public FragmentWebViewClient(BrowserFragment fragment, String tag) {
		fragmentRef = new WeakReference<BrowserFragment>(fragment);
		fragmentTag = tag;
	}
    
    @Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		final BrowserFragment fragment = fragmentRef.get();
		// Returning true blocks the load, so a WebView whose fragment is gone does not navigate
		// anywhere.
		if(fragment == null || !fragment.isAdded()) {
			return true;
		}
		
		String scheme;

        // A relative URL such as "page.html" parses with a null scheme and is left to the WebView
        // to load.
        if ((scheme = Uri.parse(url).getScheme()) == null) return false;
 
        if ("webcal".equals(scheme)) {
            CalendarIntents.downloadCalendar(fragment.getContext(), url);
            FragmentActivity activity = fragmentRef.get().getActivity();
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity) activity).hideBottomLoader();
            }
            return true;
        } else if (scheme.equals("kgobridge")){
			// Bridge URLs are consumed here so the WebView never tries to fetch them.
			return true;
		} else if (scheme.equals("tel") ||
			scheme.equals("phone") ||
			scheme.equals("mailto") ||
			scheme.equals("sms") ||
			scheme.equals("email")) {
			IntentLauncher.openUrl(view.getContext(), url);
			return true;
		} else {
			if (fragment instanceof BrowserNoNavFragment) {
				KgoUrl sourceUrl = KgoUrl.create(view.getUrl());
				KgoUrl destinationUrl = KgoUrl.create(url);
				// KgoUrl.create and externalUri can each be null; if any of the four is null, the
				// link falls through to a normal in-place load.
				if (sourceUrl != null && destinationUrl != null && sourceUrl.externalUri != null && destinationUrl.externalUri != null) {
					// For example, a link from a.example to b.example gets the internal-browser
					// parameter and is opened through Navigator, and returning true stops this
					// WebView from loading it as well.
					if (!KgoUrl.sameHost(sourceUrl.externalUri, destinationUrl.externalUri)) {
						// Require a new in-app browser fragment for cross-host URLs
						destinationUrl.addParam("_kgourl_nativebrowser", "internal");
						Navigator.openUrl((ModuleActivity) fragment.getActivity(), destinationUrl);
						return true;
					}
				}
			}

			// Same-host links, and links in any other fragment type, load inside the current
			// WebView.
			return false;
		}

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		BrowserFragment fragment = fragmentRef.get();
		if(fragment == null || !fragment.isAdded()) {
			Log.w(TAG, "no fragment when page finished");
			return;
		}
		fragment.hideLoader();
	}

	@Override
	public void onReceivedHttpAuthRequest(final WebView view,
			HttpAuthHandler handler, String host, String realm) {
		final BrowserFragment fragment = fragmentRef.get();
		if(fragment == null || !fragment.isAdded()) {
			handler.cancel();
			return;
		}
		// The key combines host and realm, so credentials are looked up per realm and not just per
		// host.
		String hostKey = CredentialStore.hostKey(host, realm);

		com.burgstaller.okhttp.digest.Credentials httpCredentials = CredentialStore.getCredential("", hostKey);
		if (httpCredentials != null) {
			handler.proceed(httpCredentials.getUserName(), httpCredentials.getPassword());
			return;
		} else if (handler.useHttpAuthUsernamePassword()) {
			String[] httpAuthUsernamePassword;

			// From Android O, saved HTTP auth credentials are read from WebViewDatabase; older
			// versions use the deprecated per-view lookup.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				httpAuthUsernamePassword = WebViewDatabase.getInstance(fragment.getContext()).getHttpAuthUsernamePassword(host, realm);
			} else {
				//noinspection deprecation
				httpAuthUsernamePassword = view.getHttpAuthUsernamePassword(host, realm);
			}

			// try to get password stored in view

			if (httpAuthUsernamePassword != null && httpAuthUsernamePassword.length == 2) {
				handler.proceed(httpAuthUsernamePassword[0],
						httpAuthUsernamePassword[1]);
				return;
			} else {
				Log.e(TAG, "no credentials to handle challenge!");
				// With no usable credentials the user sees a generic error, and the handler is
				// cancelled below.
				Toast.makeText(fragment.getActivity(), 
						fragment.getString(R.string.generic_error_description), Toast.LENGTH_SHORT).show();
			}

		}
		// Reached after the error toast, or when the handler declines stored credentials;
		// cancelling settles the challenge instead of leaving it unanswered.
		handler.cancel();
	}

}
