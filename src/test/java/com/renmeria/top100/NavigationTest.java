/*
 * Drives the main activity through Robolectric to check that the menu opens and closes, that the
 * chart title collapses on scroll, and what the info screen, the back key, the logo intent, swipes
 * and the soft keyboard each do. Touches go through the activity's dispatchTouchEvent, and the
 * main looper is then moved past the animated slides so the tests see where views end up. Each
 * test starts from a fresh launch with the chart and the featured screen stacked. Several tests
 * first press back to drop the featured screen and leave only the chart.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeria.top100.views.FavoriteView;
import com.renmeria.top100.views.InfoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Menu, title, info, back, gestures and keyboard. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
    private Launch launch;
    private ViewStack content;
    private MenuView menu;

    @Before
    public void setUp() throws Exception
    {
        launch = new Launch();
        content = launch.activity.getContent();
        // Taken after the launch, so it is the menu instance current for this activity.
        menu = MenuView.getInstance();
    }

    @After
    public void tearDown()
    {
        launch.stop();
    }

    private View find(int id)
    {
        return launch.activity.findViewById(id);
    }

    /** Lets the 200 ms slides end. */
    private static void idle()
    {
        // 300 ms leaves 100 ms of margin past a slide's length, so a slide started just before has
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void click(int id)
    {
        // The click's own work is settled first, then the clock moves on, so a slide started by
        // the click has ended before the test looks.
        find(id).performClick();
        Launch.settle();
        idle();
    }

    private void touch(int action, float x, float y)
    {
        // Down time and event time are both now, and the last argument, 0, is the meta state, so
        // no modifier keys are held.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        launch.activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger drawn across the window from (x0, y0) to (x1, y1). */
    private void drag(float x0, float y0, float x1, float y1)
    {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Ten moves, 16 ms apart, each a tenth further along: from x 40 to 280 the moves land at
        // 64, 88, and so on up to 280, so the gesture spans about 160 ms.
        for (int i = 1; i <= 10; i++) {
            SystemClock.sleep(16);
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    private void swipe(boolean right)
    {
        // A right swipe runs from x 40 to 280 at y 300 and a left swipe runs the reverse, so each
        // is a 240 px horizontal stroke with no vertical travel.
        drag(right ? 40 : 280, 300, right ? 280 : 40, 300);
    }

    @Test
    public void menuOpensFromItsButtonClosesFromItsBackgroundAndShowsTheVersion()
    {
        // Back drops the featured screen first, so the menu opens over the chart alone.
        launch.activity.onBackPressed();
        idle();
        click(R.id.menu_show_button);
        assertTrue(menu.isVisible());
        assertEquals(View.VISIBLE, find(R.id.menu_background).getVisibility());
        // When open, the menu panel sits flush with the window's left edge.
        assertEquals(0, find(R.id.menu_relativeLayout).getLeft());
        assertTrue(((TextView) find(R.id.menu_version)).getText().toString().endsWith("Версия 1.1.3"));

        click(R.id.menu_background);
        assertFalse(menu.isVisible());
        assertEquals(View.GONE, find(R.id.menu_background).getVisibility());
        // When closed, its right edge is at or left of the window's left edge, so it is slid fully
        // out of view.
        assertTrue(find(R.id.menu_relativeLayout).getRight() <= 0);
    }

    @Test
    public void scrollingTheChartCollapsesTheTitleAndTheTopExpandsIt()
    {
        launch.activity.onBackPressed();
        click(R.id.menu_buttonMixes);
        click(R.id.list_view_header_month); // the longest chart: its header can scroll away
        View title = find(R.id.view_main_titleLayout);
        int expanded = title.getHeight();
        // Before any scroll the title has its full dimension.
        assertEquals(launch.activity.getResources().getDimensionPixelSize(R.dimen.title_height), expanded);

        // An upward drag of 360 px scrolls the list past its first row, which must shrink the
        // title to its collapsed dimension.
        drag(160, 420, 160, 60);
        assertTrue(((ListView) find(R.id.view_main_expandListView)).getFirstVisiblePosition() > 0);
        assertEquals(launch.activity.getResources().getDimensionPixelSize(R.dimen.title_collapsed_height),
                title.getHeight());

        // Two downward drags of 400 px each bring the list back to its top, where the title
        // regains its full height.
        drag(160, 60, 160, 460);
        drag(160, 60, 160, 460);
        assertEquals(expanded, title.getHeight());
    }

    @Test
    public void infoOpensFromTheMenuAndItsBackButtonReturns()
    {
        click(R.id.menu_buttonInfo);
        assertTrue(launch.top() instanceof InfoView);
        assertEquals(3, content.getSize());
        click(R.id.view_info_back);
        // The stack size and the child count both drop back to 2, so the info view leaves the
        // layout, not only the stack's count.
        assertEquals(2, content.getSize());
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void backPopsScreensThenClosesTheMenuThenLeaves()
    {
        // Back works in a fixed order: it pops screens down to the chart, then it closes an open
        // menu, and only when neither is left does it finish the activity.
        launch.activity.onBackPressed();
        idle();
        assertEquals(1, content.getSize());
        menu.show();
        idle();
        launch.activity.onBackPressed();
        idle();
        assertFalse(menu.isVisible());
        assertFalse(launch.activity.isFinishing());
        launch.activity.onBackPressed();
        assertTrue(launch.activity.isFinishing());
    }

    @Test
    public void theLogoIntentLeavesTheChartOnScreen()
    {
        launch.activity.onBackPressed();
        idle();
        click(R.id.menu_buttonFavorite);
        // The logo intent goes to the running activity. It must pop the favourites screen and
        // leave the chart alone on screen, at x 0.
        launch.activityController.newIntent(new Intent("logo"));
        idle();
        assertEquals(1, content.getSize());
        assertEquals(0, content.getChildAt(0).getLeft());
    }

    @Test
    public void swipesOpenAndCloseTheMenuAndPopScreensExceptOverFavourites()
    {
        swipe(true); // pops the featured screen
        assertEquals(1, content.getSize());
        // With only the chart left, a right swipe opens the menu instead of popping.
        swipe(true);
        assertTrue(menu.isVisible());
        swipe(false);
        assertFalse(menu.isVisible());

        click(R.id.menu_buttonFavorite);
        assertTrue(launch.top() instanceof FavoriteView);
        // Over the favourites screen a right swipe does not pop it, so the stack stays at 2.
        swipe(true);
        assertEquals(2, content.getSize());
        // Once back has popped favourites, a right swipe opens the menu again.
        launch.activity.onBackPressed();
        idle();
        swipe(true);
        assertTrue(menu.isVisible());
    }

    @Test
    public void touchOutsideTheFocusedSearchFieldHidesTheKeyboard()
    {
        click(R.id.menu_show_button);
        EditText search = (EditText) find(R.id.menu_search);
        search.requestFocus();
        // Robolectric's Activity answers getCurrentFocus from a field of its own.
        shadowOf(launch.activity).setCurrentFocus(search);
        InputMethodManager imm = (InputMethodManager) launch.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Robolectric's input method shadow now counts the keyboard as shown.
        imm.showSoftInput(search, 0);
        int[] at = new int[2];
        search.getLocationOnScreen(at);

        // A tap 5 px in from the field's top-left corner on screen lands inside it, so the
        // keyboard stays.
        touch(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // A tap 100 px below the field's bottom edge lands outside it, so the keyboard must be
        // hidden.
        touch(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + search.getHeight() + 100);
        touch(MotionEvent.ACTION_UP, at[0] + 5, at[1] + search.getHeight() + 100);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
