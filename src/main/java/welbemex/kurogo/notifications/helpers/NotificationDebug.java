package welbemex.kurogo.notifications.helpers;

// Helper class that holds debugging-related methods
public final class NotificationDebug {
    public static final String LOG_TAG = NotificationDebug.class.getSimpleName();

    /**
     * Always false, so callers never enter debug paths.
     */
    public static boolean isDebugEnabled() {
        // Debug output for notifications is disabled
        return false;
    }
}
