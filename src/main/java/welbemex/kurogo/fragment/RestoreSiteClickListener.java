/*
 * Cancel-button handler for the splash error dialog: it resets KurogoSite to its default site and
 * then retries through the fragment, which also dismisses the stored dialog.
 */
package welbemex.kurogo.fragment;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import welbemex.kurogo.config.KurogoSite;

final class RestoreSiteClickListener implements DialogInterface.OnClickListener {

    final LocationSplashFragment fragment;
    final AlertDialog dialog;

    RestoreSiteClickListener(LocationSplashFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        KurogoSite.restoreDefaultSite();
        fragment.retryLoad(dialog);
    }
}
