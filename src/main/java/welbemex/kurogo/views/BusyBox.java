/*
 * Image view that shows the busybox animation and runs it only while VISIBLE. INVISIBLE and GONE
 * both stop it, so callers control the spinner through visibility alone.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import welbemex.kurogo.R;

public class BusyBox extends AppCompatImageView {

    public BusyBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.busybox);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            ((AnimationDrawable) getDrawable()).start();
        } else {
            ((AnimationDrawable) getDrawable()).stop();
        }
    }

}
