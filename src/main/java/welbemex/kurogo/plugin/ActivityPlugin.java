package welbemex.kurogo.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import welbemex.kurogo.activity.DrawerActivity;
import welbemex.kurogo.url.KgoUrl;

/**
 * Describes a plugin backed by an activity class; selection is made by finishing the current
 * drawer activity with a result.
 */
public class ActivityPlugin extends Plugin {
    public static final String TAG = "a";
    public Bundle extras = null;

    public ActivityPlugin(String name, String version, Class<? extends Context> pluginClass) {
        super(name, version, pluginClass);
    }

    // Sends the item's url back to the calling activity and closes this one, unless the item is this activity
    public static boolean selectItem(DrawerActivity acty, KgoUrl kgoUrl) {
        if (kgoUrl.getPlugin() != null) {
            Plugin p = kgoUrl.getPlugin();
            // Compares simple class names only, so two activity classes with the same simple name
            // in different packages count as the same item.
            if (p instanceof ActivityPlugin && ((ActivityPlugin) p).pluginClass.getSimpleName().equals(acty.getClass().getSimpleName())) {
                // user selected the current activity
                Log.w(TAG, "user selected the current item from the menu");
                return false;
            }
        }

        Intent res = new Intent();
        res.putExtra("url", kgoUrl.getExternalUrl());
        // Result code 111 with the "url" extra is what the calling activity reads; both helpers
        // must keep the same code and key.
        acty.setResult(111, res);
        acty.finish();
        // Set the fade transition right after finish so it applies to this activity's exit.
        acty.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        return true;
    }

    // Sends the url back to the calling activity and closes this one
    public static void returnItem(DrawerActivity acty, KgoUrl kgoUrl) {
        Intent res = new Intent();
        res.putExtra("url", kgoUrl.getExternalUrl());
        acty.setResult(111, res);
        acty.finish();
        acty.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
