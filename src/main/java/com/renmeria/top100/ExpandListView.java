/*
 * Routes every row click through onItemClick, which calls any outside click listener first and
 * then toggles the row's child view with ExpandListView's own ExpandAnimation. One position is
 * tracked as expanded. Clicking another row collapses the previous row if it is on screen, and
 * then expands the new one; OnChildExpandListener hears each change. setExpandedPosition sets that
 * position from code, and animates only rows that are currently on screen.
 */
package com.renmeria.top100;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView in which clicking a row expands its child view. The child id comes from the expandChild
 * attribute. expandedPosition is an adapter position including headers, or -1 for none.
 */
public class ExpandListView extends ListView implements AdapterView.OnItemClickListener
{
    private int expandedPosition = -1;
    /**
     * Resource id of the view to expand inside each row, read once from the expandChild attribute.
     */
    private int childId;
    private OnChildExpandListener onChildExpandListener;
    /**
     * The caller's click listener; the list stays registered as the real listener and forwards
     * clicks to this one.
     */
    private AdapterView.OnItemClickListener onItemClickListener;

    public interface OnChildExpandListener
    {
        void onChildExpand(AdapterView<?> parent, View view, int position, long id, boolean expand);
    }

    public ExpandListView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.ExpandListView, 0, 0);
        this.childId = attributes.getResourceId(R.styleable.ExpandListView_expandChild, 0);
        attributes.recycle();

        // super is called so the list registers itself; the override below only stores the
        // caller's listener.
        super.setOnItemClickListener(this);
    }

    public void setOnChildExpandListener(OnChildExpandListener onChildExpandListener)
    {
        this.onChildExpandListener = onChildExpandListener;
    }

    /**
     * Each call makes a new 500 ms animation that starts from the child's current bottom margin.
     */
    private void expand(View view, boolean expand)
    {
        View subView = view.findViewById(this.childId);
        ExpandAnimation animation = new ExpandAnimation(subView, 500, expand);
        if (!animation.isVisibleAfter())
        {
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
        }
        subView.startAnimation(animation);
    }

    public void setExpandedPosition(int position)
    {
        setExpandedPosition(position, false);
    }

    public void setExpandedPosition(int position, boolean animated)
    {
        final int prev = this.expandedPosition;
        // The given position excludes headers and is stored with them added; for example, with 2
        // headers, position 3 is stored as 5. Without animation only the field changes.
        this.expandedPosition = position + getHeaderViewsCount();

        if (animated)
        {
            // Asking for the row that is already expanded does nothing.
            if (prev == this.expandedPosition)
                return;
            // A row position maps to a child index by subtracting the first visible position; for
            // example, stored position 5 with first visible 4 is child index 1. A row off screen
            // has no child and is not animated.
            final int prevVisPos = prev - getFirstVisiblePosition();
            if (prevVisPos >= 0 && prevVisPos < getChildCount())
            {
                final View view = getChildAt(prevVisPos);
                if (view != null)
                {
                    expand(view, false);
                    if (this.onChildExpandListener != null)
                        this.onChildExpandListener.onChildExpand(this, view, prev, prev - getHeaderViewsCount(), false);
                }
            }
            // getChildAt gives null for an index outside the children, so an off-screen target is
            // stored but not animated.
            final View child = getChildAt(this.expandedPosition - getFirstVisiblePosition());
            if (child != null)
            {
                if (this.onChildExpandListener != null)
                    this.onChildExpandListener.onChildExpand(this, child, this.expandedPosition, this.expandedPosition - getHeaderViewsCount(), true);
                expand(child, true);
            }
        }
    }

    /**
     * Gives the position without headers, the inverse of setExpandedPosition.
     */
    public int getExpandedPosition()
    {
        return this.expandedPosition - getHeaderViewsCount();
    }

    public void resetExpandedPosition()
    {
        // Stores -1 directly, with no header offset, meaning no row is expanded.
        this.expandedPosition = -1;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // The outside listener runs before any toggle, so it still sees the old expanded
            // position.
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(parent, view, position, id);

            // Rows without the expandChild view neither expand nor change expandedPosition.
            if (view.findViewById(this.childId) == null)
                return;

            // Here position includes headers, as the stored value does, so clicking the expanded
            // row collapses it.
            if (this.expandedPosition == position)
            {
                this.expandedPosition = -1;

                if (this.onChildExpandListener != null)
                    this.onChildExpandListener.onChildExpand(parent, view, position, id, false);

                expand(view, false);
            }
            else
            {
                if (this.expandedPosition != -1)
                {
                    // The previous row is collapsed only if it is still on screen; the clicked row
                    // is expanded either way.
                    int prevVisPos = this.expandedPosition - getFirstVisiblePosition();
                    if (prevVisPos >= 0 && prevVisPos < getChildCount())
                    {
                        View prevView = getChildAt(prevVisPos);
                        expand(prevView, false);

                        if (this.onChildExpandListener != null)
                            this.onChildExpandListener.onChildExpand(parent, prevView, this.expandedPosition, this.expandedPosition - getHeaderViewsCount(), false);
                    }
                }

                this.expandedPosition = position;

                if (this.onChildExpandListener != null)
                    this.onChildExpandListener.onChildExpand(parent, view, position, id, true);

                expand(view, true);
            }
        }
        catch (Exception e)
        {
            Log.d("TOP100", e.toString());
        }
    }
}
