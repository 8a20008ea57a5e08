/*
 * Bottom-bar status strip that switches between a spinning busy indicator with an updating message
 * and a refresh button with an offline message. The inflated layout supplies the three child
 * views. The busy box drawable must be an AnimationDrawable for the casts to succeed.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welbemex.kurogo.R;

public class BottomBarLoader extends LinearLayout {

    private final ImageView busyBox;
    private final ImageView refreshButton;
    private final TextView loaderText;

    /**
     * Null until setIndicatorMode is first called; volatile so a read on another thread sees the
     * latest mode.
     */
    private volatile IndicatorMode indicatorMode;

    public enum IndicatorMode {
        Loading, Offline
    }

    public BottomBarLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bottom_bar_loader, this, true);
        busyBox = (ImageView) findViewById(R.id.busyBox);
        refreshButton = (ImageView) findViewById(R.id.bottomBarRefreshButton);
        loaderText = (TextView) findViewById(R.id.bottomBarLoaderText);
    }

    public void setRefreshButtonListener(OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

    public IndicatorMode getIndicatorMode() {
        return indicatorMode;
    }

    /**
     * Loading starts the animation and hides the refresh button. Offline stops the animation
     * before hiding the busy box.
     */
    public void setIndicatorMode(IndicatorMode indicatorMode) {
        this.indicatorMode = indicatorMode;
        switch (indicatorMode) {
            case Loading:
                busyBox.setVisibility(VISIBLE);
                ((AnimationDrawable) busyBox.getDrawable()).start();
                refreshButton.setVisibility(GONE);
                loaderText.setText(getContext().getString(R.string.common_updating));
                break;
            case Offline:
                ((AnimationDrawable) busyBox.getDrawable()).stop();
                busyBox.setVisibility(GONE);
                refreshButton.setVisibility(VISIBLE);
                loaderText.setText(getContext().getString(R.string.showing_offline_content));
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the animation when the view rejoins a window while the busy box is visible.
     * onDetachedFromWindow stops it, so the frames don't run while detached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (busyBox.getVisibility() == VISIBLE) {
            ((AnimationDrawable) busyBox.getDrawable()).start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (busyBox.getVisibility() == VISIBLE) {
            ((AnimationDrawable) busyBox.getDrawable()).stop();
        }
    }
}
