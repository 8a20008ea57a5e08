package welbemex.kurogo.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Hands files met in the in-app browser over to CalendarIntents: as a task it saves a PDF and
 * opens it with a viewer, off the main thread; addEvent and viewEvent start downloads, and addEvent
 * fetches the link itself, so it must be called off the main thread.
 */
public class IntentShare extends AsyncTask<Object, Void, String> {
    public static final String TAG = IntentShare.class.getSimpleName();

    final String url;
    /**
     * Held weakly so a pending task does not keep a closed activity alive.
     */
    final WeakReference<ModuleActivity> activityRef;

    public IntentShare(String url, ModuleActivity activity) {
        this.url = url;
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(Object... params) {
        // The activity may be gone by the time the task runs, and then no PDF is opened.
        final ModuleActivity activity = activityRef.get();
        if (null != activity) {
            // openPdf runs here, on the task's worker thread, off the main thread.
            CalendarIntents.openPdf(activity, url);
        }
        return null;
    }

    /**
     * A link with the download parameter: a PDF or calendar file is downloaded; other content or a
     * failed request downloads nothing.
     */
    public static void addEvent(Context context, String url) {
        // Null means nothing was downloaded; the warning is the only effect.
        if (CalendarIntents.downloadUrl(context, url) == null) {
            Log.w(TAG, "nothing downloaded for link: " + url);
        }
    }

    /**
     * Content already known to be a calendar file is downloaded without fetching it first.
     */
    public static void viewEvent(Context context, String url) {
        // No fetch or type check comes first; the URL goes straight to downloadCalendar.
        CalendarIntents.downloadCalendar(context, url);
    }
}
