/*
 * Covers favourites and the history list through real touches on the running app, and holds the
 * touch and list helpers FeaturedTest imports. Favorite and History live in static singletons, so
 * each test clears them around its Launch, and restart does the same to leave only what was saved
 * to files. row scrolls a mix or DJ into view and returns its on-screen child. tap and drag send
 * touch events to the activity, and idle runs the main looper so clicks and animations end.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeria.top100.views.DJView;
import com.renmeria.top100.views.FavoriteView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Favourites and the history list; also the list helpers FeaturedTest uses. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest
{
    private static final String ORBIT = "Nova Pulse — Orbit", SUNRISE = "Aurora Live at Sunrise";

    private Launch launch;

    @Before
    public void setUp() throws Exception
    {
        // Clearing before the launch keeps one test's favourites and history out of the next.
        forgetSingletons();
        launch = new Launch();
    }

    @After
    public void tearDown() throws Exception
    {
        launch.stop();
        forgetSingletons();
    }

    @Test
    public void starsFillTheFavouritesThatOutliveARestartAndSwipeAwayExpandAndOpenTheProfile() throws Exception
    {
        ListView featured = launch.top().findViewById(R.id.view_suggested_expandListView);
        // The first tap expands the row so that its star and author are shown.
        tap(launch.activity, row(featured, ORBIT));
        // row is called again after each tap because scrolling can recycle the child it returned
        // before.
        ImageView star = row(featured, ORBIT).findViewById(R.id.item_mix_favorite);
        Mix orbit = ((AudioPlayerView) row(featured, ORBIT).findViewById(R.id.item_mix_child_audio_player)).getMix();
        tap(launch.activity, star);
        assertTrue(Favorite.getInstance().isFavorite(orbit));
        assertEquals(R.drawable.star_red, shadowOf(star.getDrawable()).getCreatedFromResId());
        tap(launch.activity, star);
        assertFalse(Favorite.getInstance().isFavorite(orbit));
        assertEquals(R.drawable.star_grey, shadowOf(star.getDrawable()).getCreatedFromResId());
        // A third tap leaves the mix a favourite for the restart below.
        tap(launch.activity, star);
        tap(launch.activity, row(featured, ORBIT).findViewById(R.id.item_mix_author));
        Launch.settle();
        // The author tap opened the DJ screen, whose star adds that DJ to the favourites.
        tap(launch.activity, launch.top().findViewById(R.id.view_dj_favorite));

        restart();
        launch.activity.findViewById(R.id.menu_buttonFavorite).performClick();
        idle();
        ListView list = ((FavoriteView) launch.top()).getExpandListView();
        // The header, the DJs' spacer, the DJ, the mixes' spacer, the mix.
        assertEquals(List.of("", "", "Nova Pulse", "", ORBIT), titles(list));

        tap(launch.activity, row(list, ORBIT));
        View row = row(list, ORBIT);
        assertTrue(row.findViewById(R.id.item_mix_child).isShown());
        assertEquals(ORBIT, ((AudioPlayerView) row.findViewById(R.id.item_mix_child_audio_player)).getMix().title);
        assertTrue(row.findViewById(R.id.item_mix_author).isShown());

        // A drag of 60% of the row's width to the left swipes the row away and removes the
        // favourite.
        drag(launch.activity, row, -row.getWidth() * 0.6f, 0);
        assertFalse(Favorite.getInstance().isFavorite(orbit));
        assertEquals(List.of("", "", "Nova Pulse"), titles(list));

        tap(launch.activity, row(list, "Nova Pulse"));
        Launch.settle();
        // 104 is the id of Nova Pulse, whose row opens the profile.
        assertEquals(104, ((DJView) launch.top()).getDJ().id);
    }

    @Test
    public void mixesAloneComeUnderTheirSpacerAndSwipingTheLastAwayShowsTheEmptyText() throws Exception
    {
        ListView featured = launch.top().findViewById(R.id.view_suggested_expandListView);
        // Position 0 is the list header, so position 1 is the first mix, which is added without
        // tapping its star.
        Favorite.getInstance().addFavorite(featured.getItemAtPosition(1));
        launch.activity.findViewById(R.id.menu_buttonFavorite).performClick();
        idle();
        ListView list = ((FavoriteView) launch.top()).getExpandListView();
        // With no favourite DJ there is no DJ spacer, so only the header and the mixes' spacer
        // come before the mix.
        assertEquals(List.of("", "", ORBIT), titles(list));

        View row = row(list, ORBIT);
        // Swiping the only mix away empties the favourites, so the list is hidden and the empty
        // text shown.
        drag(launch.activity, row, -row.getWidth() * 0.6f, 0);
        assertTrue(Favorite.getInstance().getFavoriteMixes().isEmpty());
        assertFalse(list.isShown());
        assertTrue(launch.top().findViewById(R.id.view_favorite_empty).isShown());
    }

    @Test
    public void playedMixesAreListedNewestFirstAfterARestartAndExpandToTheirPlayer() throws Exception
    {
        ListView featured = launch.top().findViewById(R.id.view_suggested_expandListView);
        // Orbit is played first and Sunrise second.
        for (String title : List.of(ORBIT, SUNRISE)) {
            tap(launch.activity, row(featured, title));
            View play = row(featured, title).findViewById(R.id.audio_player_play_button);
            tap(launch.activity, play);
            // Paused again before the 3 s mix ends and the next one takes over.
            tap(launch.activity, play);
        }

        restart();
        launch.activity.findViewById(R.id.menu_buttonHistory).performClick();
        idle();
        ListView list = launch.top().findViewById(R.id.view_history_expandListView);
        // Sunrise was played last, so newest-first puts it above Orbit.
        assertEquals(List.of("", SUNRISE, ORBIT), titles(list));

        tap(launch.activity, row(list, ORBIT));
        View row = row(list, ORBIT);
        assertTrue(row.findViewById(R.id.item_mix_child).isShown());
        tap(launch.activity, row.findViewById(R.id.audio_player_play_button));
        // The play button in the history row hands its mix to the running service.
        assertEquals(ORBIT, AudioPlayerService2.getInstance().getMix().title);
    }

    /** Stops the app and starts it again in a new process: only the saved files are left. */
    private void restart() throws Exception
    {
        launch.stop();
        forgetSingletons();
        launch = new Launch();
    }

    /** The title each row on screen shows, "" for the header and the spacers. */
    private static List<String> titles(ListView list)
    {
        // Scrolling to the top first makes the list start with the header, and only children laid
        // out on screen are read.
        list.setSelection(0);
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A mix row has a mix title and a DJ row a DJ title; a view with neither reads as "".
            TextView title = list.getChildAt(i).findViewById(R.id.item_mix_title);
            if (title == null)
                title = list.getChildAt(i).findViewById(R.id.item_dj_title);
            titles.add(title == null ? "" : title.getText().toString());
        }
        return titles;
    }

    /** A new process starts without the singletons that hold the saved favourites and history. */
    static void forgetSingletons() throws Exception
    {
        for (Class<?> type : new Class<?>[] {Favorite.class, History.class}) {
            // Each singleton is kept in a private static field named "instance", which reflection
            // sets back to null.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The row of the mix or DJ with that title, scrolled to the middle of the list. */
    static View row(ListView list, String title)
    {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Mix && ((Mix) item).title.equals(title) || item instanceof DJ && ((DJ) item).title.equals(title)) {
                // Placing the row a third of the list's height from the top keeps it on screen
                // with room above and below.
                list.setSelectionFromTop(i, list.getHeight() / 3);
                idle();
                // Children are numbered from the first visible position, so the adapter position
                // is shifted by it.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    static void tap(Activity activity, View view)
    {
        // A tap is a drag of zero, which sends only the down and the up.
        drag(activity, view, 0, 0);
    }

    /** Touches the middle of the view and moves the finger by dx, dy before lifting it. */
    static void drag(Activity activity, View view, float dx, float dy)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch starts at the view's centre in window coordinates, the coordinates the
        // activity dispatches in.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 30 ms apart cover the distance in equal steps: a dx of -600 moves -60 per
        // step. A zero drag sends none.
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 30 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        // The up comes 400 ms after the down, at the full offset.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** Lets a second pass: pressed-state clicks, expand and screen animations end. */
    static void idle()
    {
        // One second of looper time is enough for pressed-state clicks and the expand and screen
        // animations to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
