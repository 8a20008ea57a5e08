package welbemex.kurogo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.Map;

/**
 * A plugin as whoever builds the app adds one: an activity that PluginTest declares the way a
 * manifest would, with the com.welbemex.PluginName and com.welbemex.PluginVersion meta-data.
 * Started by a route it answers with a page to show (result code 111 with "url"); called from a
 * page it answers with result data.
 */
public class DemoPlugin extends Activity {

    /** The site the plugin's answers point into. */
    static String site;

    /**
     * The capabilities the plugin reports: only "scan".
     */
    public static Map<String, Object> supportedCapabilities() {
        return Collections.<String, Object>singletonMap("scan", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        // Set only when a page calls the plugin. A route start carries "item" instead.
        if (getIntent().getBooleanExtra("webbridge.plugin.did_invoke", false)) {
            result.putExtra("webbridge.plugin.result_data", "{\"scanned\":\"42\"}");
            setResult(RESULT_OK, result);
        } else {
            // "item" is copied as given; when the extra is missing the URL gets item=null.
            result.putExtra("url", site + "/news/story?item=" + getIntent().getStringExtra("item"));
            setResult(111, result);
        }
        // Finishes at once, so the result is delivered with no screen shown.
        finish();
    }
}
