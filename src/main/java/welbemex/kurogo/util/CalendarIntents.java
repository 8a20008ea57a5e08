/*
 * Fetches a page address and hands the file it names to the system DownloadManager: calendar
 * responses are fetched again by URL with the WebView cookies, and other content is downloaded
 * with the original request's headers and a file name taken from the response. As an AsyncTask,
 * onPreExecute checks the address and may show the bottom loader, doInBackground does the fetch
 * and enqueue, and onPostExecute shows a toast once a file name came back. The static helpers do
 * the same work synchronously for one URL or one PDF. Each enqueued id goes into a static list,
 * and a single static receiver opens each successful download in a viewer app, through a
 * FileProvider when it is a plain file.
 */
package welbemex.kurogo.util;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.navigation.PageNavigator;
import welbemex.kurogo.network.BackgroundRefreshInterceptor;
import welbemex.kurogo.network.CacheUtils;
import welbemex.kurogo.network.CredentialStore;

import okhttp3.Credentials;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * The whole class is marked deprecated-safe because AsyncTask and setVisibleInDownloadsUi are
 * deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class CalendarIntents extends AsyncTask
{
    public static final String TAG = CalendarIntents.class.getSimpleName();

    final String pageAddress;
    /**
     * Held weakly so that a running task does not keep a closed activity alive; every callback
     * re-reads it and stops when it is gone.
     */
    final WeakReference<ModuleActivity> activityRef;

    /**
     * Shared by every download this class enqueues. The completion receiver only opens files whose
     * id is listed here. Guarded by the receiver, since downloads are enqueued off the main thread.
     */
    private static final ArrayList<Long> downloadIds = new ArrayList<>();

	@Override
    protected void onPostExecute(final Object result) {
        super.onPostExecute(result);
        final ModuleActivity activity = activityRef.get();
        if (isCancelled() || activity == null || activity.isFinishing()) {
            return;
        }

        if (!TextUtils.isEmpty((String) result)) {
            activity.runOnUiThread(() -> {
				Toast.makeText(activity, activity.getResources().getString(
						R.string.toast_starting_download), Toast.LENGTH_SHORT).show();
				// Update spinner
				activity.updateBottomLoader(false);
			});
        }
    }

    public CalendarIntents(String pageAddress, ModuleActivity activity)
    {
        this.pageAddress = pageAddress;
        activityRef  = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // An empty address cancels the task, and onPostExecute checks isCancelled before touching
        // the activity.
        if (TextUtils.isEmpty(pageAddress)) {
            Log.e(TAG, "Download task without mPageAddress parameter");
            cancel(true);
            return;
        }
        final ModuleActivity activity = activityRef.get();
        if (!KurogoApplication.hasCurrentActivity() || activity == null) { return; }

        // The bottom loader is shown only for calendar URLs.
        if (UrlUtils.isCalendarUrl(pageAddress)) {
            activity.updateBottomLoader(true);
        }
    }

    @Override
    protected Object doInBackground(Object[] object)
    {
        final ModuleActivity activity = activityRef.get();
        if (null == activity) return null;
        // The response is fetched through the cache layer; an empty or timed-out response ends the
        // task with null.
        final Response response = CacheUtils.getResponse(activity, pageAddress);
		if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
            Log.e(TAG, "bad response: " + pageAddress);
            return null;
        }

        // Index 2 of the parsed array is compared with MIME types and index 0 with the .ics
        // suffix.
        String[] result = PageNavigator.parseResponse(response);
        if (result[2]!= null && (result[2].equals("text/calendar") || result[0].endsWith(".ics"))) {
            Log.d(TAG, "ICS file Downloading " + result[0]);
            // Calendar files are fetched again by the DownloadManager from the URL at index 0, so
            // this response is closed unread.
            downloadCalendar(activity, result[0]);
            response.close();
            return null;
        } else {
            return downloadResponse(activity, response, result[2]);
        }
    }

    public static String downloadUrl(Context context, String url) {
        Response response = CacheUtils.getResponse(context, url);
        if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
            Log.e(TAG, "bad response: " + url);
            return null;
        }

        String[] result = PageNavigator.parseResponse(response);
        if (result[2] != null) {
            if (result[2].equals("application/pdf")) {
                return downloadResponse(context, response, result[2]);
            } else if (result[2].equals("text/calendar") || result[0].endsWith(".ics")) {
                CalendarIntents.downloadCalendar(context, url);
                return Uri.parse(url).getLastPathSegment();
            }
        }

        return null;
    }

    /**
     * Runs the request synchronously and saves the PDF, which is then opened with a viewer through
     * the FileProvider like a finished download.
     */
    public static void openPdf(Context context, String url) {
        Response response = CacheUtils.getResponse(context, url);
        if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
            Log.e(TAG, "bad response: " + url);
            return;
        }
        String name = Uri.parse(url).getLastPathSegment();
        // A URL with no last path segment is saved as "downloadfile.pdf" in the cache directory.
        File file = new File(context.getCacheDir(), TextUtils.isEmpty(name) ? "downloadfile.pdf" : name);
        // try-with-resources closes the sink, and the finally block closes the response on both
        // success and IOException; a failed write returns before anything is opened.
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(response.body().source());
        } catch (IOException e) {
            Log.e(TAG, "unable to save " + url + ": " + e.getMessage());
            return;
        } finally {
            response.close();
        }
        // The file: URI makes openDownloadedFile move the file into the shared folder and wrap it
        // in a FileProvider URI.
        openDownloadedFile(context.getApplicationContext(), Uri.fromFile(file), "application/pdf");
    }

    /**
     * The DownloadManager makes its own HTTP request, so the app's User-Agent and the WebView's
     * cookies for this URL are copied onto it to reach the same content.
     */
    private static DownloadManager.Request createDownloadRequest(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);

        request.addRequestHeader("User-Agent", AppSettings.getUserAgent());

        // add cookies
        String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("Cookie", cookies);

        return request;
    }

    /**
     * Enqueues a second, DownloadManager-side request for the response's URL and returns the file
     * name it chose; the response body itself is never read.
     */
    private static String downloadResponse(Context context, Response response,
                                           final String mimeType) {
        String url = response.request().url().toString();
        Map<String, List<String>> map = response.request().headers().toMultimap();
        Uri contentUrl = Uri.parse(url);

        DownloadManager.Request request = createDownloadRequest(url);

        // add headers
        if (!map.isEmpty()) {
            for (String key: map.keySet()) {
                // Only headers with exactly one value are copied; a header repeated in the
                // original request is skipped.
                if (!TextUtils.isEmpty(key) && map.get(key).size() == 1) {
                    request.addRequestHeader(key, map.get(key).get(0));

                }
            }
            map.clear();
        }

        String filename = null;
        // look for file name
        // get filename
        if (!TextUtils.isEmpty(response.header("Content-Disposition", null))) {
            filename = response.header("Content-Disposition", null);
            // Example: attachment; filename="report.pdf" splits on "filename=" into a second part
            // "\"report.pdf\"", which becomes report.pdf. An RFC 5987 form such as
            // filename*=UTF-8''x.pdf contains "*=" and falls back to the URL's last segment.
            if (filename.contains("filename")) {
                if (filename.contains("*=")) {
                    filename = contentUrl.getLastPathSegment();
                } else {
                    int index = -1;
                    String parts[] = filename.split("filename=");
                    if (parts.length > 1) {
                        filename = parts[1].replace("filename", "")
                                           .replace("\"", "")
                                           .trim();
                    } else if ((index = filename.lastIndexOf("=")) >= 0) {
                        filename = filename.substring(index + 1)
                                           .replace("\"", "")
                                           .trim();
                    } else if ((index = filename.lastIndexOf(" ")) >= 0) {
                        filename = filename.substring(index + 1)
                                .replace("\"", "")
                                .trim();
                    }
                }
            }
        }

        if (TextUtils.isEmpty(filename)) {
            filename = contentUrl.getLastPathSegment();
           }
        // A URL with no path segment, such as a site root, still names the file.
        if (TextUtils.isEmpty(filename)) {
            filename = "downloadfile";
        }

        // Example: a PDF named report becomes report.pdf; a name already ending in .pdf is kept.
        if (!TextUtils.isEmpty(mimeType) && mimeType.equals("application/pdf") && !filename.endsWith(".pdf")) {
        	filename += ".pdf";
        }
        // add auth header
        com.burgstaller.okhttp.digest.Credentials credentials = CredentialStore.getCredential(url, "");
        if (credentials != null) {
            // When a credential is returned for the URL, the request headers are rebuilt with a
            // Basic Authorization header from that user name and password, and every value of
            // every header in that set is added to the download request.
            Map<String, List<String>> authMap = response.request().headers().newBuilder().set
                    ("Authorization",
                            Credentials.basic(credentials.getUserName(),
                                            credentials.getPassword())).build().toMultimap();
            for (String key : authMap.keySet()) {
                for (String value : authMap.get(key)) {
                    request.addRequestHeader(key, value);
                }
            }
            authMap.clear();
        }

        // start download
        enqueueDownload(context, filename, request);
        response.close();

        return filename;
    }

    public static void downloadCalendar(Context context, String url)
    {
        Uri uri = Uri.parse(url);
        // DownloadManager.Request accepts only http and https URIs, so a webcal address is
        // rewritten to https before the request is built.
        if (uri != null && "webcal".equals(uri.getScheme())) {
            url = url.replace("webcal", "https");
        }

        DownloadManager.Request request = createDownloadRequest(url);
        // The title and MIME type come from the last path segment of the URL as passed in.
        enqueueDownload(context, uri.getLastPathSegment(), request);
    }

    /**
     * The title and MIME type are derived from the file name's extension; the description is the
     * starting-download text followed by the name.
     */
    private static void enqueueDownload(Context context, String filename, DownloadManager.Request request) {
        request.setTitle(filename);
        request.setMimeType(getMimeType(filename));
        request.setDescription(context.getString(R.string.toast_starting_download) + " " + filename);

        // Locks the receiver object, the same monitor its synchronized onReceive holds, so
        // registration, unregistration and list changes do not interleave.
        synchronized (downloadCompleteReceiver) {
            // set up broadcast listener, once while downloads are pending, on the application
            // context so that no activity is held
            if (downloadIds.isEmpty()) {
                context.getApplicationContext().registerReceiver(downloadCompleteReceiver,
                                 new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            // add to download
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the id that the completion broadcast later carries in
            // EXTRA_DOWNLOAD_ID.
            downloadIds.add(dm.enqueue(request));
        }
        DialogUtils.showToast(context.getString(R.string.toast_starting_download));
    }

    public static final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast without the extra yields -1, which the id > 0 test rejects.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // check if it's our file or some other file download
                if (downloadIds.contains(downloadId) && downloadId > 0)
                {
                    // downloadId autoboxes to Long, so this calls remove(Object) and drops the
                    // value, not an index.
                    downloadIds.remove(downloadId);

                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
                    // The first column of the row must equal the id. Only STATUS_SUCCESSFUL opens
                    // a file; any other status just drops the id.
                    if (cursor.moveToFirst() && downloadId == cursor.getInt(0)) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        if (status == DownloadManager.STATUS_SUCCESSFUL)
                        {
                            DownloadManager downloadManager =
                                    (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            Uri completedFile = downloadManager.getUriForDownloadedFile(downloadId);

                            // The MIME type is derived from the extension in the downloaded URI's
                            // path.
                            openDownloadedFile(context.getApplicationContext(), completedFile, getMimeType(completedFile.getPath()));
                        }
                    }
                    cursor.close();
                } else {
                    // Any other id, including downloads this class did not enqueue, logs and shows
                    // the generic error toast.
                    Log.e(TAG,  "File download broadcast, ID_KEY mismatch");
                    DialogUtils.showToast(context.getString(R.string.generic_error_description));
                }

                // Unregisters once no download is pending, whether or not the id matched.
                if (downloadIds.isEmpty()) {
                    context.unregisterReceiver(this);
                }
            } else {
                String errorMessage = "File download broadcast, unexpected action: "
                        + ((null == action) ? "null" : action);
                Log.e(TAG, errorMessage);
            }
        }
    };

    /**
     * A null URI does nothing; content URIs are passed to the viewer unchanged.
     */
    static void openDownloadedFile(Context context, Uri uri, String mimeType) {
        // open with other apps
        if (uri == null) return;

        if ("file".equals(uri.getScheme())) {
            // move the file into the shared folder and expose it through the FileProvider
            File downloadedFile = new File(uri.getPath());
            File folder = new File(context.getFilesDir(), "shared");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File newFile = new File(folder, downloadedFile.getName());
            // The result of renameTo is not checked; the URI is built for the new location either
            // way.
            downloadedFile.renameTo(newFile);

            Log.d(TAG, "new file ok " + newFile.getAbsolutePath());

            // The authority is the application id plus ".FileAuthority", which must match the
            // provider declared for this app.
            uri = FileProvider.getUriForFile(context,
                    AppSettings.getApplicationId()  + ".FileAuthority", newFile);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // NEW_TASK is needed because callers pass the application context, not an activity;
        // GRANT_READ_URI_PERMISSION lets the viewer read the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // no handler for file type
            Log.e(TAG, "unable_to_open_file");
            DialogUtils.showToast(context.getString(R.string.generic_error_description));
        }
    }

    /**
     * Example: "report.pdf" gives extension "pdf" and "application/pdf"; an unknown or missing
     * extension gives null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type;
    }
}
