/*
 * Runs a site-locate request on an AsyncTask worker thread. locate builds a SiteLocateRequest,
 * applies any extra params, fetches synchronously with the activity as context, and lets the
 * request handle the response, only logging an IOException. The activity and params are static, so
 * each constructor overwrites the values any pending task will read. The one-argument form clears
 * the params.
 */
package welbemex.kurogo.network;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

public class SiteLocateTask extends AsyncTask {

    public static final String TAG = "i";

    private static volatile WeakReference<AppCompatActivity> activityRef;
    private static volatile HashMap<String, List<String>> extraParams;

    public SiteLocateTask(AppCompatActivity activity) {
        extraParams = null;
        activityRef = new WeakReference(activity);
    }

    public SiteLocateTask(AppCompatActivity activity, HashMap<String, List<String>> params) {
        extraParams = params;
        activityRef = new WeakReference(activity);
    }

    protected Object doInBackground(Object[] unusedParams) {
        return locate();
    }

    private static Void locate() {

        AppCompatActivity activity = activityRef.get();

        SiteLocateRequest request = new SiteLocateRequest();
        if (extraParams != null) {
            request.queryParams = extraParams;
        }

        // Blocks the worker thread until the reply arrives.
        Response response = request.fetchSync(activity);
        try {
            request.handleLocateResponse(response);
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        return null;
    }
}
