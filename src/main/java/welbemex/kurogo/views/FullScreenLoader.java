/*
 * Full-screen loading overlay whose busy animation starts and stops with the view's visibility.
 * Site theme colors are applied once in the constructor, so later theme changes don't reach an
 * existing instance.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welbemex.kurogo.R;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.config.SiteTheme;

public class FullScreenLoader extends LinearLayout {

    /**
     * Protected so subclasses can reach the animated image; its drawable must be an
     * AnimationDrawable.
     */
    protected final ImageView busyBox;

    public FullScreenLoader(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.full_screen_loader, this, true);

        SiteTheme theme = KurogoSite.getSiteTheme();
        // Without a site theme, the layout's own background and text colors stay.
        if (theme != null) {
            this.findViewById(R.id.fullScreenLoadingContainer).setBackgroundColor(theme.fullscreenLoaderBackgroundColor);
            ((TextView)this.findViewById(R.id.splashTextView)).setTextColor(theme.fullscreenLoaderForegroundColor);
        }

        busyBox = (ImageView) findViewById(R.id.splashBusyBox);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            ((AnimationDrawable) busyBox.getDrawable()).start();
        } else {
            ((AnimationDrawable) busyBox.getDrawable()).stop();
        }
    }
}
