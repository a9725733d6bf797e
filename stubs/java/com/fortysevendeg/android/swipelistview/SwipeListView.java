// Stand-in for the library com.fortysevendeg.android.swipelistview (not available from any
// repository), written for this project. Only what the app calls is here.
package com.fortysevendeg.android.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * ListView whose rows can be tapped or swiped away. A tap on a row calls onClickFrontView. A
 * horizontal drag on an adapter row (not a header or footer) whose onChangeSwipeMode is not 0
 * moves the row with the finger (its translationX); released past a third of the row width, or
 * flung in the drag's direction, the row is dismissed through onDismiss, otherwise it goes back in
 * place. Vertical drags scroll the list as usual. Positions are list positions, headers counted.
 * Changes are immediate (no animation), so they can be observed right after the touch events.
 */
public class SwipeListView extends ListView {
    private static final int SWIPE_ACTION_DISMISS = 1;
    private static final int IDLE = 0, PENDING = 1, SWIPING = 2, DONE = 3;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private SwipeListViewListener listener = new BaseSwipeListViewListener();
    private VelocityTracker velocityTracker;
    private int state = IDLE;
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private View downView;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
        listener = swipeListViewListener != null ? swipeListViewListener
                : new BaseSwipeListViewListener();
    }

    /** Ends any swipe in progress: the row goes back in place and the gesture is forgotten. */
    public void resetScrolling() {
        if (downView != null) downView.setTranslationX(0);
        downView = null;
        downPosition = INVALID_POSITION;
        state = IDLE;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        } else if (handleSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        } else if (handleSwipe(ev)) {
            return true;
        } else if (action == MotionEvent.ACTION_UP && state == PENDING) {
            // A tap: the finger never left the touch slop and no child handled the touch.
            int position = downPosition;
            resetScrolling();
            boolean handled = super.onTouchEvent(ev);
            if (position != INVALID_POSITION) listener.onClickFrontView(position);
            return handled;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        if (state == SWIPING) resetScrolling();
        downX = ev.getX();
        downY = ev.getY();
        downPosition = pointToPosition((int) downX, (int) downY);
        downView = downPosition == INVALID_POSITION ? null
                : getChildAt(downPosition - getFirstVisiblePosition());
        state = PENDING;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.clear();
        velocityTracker.addMovement(ev);
    }

    /** Follows a non-down event; true when it belongs to a swipe and must not reach the list. */
    private boolean handleSwipe(MotionEvent ev) {
        if (state == IDLE || state == DONE) {
            return false;
        }
        velocityTracker.addMovement(ev);
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (state == PENDING) {
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canSwipe()) {
                        startSwipe(ev, dx > 0);
                    } else {
                        // Past the slop without a swipe: the list scrolls, and no tap follows.
                        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) state = DONE;
                        return false;
                    }
                }
                if (downView == null) return true; // a listener called resetScrolling
                downView.setTranslationX(dx);
                listener.onMove(downPosition, dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state != SWIPING) return false;
                endSwipe(ev.getActionMasked() == MotionEvent.ACTION_UP, dx);
                return true;
            default:
                return state == SWIPING;
        }
    }

    private boolean canSwipe() {
        int position = downPosition;
        if (downView == null || position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount()) {
            return false;
        }
        return listener.onChangeSwipeMode(position) != 0;
    }

    private void startSwipe(MotionEvent ev, boolean right) {
        state = SWIPING;
        // The list stops its own handling of this gesture (pressed state, long press, scroll).
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        listener.onStartOpen(downPosition, SWIPE_ACTION_DISMISS, right);
    }

    private void endSwipe(boolean released, float dx) {
        View view = downView;
        int position = downPosition;
        int width = view.getWidth() > 0 ? view.getWidth() : getWidth();
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        float vx = velocityTracker.getXVelocity();
        boolean fling = Math.abs(vx) >= minFlingVelocity
                && Math.abs(vx) > Math.abs(velocityTracker.getYVelocity()) && (vx > 0) == (dx > 0);
        boolean dismiss = released && (Math.abs(dx) > width / 3f || fling);
        if (dismiss) {
            view.setTranslationX(dx > 0 ? width : -width);
            listener.onDismiss(new int[] {position});
            // The row is put back: the listener has removed its item, or chose to keep it.
            view.setTranslationX(0);
            resetScrolling();
        } else {
            listener.onStartClose(position, dx > 0);
            resetScrolling();
            listener.onClosed(position, dx > 0);
        }
    }
}
