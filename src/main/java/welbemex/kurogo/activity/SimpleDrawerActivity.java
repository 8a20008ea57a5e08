/*
 * Concrete drawer activity that passes chosen links and searches to ActivityPlugin and finishes
 * with RESULT_CANCELED on back. showMenu switches between showing the toolbar with the drawer
 * locked open and hiding it with the drawer locked closed.
 */
package welbemex.kurogo.activity;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;

import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.url.KgoUrl;

public class SimpleDrawerActivity extends DrawerActivity {
    @Override
    public void onBackPressed() {
        // The result is set before finish so the caller receives RESULT_CANCELED.
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    @Override
    public void menuClick(View v) {
        // getMenuTag also closes the drawer or dismisses the popup.
        ActivityPlugin.selectItem(this, getMenuTag(v));
    }

    @Override
    public void runSearch(KgoUrl url) {
        ActivityPlugin.returnItem(this, url);
    }

    public void showMenu(boolean preparing) {
        // Missing data does not stop the call; the flag makes the next menu callback refresh the
        // toolbar.
        if (KurogoSite.getNavigationMenu() == null || KurogoSite.getUserMenu() == null) {
            Log.e(TAG, "menu data is not ready");
            menuUpdatePending = true;
        }

        if (preparing) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        } else {
            supportInvalidateOptionsMenu();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }
}
