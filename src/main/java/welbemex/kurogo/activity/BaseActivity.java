/*
 * Base activity that ties each screen into application-wide state. onStart and onStop report
 * foreground and background to KurogoApplication, and they register and unregister one static
 * connectivity receiver. onResume records the activity as currentActivity. Network changes flow
 * from the receiver to static helpers. These helpers look up the current ModuleActivity and, on
 * its UI thread, update the bottom bar loader, the pull-to-refresh view and the shared
 * not-connected dialog. The application's networkAlertActive flag is set false on a lost
 * connection, and a connected broadcast acts only while it is false, so recovery work runs once
 * per loss.
 */
package welbemex.kurogo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.config.LocationProvider;
import welbemex.kurogo.fragment.WebViewFragment;
import welbemex.kurogo.network.HelloRequest;
import welbemex.kurogo.util.DialogUtils;
import welbemex.kurogo.util.PermissionUtils;
import welbemex.kurogo.views.BottomBarLoader;

public class BaseActivity extends AppCompatActivity {
    public static final String TAG = "a";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar color call exists only from Lollipop on, so older versions keep their
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        KurogoApplication.onAppForeground();
        PluginManager.initPlugins(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onStop, so broadcasts arrive only while the activity
        // is started. The receiver object is static and shared by every BaseActivity.
        registerReceiver(networkReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getModuleActivity and showToastErrorFromCallback read this field to find the screen to
        // update.
        KurogoApplication.getInstance().currentActivity = this;
        // Updates start only when all of these hold: preferences are loaded, the app requires
        // geolocation, location is not marked unavailable, fine location is granted and no
        // HelloRequest is in flight. If any fails, nothing is started here.
        if (AppSettings.getPreferences() != null && AppSettings.getPreferences().getBoolean("AppRequiresGeolocation", false) && !LocationProvider.getInstance().isLocationUnavailable()) {
            // only start location updates once the permission has been granted
            if (PermissionUtils.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION") && !HelloRequest.isRequestInFlight()) {
                LocationProvider.getInstance().startContinuousUpdates();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils receives only the request code and grant results, not the permission
        // names.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onStop() {
        super.onStop();
        KurogoApplication.onAppBackground();
        unregisterReceiver(networkReceiver);
    }

    /**
     * Returns the recorded current activity only if it is a ModuleActivity that is not finishing,
     * and null otherwise. Every static helper below does nothing, or shows less, when this is
     * null.
     */
    static ModuleActivity getModuleActivity() {
        AppCompatActivity act = KurogoApplication.getInstance().currentActivity;
        if (act == null || act.isFinishing()) {
            return null;
        }
        if (act instanceof ModuleActivity) {
            return (ModuleActivity) act;
        }
        return null;
    }

    /**
     * Runs on the UI thread from the receiver's disconnected branch. It clears networkAlertActive
     * so the next connected broadcast runs recovery, and it stops the bottom loader and any
     * pull-to-refresh spinner. While a HelloRequest is in flight it shows the blocking
     * not-connected dialog; otherwise it shows only the offline bottom bar.
     */
    static void handleNetworkLost() {
        KurogoApplication.getInstance().networkAlertActive = false;

        ModuleActivity activity = getModuleActivity();
        if (activity != null) {
            activity.updateBottomLoader(false);

            SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.pullToRefreshContainer);
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
        if (HelloRequest.isRequestInFlight()) {
            // activity may be null here, and networkErrorAtLaunch then shows nothing.
            networkErrorAtLaunch(activity);
        } else {
            showNetworkAlert();
        }
    }

    /**
     * Switches the shared bottom bar loader to offline mode and shows it, but only if it is not
     * already visible, so repeated calls leave it as is. Without a current ModuleActivity nothing
     * happens, since that activity's UI thread is used to post the change.
     */
    public static void showNetworkAlert() {
        final ModuleActivity activity = getModuleActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BottomBarLoader loader = KurogoApplication.getInstance().bottomBarLoader;
                    if(loader != null && loader.getVisibility() != View.VISIBLE){
                        loader.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
                        loader.setVisibility(View.VISIBLE);
                    }

                }
            });

        }
    }

    /**
     * A visible loader is put back into Loading mode before being hidden; a loader that is not
     * visible is left untouched.
     */
    public static void hideNetworkAlert() {
        final ModuleActivity activity = getModuleActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BottomBarLoader loader = KurogoApplication.getInstance().bottomBarLoader;
                    if(loader != null && loader.getVisibility() == View.VISIBLE){
                        loader.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
                        loader.setVisibility(View.GONE);
                    }
                }
            });

        }
    }
    /**
     * Returns true only when an active network exists and reports connected. With no active
     * network it returns false.
     */
    public static boolean networkCheck(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Static, so it holds no reference to any one activity; each callback looks up the current
     * ModuleActivity instead.
     */
    private final static BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The labelled block lets the connected branch leave early with break when there is
            // nothing to do.
            networkCheck:
            {
                if (networkCheck(context)) {
                    KurogoApplication application = KurogoApplication.getInstance();

                    // In this scenario currently we are only concerned with the case that
                    // we once showed a network alert, but the network is now working.
                    if (application == null || application.networkAlertActive) {
                        break networkCheck;
                    }

                    // Because the flag is set before posting, later connected broadcasts do
                    // nothing until a disconnected broadcast or handleNetworkLost clears it.
                    application.networkAlertActive = true;
                    final ModuleActivity activity = getModuleActivity();

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideNetworkAlert();

                                activity.dismissDialogs();
                                WebViewFragment fragment = activity.getCurrentContentFragment();
                                AlertDialog networkDialog = KurogoApplication.getInstance().networkDialog;
                                // Recovery depends on what is on screen. An open not-connected
                                // dialog is dismissed and navigation is reloaded. With no content
                                // fragment, navigation is reloaded. An attached fragment reloads
                                // its content, and a detached fragment is left alone.
                                if (networkDialog != null && networkDialog.isShowing()) {
                                    networkDialog.dismiss();
                                    activity.refreshNavigation();
                                } else if (fragment == null) {
                                    activity.refreshNavigation();
                                } else if (fragment.isAdded()) {
                                    fragment.loadContent(null);
                                }
                            }
                        });
                    }
                } else {
                    final KurogoApplication application = KurogoApplication.getInstance();
                    if (application != null) {
                        // Cleared here and again in handleNetworkLost, which runs later on the UI
                        // thread.
                        application.networkAlertActive = false;
                        final ModuleActivity activity = getModuleActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleNetworkLost();
                                }
                            });
                        }
                    }
                }
            }
        }
    };


    /**
     * Does nothing if a not-connected dialog is already showing or no activity is given. Otherwise
     * a newly built dialog replaces the stored one, and the stored dialog is then shown.
     */
    public static void networkErrorAtLaunch(final ModuleActivity activity) {
        if (KurogoApplication.getInstance().networkDialog == null || !KurogoApplication.getInstance().networkDialog.isShowing()) {
            if (activity == null) {
                return;
            }
            KurogoApplication application = KurogoApplication.getInstance();
            AlertDialog networkDialog = DialogUtils.showNotConnectedDialog(activity);
            if (networkDialog != null) {
                // If the dialog is null, the previously stored dialog is shown; if there
                // was none, show() throws.
                application.networkDialog = networkDialog;
            }
            KurogoApplication.getInstance().networkDialog.show();
        }
    }

    /**
     * Posts a short toast of the string resource on the current activity's UI thread, using the
     * application as context. When no current activity is recorded, the message is dropped.
     */
    public static void showToastErrorFromCallback(final int messageId) {
        if (KurogoApplication.hasCurrentActivity()) {
            KurogoApplication.getInstance().currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(KurogoApplication.getInstance(), messageId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
