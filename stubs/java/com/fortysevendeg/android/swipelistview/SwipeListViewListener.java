// Stand-in for the library com.fortysevendeg.android.swipelistview (not available from any
// repository), written for this project. Only what the app calls is here.
package com.fortysevendeg.android.swipelistview;

/**
 * Events of a {@link SwipeListView}. Every position is a list position, header rows counted (the
 * value {@code ListView.getItemAtPosition} takes).
 */
public interface SwipeListViewListener {

    /** Not called by this stand-in: rows are never left open, a long swipe dismisses them. */
    void onOpened(int position, boolean toRight);

    /** A swiped row that was not dismissed is back in place; fromRight when it was swiped right. */
    void onClosed(int position, boolean fromRight);

    /** Not called by this stand-in. */
    void onListChanged();

    /** The row follows the finger; x is its current horizontal offset in pixels. */
    void onMove(int position, float x);

    /** A horizontal swipe starts on the row; action is always 1 (dismiss), right its direction. */
    void onStartOpen(int position, int action, boolean right);

    /** The swipe ended short of dismissal and the row is about to go back; right its direction. */
    void onStartClose(int position, boolean right);

    /** The row was tapped (touch released within the touch slop, not on a clickable child). */
    void onClickFrontView(int position);

    /** Not called by this stand-in: rows have no back view. */
    void onClickBackView(int position);

    /** Rows swiped far or fast enough, positions in descending order (here always one). */
    void onDismiss(int[] reverseSortedPositions);

    /** Swipe mode of the row: 0 means it cannot be swiped; any other value lets it be dismissed. */
    int onChangeSwipeMode(int position);
}
