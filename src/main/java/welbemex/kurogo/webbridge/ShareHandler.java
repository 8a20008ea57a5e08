/*
 * Opens the system share chooser for a dialog/share bridge call, taking the subject and the shared
 * text from the JSON in the _nativeAPI request parameter. execute() sends no callback to the page;
 * onActivityResult() only marks the toolbar for refresh.
 */
package welbemex.kurogo.webbridge;

import android.content.Intent;
import android.util.Log;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.url.KgoUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHandler
    extends WebBridgeHandler
{
    public final static String TAG = ShareHandler.class.getSimpleName();

    protected ShareHandler(KgoUrl request, ModuleActivity parentActivity) {
        super(request, parentActivity);
    }

    @Override
    public final void execute() {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "web bridge activity reference is null");
            return;
        }

        JSONObject json = null;
        try {
            // A malformed _nativeAPI value leaves json null, and the share is dropped with only a
            // printed stack trace.
            json = new JSONObject(this.getRequest().getParam("_nativeAPI"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null) {
            return;
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // isNull() is true both for a missing key and for a JSON null, so only a real value sets
        // the subject, which is used as both EXTRA_SUBJECT and EXTRA_TITLE.
        if (!json.isNull("shareTitle") && json.optString("shareTitle", null) != null) {
            String subject = json.optString("shareTitle", null);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(Intent.EXTRA_TITLE, subject);
        }
        if (!json.isNull("shareURL") && json.optString("shareURL", null) != null) {
            sharingIntent.putExtra(Intent.EXTRA_TEXT, json.optString("shareURL", null));
        }
        // The chooser title is the request's "title" parameter when present, otherwise the
        // share_dialog_title string resource.
        activity.startActivity(
            Intent.createChooser(
                sharingIntent, this.getRequest().getParam("title") != null
                    ? this.getRequest().getParam("title")
                    : activity.getResources().getString(R.string.share_dialog_title)));
    }

    @Override
    public final void onActivityResult(int resultCode, Intent data) {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        activity.getToolbar().setTag(R.string.refresh, Boolean.TRUE);
    }
}
