/*
 * Starts a plugin's activity for a plugin bridge call and turns that activity's result into the
 * page's callback. execute() resolves the plugin from the request path and version and launches
 * its class through startActivityForCallback, with this handler as the target. An unknown plugin
 * goes straight into onActivityResult() with code 404. onActivityResult() maps the result code and
 * the returned JSON extra to a success, an error or an empty answer.
 */
package welbemex.kurogo.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.error.ParcelableError;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginHandler extends WebBridgeHandler
{
    public final static String TAG = PluginHandler.class.getSimpleName();

    protected PluginHandler(KgoUrl request, ModuleActivity parentActivity) {
        super(request, parentActivity);
    }

    @Override
    public final void onActivityResult(int resultCode, Intent data) {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "plugin return not processed");
            return;
        }

        // On success the result must be JSON in the extra webbridge.plugin.result_data; if it does
        // not parse or is missing, the page gets an error.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("webbridge.plugin.result_data")) {
            try {
                JSONObject json = new JSONObject(data.getStringExtra("webbridge.plugin.result_data"));
                activity.sendApiCallback(this.callbackId, json, null);

            } catch (JSONException e) {
                e.printStackTrace();
                activity.sendApiCallback(this.callbackId, null,
                    new ParcelableError(resultCode, activity.getString(R.string.error_webbridge), null));
            }

        } else if (resultCode != Activity.RESULT_CANCELED) {
            // Any code other than RESULT_CANCELED lands here, including RESULT_OK (-1) without the
            // result extra, which gives an error with code -1.
            Log.w(TAG, "Result is not ok, return code: " + resultCode);
            ParcelableError error =
                new ParcelableError(resultCode, activity.getString(
                    R.string.error_webbridge), null);
            activity.sendApiCallback(this.callbackId, null, error);

        } else {
            // A cancelled plugin answers with neither a result nor an error.
            activity.sendApiCallback(this.callbackId, null, null);
        }
    }

    @Override
    public final void execute()
    {
        final ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // Without _kgourl_version the lookup asks for version "1".
        String version = "1";
        if (this.params.containsKey("_kgourl_version")) {
            version = this.params.get("_kgourl_version");
        }

        ActivityPlugin plugin = (ActivityPlugin) PluginManager.getPlugin(
            StringUtils.trimChars(this.path, "/"), version);

        if (plugin != null) {
            Intent intent = new Intent(activity, plugin.pluginClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("webbridge.plugin.did_invoke", true);
            activity.startActivityForCallback(intent, this, 999);

            Log.d(TAG, "start for handler: " + plugin.pluginClass.getSimpleName());

        } else {
            // 404 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so it takes the error branch
            // and the page gets an error carrying code 404.
            this.onActivityResult(404, null);
        }
    }
}
