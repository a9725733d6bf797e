/*
 * Slides a view inside a LinearLayout open or shut by animating its bottom margin. The margin
 * moves from its current value to 0 when showing, or to minus the view's height when hiding. At
 * the end of a collapse the view is set to GONE.
 */
package com.renmeria.top100;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

class ExpandAnimation extends Animation
{
    private View animatedView;
    private LinearLayout.LayoutParams viewLayoutParams;
    private int marginStart;
    private int marginEnd;
    private boolean isVisibleAfter = false;
    private boolean wasEndedAlready = false;

    /**
     * The view's layout params must be LinearLayout params. It is made visible at once so a
     * collapse can be seen; for example, a 120 px view hiding from margin 0 is at -60 halfway.
     */
    public ExpandAnimation(View view, int duration, boolean visible)
    {
        setDuration(duration);
        this.animatedView = view;
        this.viewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        this.isVisibleAfter = visible;
        this.marginStart = viewLayoutParams.bottomMargin;

        if (isVisibleAfter)
            marginEnd = 0;
        else
            marginEnd = -view.getHeight();

        view.setVisibility(View.VISIBLE);
    }

    public boolean isVisibleAfter()
    {
        return isVisibleAfter;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        super.applyTransformation(interpolatedTime, transformation);
        if (interpolatedTime < 1.0f)
        {
            viewLayoutParams.bottomMargin = marginStart + (int)((marginEnd - marginStart) * interpolatedTime);
            animatedView.requestLayout();
        }
        else if (!wasEndedAlready)
        {
            // wasEndedAlready makes the final margin and GONE apply once, however often the last
            // frame is run.
            viewLayoutParams.bottomMargin = marginEnd;
            animatedView.requestLayout();
            if (!isVisibleAfter)
                animatedView.setVisibility(View.GONE);
            wasEndedAlready = true;
        }
    }
}
