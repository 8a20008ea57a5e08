package welbemex.kurogo.application;

/**
 * URL prefixes of the app's own "kurogo" scheme. The login return comes back as kurogo://auth...,
 * either from the intent URI built by LoginUtils (intent://auth/#Intent;scheme=kurogo;...) or as
 * INTERNAL_RETURN_URL, so INTERNAL_RETURN_URL starts with URL_PREFIX, which starts with APP_PREFIX.
 */
public final class AppConstants {
    public static final String TAG = AppConstants.class.getSimpleName();

    /** Any URL of the app's own scheme is internal (KgoUrl.isInternal). */
    public static final String APP_PREFIX = "kurogo://";

    /** Internal URLs with this prefix are returns from login. */
    public static final String URL_PREFIX = APP_PREFIX + "auth";

    /** Login return URL sent when the login page runs inside the app. */
    public static final String INTERNAL_RETURN_URL = URL_PREFIX + "/";

    private AppConstants() {
    }
}
