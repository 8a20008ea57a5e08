/*
 * Static helpers that build and show alert dialogs and toasts, mostly against the application's
 * current activity. Dialogs built through createDialog or showOkDialog are passed to
 * ModuleActivity.addDialog when the activity is a ModuleActivity. The settings listeners open a
 * system settings screen and then finish the current activity. showServerAlert turns a
 * server-supplied map into a dialog whose buttons can re-run the hello or site-locate request, or
 * switch site.
 */
package welbemex.kurogo.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Collections;
import java.util.HashMap;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.config.LocationProvider;
import welbemex.kurogo.navigation.Navigator;
import welbemex.kurogo.network.HelloRequest;
import welbemex.kurogo.network.HelloTask;
import welbemex.kurogo.network.SiteLocateTask;
import welbemex.kurogo.url.KgoUrl;

public class DialogUtils
{
    public static final String TAG = DialogUtils.class.getSimpleName();

    /**
     * Opens this package's details page in system settings, then finishes the current activity
     * rather than the dialog's own.
     */
    private static final DialogInterface.OnClickListener appSettingsListener =
    		(dialog, which) -> {
				dialog.dismiss();
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", KurogoApplication.getInstance().getPackageName(), null));
				KurogoApplication.getInstance().currentActivity.startActivity(intent);
				KurogoApplication.getInstance().currentActivity.finish();
			};

    /**
     * Opens the system location-source settings, then finishes the current activity.
     */
    private static final DialogInterface.OnClickListener locationSettingsListener =
    		(dialog, which) -> {
				dialog.dismiss();
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				KurogoApplication.getInstance().currentActivity.startActivity(intent);
				KurogoApplication.getInstance().currentActivity.finish();
			};

	/**
	 * Package-private; used here as the camera dialog's Continue button, which only closes the
	 * dialog.
	 */
	static final DialogInterface.OnClickListener dismissListener =
			(dialog, which) -> dialog.dismiss();

    /**
     * Builds but does not show the dialog, so callers can add buttons first.
     */
    public static AlertDialog createDialog(
        final AppCompatActivity activity, String title, String message)
    {
        final AlertDialog dialog =
                new AlertDialog.Builder(activity).setTitle(title)
                        .setMessage(message).create();
        if (activity instanceof ModuleActivity) {
        	((ModuleActivity) activity).addDialog(dialog);
        }

        return dialog;
    }

    public static void showPlayServicesError(
            int errorCode, final DialogInterface.OnDismissListener dismissListener, final DialogInterface.OnCancelListener cancelListener) {
        // Nothing is built when there is no current activity to show it.
        if (KurogoApplication.getInstance().currentActivity == null) {
            return;
        }
        // Request code 99 is passed to Play services; the cancel listener given there is null
        // because both listeners are set just below.
        final Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                KurogoApplication.getInstance().currentActivity,
                errorCode, 99, null);
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        if (KurogoApplication.getInstance().currentActivity != null) {
            // Shown through runOnUiThread, so callers may be on any thread.
            KurogoApplication.getInstance().currentActivity.runOnUiThread(dialog::show);
        }
    }

    /**
     * Uses the application context for the toast and runs it on the UI thread, so background
     * callers such as enqueueDownload can call it; with no current activity the message is
     * dropped.
     */
    public static void showToast(final String message)
    {
        if (KurogoApplication.hasCurrentActivity()) {
            KurogoApplication.getInstance().currentActivity.runOnUiThread(
                	() -> Toast.makeText(KurogoApplication.getInstance(), message, Toast.LENGTH_SHORT).show());
		}
    }

    /**
     * Returned unshown and not cancelable. Settings opens the wireless settings; Cancel finishes
     * the activity if there is still no network, otherwise it shows the splash screen.
     */
    public static AlertDialog showNotConnectedDialog(final ModuleActivity activity) {
        return new AlertDialog.Builder(activity)
            .setTitle(R.string.error_not_connected)
            .setCancelable(false)
            .setMessage(R.string.error_not_connected_detail)
            .setPositiveButton(R.string.common_settings, 
					(dialog, which) -> {
						dialog.dismiss();
						activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					})
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
				dialog.dismiss();
				if (!KurogoApplication.isNetworkAvailable(activity)) {
					activity.finish();
				} else {
					Navigator.showSplash(activity);
				}
			})
            .create();
    }

    /**
     * Example: an empty message with title "Saved" shows "Saved" as the message and no title; an
     * empty title with a message shows only the message.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context, String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (TextUtils.isEmpty(message)) {
            return builder.setMessage(title);
        } else if (!TextUtils.isEmpty(title)) {
            return builder.setTitle(title).setMessage(message);
        } else {
            return builder.setMessage(message);
        }
    }

    private static void showOkDialog(final AppCompatActivity activity, final String title, final String message, DialogInterface.OnClickListener listener) {
        // A null title, a null activity or a finishing activity shows nothing.
        if (title == null || activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = createDialogBuilder(activity, title, message);
        if (listener == null) {
            // Without a caller listener, OK dismisses and starts a new hello request.
            listener = (dialog, which) -> {
				dialog.dismiss();
				HelloTask task = new HelloTask(activity);
				task.execute();
			};
        }
        builder.setNeutralButton(activity.getString(android.R.string.ok), listener);

        final AlertDialog dialog = builder.create();
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).addDialog(dialog);
        }
        dialog.show();
    }

    public static void showMessageDialog(final AppCompatActivity activity, final String title, final String message, final DialogInterface.OnClickListener listener) {
        showOkDialog(activity, title, message, listener);
    }

    /**
     * Passes no listener, so OK here also starts a new hello request.
     */
    public static void showMessage(final AppCompatActivity activity, final String title, final String message) {
        showOkDialog(activity, title, message, null);
    }

    public static void showLocationPermissionDialog(AppCompatActivity activity, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        AlertDialog dialog;
        // When the app requires location, the body depends on whether the permission prompt can
        // still be shown; otherwise a single general body is used.
        if (AppSettings.getPreferences() != null
                && AppSettings.getPreferences().getBoolean("AppRequiresGeolocation", false)) {
            dialog = createDialog(activity, activity.getString(R.string.location_title),
                    activity.getString(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) ?
                            R.string.location_perm_rqrd_body : R.string.location_perm_rqrd_body_no_retry)
            );
        } else {
            dialog = createDialog(activity, activity.getString(R.string.location_title),
                    activity.getString(R.string.location_perm_body)
            );
        }

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), negativeListener);
        // shouldShowRequestPermissionRationale is false when the system will not show the prompt
        // again, so the positive button then leads to app settings instead of Retry.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_retry), positiveListener);
        } else {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings), appSettingsListener);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Continue runs the caller's listener; Settings opens location settings and finishes the
     * current activity.
     */
    public static void showLocationServicesDialog(AppCompatActivity activity, DialogInterface.OnClickListener negativeListener) {
        final AlertDialog dialog = createDialog(activity, activity.getString(R.string.location_services_title),
                activity.getString(R.string.location_services_rqrd_body)
        );
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), negativeListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings), locationSettingsListener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showCameraDialog(AppCompatActivity activity)
    {
        final AlertDialog dialog =
                createDialog(activity,
                             activity.getString(R.string.camera_title),
                             activity.getString(R.string.camera_disabled_body));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.btn_continue), dismissListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.common_settings), appSettingsListener);
        dialog.show();
    }

    /**
     * Dereferences the current activity at once, so one must exist when this is called; the map
     * keys decide the title, message, buttons and follow-up request.
     */
    public static void showServerAlert(final HashMap<String,String> alert) {
        KurogoApplication.getInstance().currentActivity.runOnUiThread( () -> {

			final AlertDialog dialog =
					createDialog(KurogoApplication.getInstance().currentActivity,
							alert.get("title"),
							alert.get("message"));
			final DialogInterface.OnCancelListener listener = dialogInterface -> {
				dialogInterface.dismiss();

				if (!TextUtils.isEmpty(alert.get("cancelButtonURL"))) {
					KgoUrl kgoUrl = KgoUrl.create(alert.get("cancelButtonURL"));
					if (kgoUrl != null) {
						String path = kgoUrl.getPath();
						if (path != null) {
							// Arguments start from the location parameters, and each non-null URL
							// parameter is added as a one-element list, e.g. ?lat=1 gives lat
							// mapped to ["1"].
							HashMap args = LocationProvider.getInstance().getLocationParams();

							try {
								for (String key : kgoUrl.params.keySet()) {
									String value = kgoUrl.getParam(key);
									if (value != null) {
										args.put(key, Collections.singletonList(value));
									}
								}
							} catch (Exception e) {
								Log.d(TAG, "Exception in parseAlertDialog: " + e.toString());
							}

							if (path.contains("/kurogo/hello.json")) {
								// Skips starting a hello request while one is already in flight.
								if (HelloRequest.isRequestInFlight()) return;

								HelloTask requestTask =
										new HelloTask(KurogoApplication.getInstance().currentActivity, args);

								requestTask.execute();

							} else if (path.contains("/kurogo/locatesite.json")) {
								SiteLocateTask siteLocateTask =
										new SiteLocateTask(KurogoApplication.getInstance().currentActivity, args);

								siteLocateTask.execute();
							}
						}
					}
				}
			};

			dialog.setOnCancelListener(listener);
			dialog.setCancelable(true);

			if (!TextUtils.isEmpty(alert.get("cancelButtonTitle"))) {
				// The negative button calls the cancel listener, so tapping it and cancelling with
				// back follow the same path.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						alert.get("cancelButtonTitle"),
						(dialogInterface, which) -> listener.onCancel(dialogInterface));
			}

			// The positive button exists only when confirmButtonWebURL is set, and it is labelled
			// with confirmButtonTitle.
			if (!TextUtils.isEmpty(alert.get("confirmButtonWebURL"))) {
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						alert.get("confirmButtonTitle"),
						(dialogInterface, which) -> {
							dialogInterface.dismiss();
							KgoUrl kgoUrl = KgoUrl.create(alert.get("confirmButtonWebURL"));
							if (kgoUrl != null) {

								// A site-switch URL goes to the navigator and stops there; other
								// paths re-run hello or site-locate without the extra arguments
								// the cancel path builds.
								if (kgoUrl.isSiteSwitch()) {

									Navigator.switchSite(KurogoApplication.getInstance().currentActivity, kgoUrl);
									Log.w(TAG, "site switch time");
									return;
								}

								String path = kgoUrl.getPath();
								if (path != null) {
									if (path.contains("/kurogo/hello.json")) {
										if (HelloRequest.isRequestInFlight()) return;

										HelloTask requestTask =
												new HelloTask(KurogoApplication.getInstance().currentActivity);

										requestTask.execute();

									} else if (path.contains("/kurogo/locatesite.json")) {
										SiteLocateTask siteLocateTask =
												new SiteLocateTask(KurogoApplication.getInstance().currentActivity);

										siteLocateTask.execute();
									}
								}
							}
						});
			}
			// The activity is checked again here because this runs later on the UI thread, when
			// the activity may already be finishing.
			if (KurogoApplication.getInstance().currentActivity != null && !KurogoApplication.getInstance().currentActivity.isFinishing()) {
				dialog.show();
			}
		});
    }
}
