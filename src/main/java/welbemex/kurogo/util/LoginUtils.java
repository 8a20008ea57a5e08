/*
 * Helpers for a login flow driven by _kgologin_ parameters. They read those parameters from KgoUrl
 * objects and Bundles, and clear stored login keys. They keep the from and referer URLs in app
 * preferences and add return-URL parameters before a login URL is loaded. prepareLoginParams calls
 * saveRefererUrl, so the preference and toolbar loginLoader tag written there override its own.
 */
package welbemex.kurogo.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConstants;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.fragment.FingerprintOptInDialog;
import welbemex.kurogo.fragment.LoginFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.url.KgoUrl;

public class LoginUtils {

    public static final String TAG = "e";

    public static void clearStoredLoginKey(SharedPreferences prefs, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored keys carry the host suffix, so the same suffix is appended before removal.
        final String hostKey = FingerprintOptInDialog.appendHostToKey(key);
        editor.remove(hostKey);

        // try to delete from encrypt service as well, if that exists
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editor.remove(EncryptServiceV23.KEY_PREFIX + hostKey);
        } else {
            editor.remove(EncryptService.KEY_PREFIX + hostKey);
        }

        editor.apply();
    }

    public static boolean isNativeBrowserContext(KgoUrl uri) {
        // Only a value of internal matches, ignoring case; a missing parameter gives false.
        return uri != null
                && uri.hasParam("_kgologin_native_browser_context")
                && uri.getParam("_kgologin_native_browser_context")
                      .equalsIgnoreCase("internal");
    }
    public static boolean hasLoginAction(KgoUrl url) {
        return url != null && url.hasParam("_kgologin_action");
    }
    public static boolean isLoginUrl(String uri) {
        return hasLoginAction(KgoUrl.create(uri));
    }

    public static boolean isLoginActionRequest(KgoUrl uri) {
        return uri != null && uri.hasParam("_kgologin_action") &&
                "login".equals(uri.getParam("_kgologin_action"));
    }

    public static boolean isLoginBundle(Bundle data) {
        return data != null && data.containsKey("_kgologin_action") &&
                "login".equals(data.getString("_kgologin_action"));
    }

    public static boolean loginSucceeded(Bundle extras) {
        if (extras.containsKey("_kgologin_status")) {
            String status = extras.getString("_kgologin_status");
            // Status "1" counts as success; a non-numeric status throws NumberFormatException.
            return (status != null && Integer.valueOf(status) == 1);
        }
        return false;
    }

    /**
     * URLDecoder turns %xx into UTF-8 text and + into a space, so "a%20b+c" becomes "a b c". A
     * missing key gives null.
     */
    public static String getDecodedExtra(Bundle extras, String key) {
        if (!extras.containsKey(key)) return null;
        try {
            return URLDecoder.decode(extras.getString(key), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "error decoding " + extras.getString(key));
        }
        return null;
    }

    public static String getDecodedParam(KgoUrl uri, String key) {
        if (!uri.hasParam(key)) return null;
        try {
            return URLDecoder.decode(uri.getParam(key), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "error decoding " + uri.getParam(key));
        }
        return null;
    }

    /**
     * Copies only the keys containing _kgologin_, but logs every parameter.
     */
    public static Bundle extractLoginBundle(KgoUrl uri) {
        Bundle loginBundle = new Bundle();
        for (String key : uri.params.keySet()) {
            Log.d(TAG, "Login extra " + key + ": " + uri.getParam(key));
            if (key.contains("_kgologin_")) {
                loginBundle.putString(key, uri.getParam(key));
            }
        }
        return loginBundle;
    }

    /**
     * Copies every parameter; any exception leaves an empty or partly filled bundle instead of
     * propagating.
     */
    public static Bundle parseLoginBundle(String url) {
        Bundle data = new Bundle();
        try {
            KgoUrl uri = KgoUrl.create(url);
            if (uri != null) {
                for(String key: uri.params.keySet()) {
                    data.putString(key, uri.getParam(key));
                    Log.d(TAG, "key " + key + ": " + uri.getParam(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"error parsing extras");
        }
        return data;
    }

    /**
     * Get potential valid URL to return too after login
     */
    public static String saveRefererUrl(ModuleActivity activity, KgoUrl uri) {
        SharedPreferences prefs = AppSettings.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        String redirUrl = "";

        android.support.v4.app.Fragment frag = activity.getCurrentContentFragment();

        // for in-app navigation where there isn't an actual URL located
        if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0 &&
                !(frag instanceof LoginFragment)) {
            // not "backable" so a bare login screen probably
            editor.remove("_kgologin_referer_url").apply();

            // prevent going back to a login page, and coming from that login page
            // coming back to this loader page
            activity.getToolbar().setTag(R.id.loginLoader, Boolean.TRUE);
            return "";
        }

        // A pending login redirect clears the stored referer, but a new one found below can still
        // be written.
        if (Navigator.isLoginRedirectPending()) {// URL not backable so clear it so no loops
            editor.remove("_kgologin_referer_url").apply();
        }

        if (frag != null) {

            // First, check if we have an intended return url
            if (uri.hasParam("_kgourl_navigationparent")) {
                KgoUrl parentUrl = Navigator.getNavParentUrl(uri);
                if (parentUrl != null) {
                    redirUrl = parentUrl.getAbsoluteUrl();
                }
            }

            // If intended return url isn't set
            // try to find the url being displayed and if it came from an all or more page
            // jump back to that page.
            if (TextUtils.isEmpty(redirUrl))  {
                Bundle args = frag.getArguments();
                // Without a url argument the fragment is cast to WebFragment, so any other
                // fragment type throws ClassCastException.
                if (args != null && args.containsKey("url")) {
                    // There's a url argument associated with this page
                        redirUrl = args.getString("url");
                } else {
                    // from an all items page?

                    KgoUrl parentUrl = Navigator.getNavGroupParentUrl((WebFragment) frag);
                    if (parentUrl != null) {
                        redirUrl = parentUrl.getAbsoluteUrl();
                    }
                }
            }
        }

        // An empty result does not overwrite the preference, which keeps any earlier value unless
        // one of the removals above ran.
        if (!TextUtils.isEmpty(redirUrl)) {
            editor.putString("_kgologin_referer_url", redirUrl).apply();
        }
        return redirUrl;
    }

    /**
     * Stores or clears the from URL and sets the toolbar tag. Then it saves the referer and fills
     * in missing referer and native return parameters on uri, returning uri's absolute URL.
     */
    public static String prepareLoginParams(ModuleActivity activity, KgoUrl uri) {
        final SharedPreferences prefs = AppSettings.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        String postLoginUrl = uri.getParam("_kgologin_from_url");
        final SharedPreferences.Editor prefEditor = AppSettings.getPreferences().edit();
        if (!TextUtils.isEmpty(postLoginUrl)) {
            prefEditor.putString("_kgologin_from_url",
                    postLoginUrl).apply();
            activity.getToolbar()
                    .setTag(R.id.loginLoader, Boolean.TRUE);
        } else {
            prefEditor.remove("_kgologin_from_url").apply();
            activity.getToolbar()
                    .setTag(R.id.loginLoader, null);
        }

        // Runs after the tag is set above, so its own early branch can set the tag back to TRUE.
        String referer = saveRefererUrl(activity, uri);

        // When the URL has no referer parameter one is added, even an empty one. When it has one
        // but no referer was found, the stored value is cleared instead.
        if (!uri.hasParam("_kgologin_referer_url")) {
            uri.addParam("_kgologin_referer_url", referer);
        } else {
            if (referer == null || referer.isEmpty()) {
                // clear and remove it
                editor.remove("_kgologin_referer_url").apply();
                Log.w(TAG, "refer url empty");
            }
        }
        // add a native return URL if none was given
        if (!uri.hasParam("_kgologin_native_return_url")) {
            // Internal browser contexts return to the app's internal URL. Others get an intent URL
            // with the kurogo scheme and this app's package.
            if (isNativeBrowserContext(uri)) {
                uri.addParam("_kgologin_native_return_url", AppConstants.INTERNAL_RETURN_URL);
            } else {
                uri.addParam("_kgologin_native_return_url",
                        "intent://auth/#Intent;scheme=kurogo;package=" +
                                AppSettings.getApplicationId() + ";end");
            }
        }
        return uri.getAbsoluteUrl();
    }
}
