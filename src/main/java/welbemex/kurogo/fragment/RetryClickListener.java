/*
 * Retry-button handler for the splash error dialog; retryLoad dismisses it and resends hello at
 * most once per pause.
 */
package welbemex.kurogo.fragment;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

    final LocationSplashFragment fragment;

    RetryClickListener(LocationSplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.retryLoad(dialog);
    }
}
