/*
 * Keeps a stack of child views inside one FrameLayout and slides between the top two when a view
 * is pushed or popped. The views list holds the children in push order, and its last element is
 * the visible view. Views below the top stay attached but are parked one width to the left. Each
 * transition moves two views at once by rewriting their left and right margins on API 14 and
 * later, or their padding on older releases, then snaps both to their end places when the
 * animation finishes. MainActivity gestures are switched off whenever the view left on top is a
 * FavoriteView.
 */
package com.renmeria.top100;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.renmeria.top100.views.FavoriteView;

import java.util.LinkedList;

public class ViewStack extends FrameLayout {

    /**
     * Push order of the stacked children, with the visible view last. A pop takes a view out of
     * this list at once but removes it from the children only when its slide ends.
     */
    LinkedList<View> views = new LinkedList<>();

    public ViewStack(Context context) {
        this(context, null);
    }

    public ViewStack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewStack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds enter on top. The first view on an empty stack is shown at once. Any later view starts
     * one width to the right and slides in over 200 ms while the previous top slides out to the
     * left.
     */
    public void pushView(final View enter) {
        final View exit = views.isEmpty() ? null : views.getLast();
        // Gestures stay off for as long as a FavoriteView is on top.
        MainActivity.getInstance().setGesturesEnabled(!(enter instanceof FavoriteView));
        // addView runs before the margin casts below because adding the child is what gives it
        // FrameLayout.LayoutParams.
        addView(enter);
        views.add(enter);
        // With no previous top there is nothing to slide, so the new view keeps its default place.
        if (exit == null)
            return;
        // Parks enter just past the right edge before the first frame, so it does not appear at
        // its final place early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = getWidth();
            ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = -getWidth();
        } else
            enter.setPadding(getWidth(), 0, -getWidth(), 0);
        // Both views move by the same offset. With a width of 1080 and an offset of 540, exit's
        // left margin is -540 and enter's is 540, so each shows half. At offset 1080, exit sits at
        // -1080 and enter at 0. Only the layout changes; the Transformation is left as super set
        // it.
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                int offset = (int) Helper.mix(0, getWidth(), interpolatedTime);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).leftMargin = -offset;
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).rightMargin = offset;
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = getWidth() - offset;
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = offset - getWidth();
                    // Margins written straight into the params take effect only after a new layout
                    // pass.
                    exit.requestLayout();
                    enter.requestLayout();
                } else {
                    exit.setPadding(-offset, 0, offset, 0);
                    enter.setPadding(getWidth() - offset, 0, offset - getWidth(), 0);
                }
            }
        };
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Snaps both views to their exact end places, so the end state does not depend on
                // the offset of the last frame drawn. exit stays attached and parked one width to
                // the left, so a later pop can slide it back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).leftMargin = -getWidth();
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).rightMargin = getWidth();
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = 0;
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = 0;
                    exit.requestLayout();
                    enter.requestLayout();
                } else {
                    exit.setPadding(-getWidth(), 0, getWidth(), 0);
                    enter.setPadding(0, 0, 0, 0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Drops any animation still attached to enter. The animation runs on enter only to drive
        // the frame callbacks that move both views.
        enter.clearAnimation();
        enter.startAnimation(animation);
    }

    /**
     * Slides the top view out to the right and brings the one below back in from the left. A stack
     * of one view or none is left as it is, so the bottom view is never popped.
     */
    public void popView() {
        if (views.size() <= 1)
            return;
        final View exit = views.removeLast();
        final View enter = views.getLast();
        MainActivity.getInstance().setGesturesEnabled(!(enter instanceof FavoriteView));
        // Sets enter at minus one width, where the push that covered it left it, before the slide
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = -getWidth();
            ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = getWidth();
        } else
            enter.setPadding(-getWidth(), 0, getWidth(), 0);
        // Mirror of the push. With a width of 1080 and an offset of 270, exit's left margin is 270
        // and enter's is -810. At the full offset, exit is at 1080 and enter is at 0.
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                int offset = (int) Helper.mix(0, getWidth(), interpolatedTime);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).leftMargin = offset;
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).rightMargin = -offset;
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = offset - getWidth();
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = getWidth() - offset;
                    exit.requestLayout();
                    enter.requestLayout();
                } else {
                    exit.setPadding(offset, 0, -offset, 0);
                    enter.setPadding(offset - getWidth(), 0, getWidth() - offset, 0);
                }
            }
        };
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The removal is posted so it runs after this animation callback has returned, not
                // from inside it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        removeView(exit);
                    }
                });

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).leftMargin = getWidth();
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).rightMargin = -getWidth();
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = 0;
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = 0;
                    exit.requestLayout();
                    enter.requestLayout();
                } else {
                    exit.setPadding(getWidth(), 0, -getWidth(), 0);
                    enter.setPadding(0, 0, 0, 0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        enter.clearAnimation();
        enter.startAnimation(animation);
    }

    /**
     * Returns to the bottom view with a single slide. Views above the second one are removed at
     * once without animation, and then only the second view slides out, as in popView. A stack of
     * one view or none is left as it is.
     */
    public void popAll() {
        if (views.size() <= 1)
            return;
        // With five views, three are removed here, leaving the bottom view and the one that will
        // slide out.
        while (views.size() > 2)
            removeView(views.removeLast());
        final View exit = views.removeLast();
        final View enter = views.getLast();
        MainActivity.getInstance().setGesturesEnabled(!(enter instanceof FavoriteView));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = -getWidth();
            ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = getWidth();
        } else
            enter.setPadding(-getWidth(), 0, getWidth(), 0);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                int offset = (int) Helper.mix(0, getWidth(), interpolatedTime);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).leftMargin = offset;
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).rightMargin = -offset;
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = offset - getWidth();
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = getWidth() - offset;
                    exit.requestLayout();
                    enter.requestLayout();
                } else {
                    exit.setPadding(offset, 0, -offset, 0);
                    enter.setPadding(offset - getWidth(), 0, getWidth() - offset, 0);
                }
            }
        };
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        removeView(exit);
                    }
                });

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).leftMargin = getWidth();
                    ((FrameLayout.LayoutParams) exit.getLayoutParams()).rightMargin = -getWidth();
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = 0;
                    ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = 0;
                    exit.requestLayout();
                    enter.requestLayout();
                } else {
                    exit.setPadding(getWidth(), 0, -getWidth(), 0);
                    enter.setPadding(0, 0, 0, 0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        enter.clearAnimation();
        enter.startAnimation(animation);
    }

    /**
     * Drops everything above the bottom view at once and puts the bottom view back at its resting
     * place. Needs at least one view, since getLast throws NoSuchElementException on an empty
     * stack.
     */
    public void popAllNotAnimated() {
        while (views.size() > 1)
            removeView(views.removeLast());
        View enter = views.getLast();
        // A push parked it by its margins or, below API 14, by its padding; both are cleared.
        ((FrameLayout.LayoutParams) enter.getLayoutParams()).leftMargin = 0;
        ((FrameLayout.LayoutParams) enter.getLayoutParams()).rightMargin = 0;
        enter.setPadding(0, 0, 0, 0);
        enter.requestLayout();
    }

    /**
     * Counts the views in the stack, which can be fewer than the children until a popped view's
     * posted removal runs.
     */
    public int getSize() {
        return views.size();
    }
}
