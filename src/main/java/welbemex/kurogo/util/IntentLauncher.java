/*
 * Opens web and intent: URLs or installed apps by resolving Android intents through the
 * PackageManager, and makes FileProvider URIs for camera images. openUrl, openIntentUrl and
 * launchPackage check that an activity resolves before calling startWithPackage, which pins the
 * intent to the default handler. When nothing resolves, they fall back to an error toast, a Play
 * Store page or a chooser.
 */
package welbemex.kurogo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.R;
import welbemex.kurogo.application.AppSettings;

public class IntentLauncher {

    public static final String TAG = "c";

    public static void openUrl(Context activityContext, String url) {
        Uri urlUri = Uri.parse(url);
        Intent appIntent = new Intent(Intent.ACTION_VIEW, urlUri);

        PackageManager packageManager = activityContext.getPackageManager();

        // resolveActivity returns null when no activity accepts the intent, and startWithPackage
        // needs a non-null resolution.
        if(appIntent.resolveActivity(packageManager) != null) {
            startWithPackage(activityContext, appIntent, packageManager);
        } else {
            // no activity can handle the URL, so show a generic error message
            DialogUtils.showToast(
            	activityContext.getString(R.string.generic_error_description));
        }
    }

    public static void openIntentUrl(Context activityContext, String url) {
        try {
            // URI_INTENT_SCHEME parses the intent:...#Intent;...;end form into data, scheme,
            // package and extras; a malformed URL throws into the catch below.
            Intent appIntent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
            appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Requiring BROWSABLE and clearing component and selector means normal resolution
            // picks the target, not a component named in the URL.
            appIntent.setComponent(null);
            appIntent.setSelector(null);
            // Masking these four flags keeps the parsed URL from granting read, write, persistable
            // or prefix URI access to the receiver.
            appIntent.setFlags(appIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            PackageManager packageManager = activityContext.getPackageManager();
            if (appIntent.resolveActivity(packageManager) != null) {
                startWithPackage(activityContext, appIntent, packageManager);
            } else {
                // Comes from the package=... part of the intent URL.
                String appPackage = appIntent.getPackage();
                if(appPackage != null && !appPackage.isEmpty()) {
                    // the target app is not installed, so open its Play Store page
                    Uri fallbackUrl =
                            Uri.parse("market://details?id=" + appPackage).normalizeScheme();
                    Log.d(TAG, "Opening Play Store: " + fallbackUrl.toString());
                    // No handler check precedes this start; an ActivityNotFoundException is caught
                    // and logged below.
                    activityContext.startActivity(new Intent(Intent.ACTION_VIEW, fallbackUrl));
                } else {
                    // Without a package, the raw string is reparsed as a plain URI and offered
                    // through a chooser.
                    Uri fallbackUri = Uri.parse(url);
                    if (fallbackUri != null) {
                        openChooser(activityContext, fallbackUri.normalizeScheme());
                    }
                }
            }

        } catch (Exception e) {
            // Every failure, whether in parsing or in starting an activity, is only logged.
            Log.e(TAG, "Exception opening intent URL: " + e.toString());
        }
    }

    /**
     * Always shows the system chooser, even when a default handler exists.
     */
    public static void openChooser(Context activityContext, Uri uri) {
        String title = activityContext.getResources().getString(R.string.dialog_choose_application);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        Intent chooser = Intent.createChooser(sendIntent, title);

        Log.d(TAG, "starting new activity: " + uri.getPath());
        activityContext.startActivity(chooser);
    }

    /**
     * The caller must first check that the intent resolves, because a null ResolveInfo throws
     * here. NEW_TASK lets a Context that is not an Activity start it.
     */
    private static void startWithPackage(Context context, Intent intent, PackageManager packageManager) {
        ResolveInfo launchApp = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setComponent(new ComponentName(launchApp.activityInfo.packageName, launchApp.activityInfo.name));
        intent.setPackage(launchApp.resolvePackageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }



    /**
     * Tries the package's launcher intent, then treats id as a URI such as a custom scheme.
     * Returns false only when neither a launcher intent nor any handler exists; a shown chooser
     * counts as true.
     */
    public static boolean launchPackage(Context context, String id) {
        PackageManager packageManager = context.getPackageManager();    
        Intent launchIntent = packageManager.getLaunchIntentForPackage(id);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
            return true;
        } else {
            // try to find a custom url for the app
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(id));
            // Flags 0 do not require CATEGORY_DEFAULT, so this list can be non-empty while the
            // default resolution below fails.
            List<ResolveInfo> appHandlers = packageManager.queryIntentActivities(appIntent, 0);
            
            if(appHandlers.size() > 0) {
                if (packageManager.resolveActivity(appIntent, PackageManager.MATCH_DEFAULT_ONLY) != null ||
                        appIntent.resolveActivity(packageManager) != null){

                    startWithPackage(context, appIntent, packageManager);
                    
                } else {
                    // There was no default app set.  Give the user all the possible options
                    List<Intent> targetedShareIntents = new ArrayList<Intent>();
                    
                    for (ResolveInfo appInfo : appHandlers) {
                        String packageName = appInfo.activityInfo.packageName;
                        Intent targetedShareIntent = new Intent(appIntent);
                        targetedShareIntent.setComponent(new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name));
                        targetedShareIntent.setPackage(packageName);
    
                        targetedShareIntents.add(targetedShareIntent);
                    }
                    
                    // The first handler is the chooser's target intent, the rest its initial
                    // intents.
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    // The list is non-empty because appHandlers had an entry; removing the first
                    // stops it appearing twice. For example, three handlers give one target and
                    // two initial intents.
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, targetedShareIntents.remove(0));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    context.startActivity(chooserIntent);
                }
                
                return true;
            }
            return false;
        }
    }

    public static Uri createCameraImageUri(Context context) {
        // createTempFile adds its own digits between prefix and suffix, so names stay unique
        // within one millisecond.
        String fileNamePrefix = "camera_" + System.currentTimeMillis();
        return createTempFileUri(context, fileNamePrefix, ".jpg");
    }

    private static Uri createTempFileUri(Context context, String fileNamePrefix, String extension) {
        try {
            // FileProvider's path configuration must cover this directory, or getUriForFile throws
            // IllegalArgumentException, which the catch does not handle.
            File dir = new File(context.getFilesDir(), "shared");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File newfile = File.createTempFile(fileNamePrefix, extension, dir);
            Log.d(TAG, "new file ok " + newfile.getAbsolutePath());
            return FileProvider.getUriForFile(
                context, AppSettings.getApplicationId() + ".FileAuthority", newfile);

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "file exception: " + e.getMessage());
            // Null tells callers the directory or file could not be created.
            return null;
        }
    }


}
