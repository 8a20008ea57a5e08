/*
 * Custom snackbar carrying a busy animation. make inflates the snackbar_loader layout without
 * attaching it and pairs it with a callback. The callback runs the animation while the content
 * fades in and stops it when the content fades out.
 */
package welbemex.kurogo.views;

import android.graphics.drawable.AnimationDrawable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import welbemex.kurogo.R;

public class SnackbarLoader extends BaseTransientBottomBar<SnackbarLoader> {

    /**
     * Holds the class's simple name, 'SnackbarLoader'.
     */
    public static final String ACTION_CONTENT_UPDATE = SnackbarLoader.class.getSimpleName();

    /**
     * Private so instances come only from make, which supplies the matching content view and
     * callback.
     */
    private SnackbarLoader(ViewGroup parent, View content, SnackbarCallback callback) {
        super(parent, content, callback);
    }

    public static SnackbarLoader make(ViewGroup parent, int duration)
    {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View content = inflater.inflate(R.layout.snackbar_loader, parent, false);
        SnackbarLoader loader = new SnackbarLoader(parent, content, new SnackbarCallback(content));
        loader.setDuration(duration);
        return loader;
    }

    static final class SnackbarCallback implements BaseTransientBottomBar.ContentViewCallback {

        private final View view;
        private final AnimationDrawable animation;

        public SnackbarCallback(View view) {
            this.view = view;
            ImageView busyBox = (ImageView)view.findViewById(R.id.snack_busyBox);
            animation = (AnimationDrawable) busyBox.getDrawable();
        }

        /**
         * Starts the loader Busybox and fades the content in
         */
        @Override
        public final void animateContentIn(int delay, int duration) {
            // The supplied delay and duration are not used; the fade-in always lasts 180 ms after
            // a 70 ms delay.
            this.animation.start();
            ViewCompat.setAlpha(this.view, 0.0F);
            ViewCompat.animate(this.view).alpha(1.0F).setDuration(180L).setStartDelay(70L);
        }

        /**
         * Fades the content out and stops the loader Busybox
         */
        @Override
        public final void animateContentOut(int delay, int duration) {
            ViewCompat.setAlpha(this.view, 1.0F);
            ViewCompat.animate(this.view).alpha(0.0F).setDuration(180L).setStartDelay(0L);
            // Stopped as soon as the fade-out is scheduled, so the frames hold still while the
            // content fades.
            this.animation.stop();
        }
    }
}
