/*
 * List view built on SwipeListView that keeps at most one row's child view expanded, identified by
 * the expandChild attribute. It installs its own listener on the base class and stores any
 * listener set from outside in a field, forwarding every swipe event to it. The internal listener
 * also turns a front-view click into a toggle of that row's expansion. Expansion changes play a
 * 500 ms ExpandAnimation and are reported through OnChildExpandListener. An expandedPosition of -1
 * means no row is expanded.
 */
package com.renmeria.top100;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;

import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.fortysevendeg.android.swipelistview.SwipeListViewListener;

public class SwipeExpandListView extends SwipeListView {
    private int childId;
    private int expandedPosition = -1;

    private SwipeListViewListener swipeListViewListener;

    public SwipeExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandListView, 0, 0);
        // Falls back to 0 when the attribute is absent.
        childId = a.getResourceId(R.styleable.ExpandListView_expandChild, 0);
        a.recycle();
        super.setSwipeListViewListener(new BaseSwipeListViewListener() {

            @Override
            public void onOpened(int position, boolean toRight) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onOpened(position, toRight);
                }
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onClosed(position, fromRight);
                }
            }

            @Override
            public void onListChanged() {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onListChanged();
                }
            }

            @Override
            public void onMove(int position, float x) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onMove(position, x);
                }
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onStartOpen(position, action, right);
                }
            }

            @Override
            public void onStartClose(int position, boolean right) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onStartClose(position, right);
                }
            }

            @Override
            public void onClickFrontView(int position) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onClickFrontView(position);
                }

                // Negative positions are logged and ignored after the outside listener has already
                // been told about the click.
                if (position < 0) {
                    Log.d("TOP100", "onClickFrontView position="+position);
                    return;
                }

                View v = getViewByPosition(position);
                try {
                    // Rows without the expandable child do not take part in expansion.
                    if (v.findViewById(childId)==null)
                        return;

                    // Clicking the expanded row collapses it. The listener receives the position
                    // with headers counted and the raw position as the id.
                    if (expandedPosition == position) {
                        expandedPosition = -1;
                        if (onChildExpandListener != null)
                            onChildExpandListener.onChildExpand(SwipeExpandListView.this, v, position + getHeaderViewsCount(), position, false);
                        expand(v, false);
                    } else {
                        if (expandedPosition != -1) {
                            // The previous row is collapsed only if it is still on screen. For
                            // example, with row 7 expanded and row 5 first visible, it is child
                            // index 2.
                            int visible = expandedPosition - getFirstVisiblePosition();
                            if (visible >= 0 && visible < getChildCount()) {
                                View prevView = getChildAt(visible);
                                expand(prevView, false);
                                if (onChildExpandListener != null)
                                    onChildExpandListener.onChildExpand(SwipeExpandListView.this, prevView, expandedPosition + getHeaderViewsCount(), expandedPosition, false);
                            }
                        }
                        expandedPosition = position;
                        if (onChildExpandListener != null)
                            onChildExpandListener.onChildExpand(SwipeExpandListView.this, v, position + getHeaderViewsCount(), position, true);
                        expand(v, true);
                    }
                }
                catch(Exception ex) {
                    Log.d("TOP100", ex.toString());
                }
            }

            @Override
            public void onClickBackView(int position) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onClickBackView(position);
                }
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                if (swipeListViewListener != null) {
                    swipeListViewListener.onDismiss(reverseSortedPositions);
                }
            }

            @Override
            public int onChangeSwipeMode(int position) {
                if (swipeListViewListener != null) {
                    return swipeListViewListener.onChangeSwipeMode(position);
                }
                return -1;
            }

        });
    }

    private OnChildExpandListener onChildExpandListener;
    public void setOnChildExpandListener(OnChildExpandListener listener) {
        onChildExpandListener = listener;
    }

    /**
     * v must contain the view with id childId.
     */
    private void expand(View v, boolean expand) {
        View playerView = v.findViewById(childId);
        ExpandAnimation ea = new ExpandAnimation(playerView, 500, expand);
        if (!ea.isVisibleAfter()) {
            ea.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        playerView.startAnimation(ea);
    }

    public void setExpandedPosition(int position) {
        setExpandedPosition(position, false);
    }

    /**
     * Stores the position offset by the header count. With expand false it only records it, and no
     * animation or callback happens. For example, with 1 header, position 3 is stored as 4.
     */
    public void setExpandedPosition(int position, boolean expand) {
        int oldExpandedPosition = expandedPosition;
        expandedPosition = position + getHeaderViewsCount();
        if (expand) {
            // Asking to expand the row that is already expanded does nothing.
            if (oldExpandedPosition == expandedPosition)
                return;
            int visible = oldExpandedPosition - getFirstVisiblePosition();
            if (visible >= 0 && visible < getChildCount()) {
                View v = getChildAt(visible);
                // getChildAt returns null for an index outside the visible children, hence the
                // checks before animating.
                if (v != null) {
                    expand(v, false);
                    if (onChildExpandListener != null)
                        onChildExpandListener.onChildExpand(SwipeExpandListView.this, v, oldExpandedPosition, oldExpandedPosition - getHeaderViewsCount(), false);
                }
            }

            // With a stored position of 4 and row 2 first visible, this takes child index 2.
            View v = getChildAt(expandedPosition - getFirstVisiblePosition());
            if (v != null) {
                if (onChildExpandListener != null)
                    onChildExpandListener.onChildExpand(SwipeExpandListView.this, v, expandedPosition, expandedPosition - getHeaderViewsCount(), true);
                expand(v, true);
            }
        }
    }

    public int getExpandedPosition() {
        return expandedPosition - getHeaderViewsCount();
    }

    public void resetExpandedPosition() {
        // Forgets the expanded row without animating or notifying the listener.
        expandedPosition = -1;
    }

    public interface OnChildExpandListener {
        void onChildExpand(AdapterView<?> parent, View view, int position, long id, boolean isChildExpand);
    }

    @Override
    public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    public View getViewByPosition(int pos) {
        final int firstListItemPosition = getFirstVisiblePosition();
        // For example, with row 10 first visible and 4 children, rows 10 to 13 are on screen.
        final int lastListItemPosition = firstListItemPosition + getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            // Off-screen rows are built fresh by the adapter, and that view is not attached to the
            // list.
            return getAdapter().getView(pos, null, this);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return getChildAt(childIndex);
        }
    }
}
