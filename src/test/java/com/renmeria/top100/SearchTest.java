/*
 * Tests search from the menu's field and from the search screen's own field, on the extended
 * catalogue that ProfileTest builds. setUp searches once from the menu, so each test starts on a
 * SearchView, and searchFromTheMenu refreshes the search and list fields whenever it opens a new
 * one. titles reads rows straight from the controller's adapter and prefixes DJ rows with "DJ row
 * " so they cannot be mistaken for mix titles.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renmeria.top100.controllers.SearchViewController;
import com.renmeria.top100.views.DJView;
import com.renmeria.top100.views.MainView;
import com.renmeria.top100.views.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    private Launch launch;
    private SearchView search;
    private ExpandListView list;

    @Before
    public void setUp() throws Exception
    {
        launch = ProfileTest.launchWithAuroraTapes();
        launch.activity.onBackPressed();    // from the featured screen to the chart
        ProfileTest.pass();
        searchFromTheMenu("aurora");
    }

    private void searchFromTheMenu(String words)
    {
        // The menu slides in and out, so pass lets the clock run after opening it and after the
        // search, and the menu must be hidden before the top screen is taken as the SearchView.
        MainView.getInstance().findViewById(R.id.menu_show_button).performClick();
        ProfileTest.pass();
        EditText field = launch.activity.findViewById(R.id.menu_search);
        field.setText(words);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ProfileTest.pass();
        assertFalse(MenuView.getInstance().isVisible());
        search = (SearchView) launch.top();
        list = search.findViewById(R.id.view_search_expandListView);
    }

    @After
    public void tearDown()
    {
        launch.stop();
    }

    private void searchAgain(String words)
    {
        EditText field = search.findViewById(R.id.view_search_search);
        field.setText(words);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Launch.settle();
    }

    private List<String> titles()
    {
        List<String> titles = new ArrayList<>();
        for (Object row : ((SearchViewController) search.getController()).getAdapter().getObjects())
            titles.add(row instanceof DJShort ? "DJ row " + ((DJShort) row).title : ((Mix) row).title);
        return titles;
    }

    @Test
    public void menuSearchListsPagedResultsSearchesAgainAndOpensADJ()
    {
        // DJ Aurora, then her 21 mixes: 20 a page, the rest when the list's end shows.
        assertEquals(20, titles().size());
        assertEquals("DJ row DJ Aurora", titles().get(0));
        assertTrue(launch.texts().contains("Aurora Live at Sunrise"));
        list.setSelection(list.getCount() - 1);
        Launch.settle();
        // 22 rows: the DJ row plus all 21 mixes, after 20 on the first page.
        assertEquals(22, titles().size());

        searchAgain("nova");
        assertEquals(List.of("DJ row Nova Pulse", "Nova Pulse — Orbit", "Nova Pulse — Drift",
                "Echo Valley — Lanterns (Nova Pulse Remix)", "Nova Pulse — Orbit (DJ Борис Remix)"), titles());
        // The earlier text leaves the screen, so a new search replaces the rows rather than adding
        // to them.
        assertFalse(launch.texts().contains("Aurora Live at Sunrise"));

        // List position 1 opens the DJ row, the first entry that titles returns, so one header
        // position comes before the results.
        shadowOf(list).performItemClick(1);
        Launch.settle();
        assertTrue(launch.top() instanceof DJView);
        assertTrue(launch.texts().contains("Producer of melodic techno."));
        launch.activity.onBackPressed();
        ProfileTest.pass();

        // A query with no match shows the empty view and hides the list.
        searchAgain("zzz");
        assertTrue(search.findViewById(R.id.view_search_empty).isShown());
        assertFalse(list.isShown());
    }

    /** The form body goes out in UTF-8, so a Cyrillic word finds what holds it. */
    @Test
    public void aCyrillicWordFindsItsDJAndMixes()
    {
        searchAgain("Борис");
        assertEquals(List.of("DJ row DJ Борис", "Борис — ночной техно-сет", "Nova Pulse — Orbit (DJ Борис Remix)"), titles());
    }

    /** A search sent while the page of the one before is on its way shows its own results alone. */
    @Test
    public void aSearchWhileTheLastOneLoadsShowsOnlyItsResults()
    {
        EditText field = search.findViewById(R.id.view_search_search);
        // No settle follows this first search, so its request is still under way when the second
        // is sent; after the settle only the second search's rows may be in the adapter.
        field.setText("aurora");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        searchAgain("Борис");
        assertEquals(List.of("DJ row DJ Борис", "Борис — ночной техно-сет", "Nova Pulse — Orbit (DJ Борис Remix)"), titles());
    }

    /** Each running loading animation: the threads that step through a GifView's frames. */
    private static Set<Thread> animations()
    {
        Set<Thread> threads = new HashSet<>();
        // Every live thread's stack is scanned for a frame whose class name starts with GifView's,
        // nested classes included, so threads of screens opened earlier are found too and can be
        // subtracted.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(GifView.class.getName()))
                    threads.add(thread);
        });
        return threads;
    }

    @Test
    public void theAnimationsOfALeftSearchStop() throws Exception
    {
        launch.activity.onBackPressed();
        ProfileTest.pass();
        Set<Thread> before = animations();
        searchFromTheMenu("nova");
        Set<Thread> search = animations();
        // Only the threads that the new search screen started remain.
        search.removeAll(before);
        assertFalse(search.isEmpty());
        launch.activity.onBackPressed();
        ProfileTest.pass();
        for (Thread thread : search) {
            // join waits at most 5 s for each thread; one still alive after that fails the test.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    /** The service scrolls the list to the mix that takes over at the end of the one playing. */
    @Test
    public void theResultsOfANewSearchScrollToThePlayingMix()
    {
        searchAgain("nova");
        SearchViewController controller = (SearchViewController) search.getController();
        Mix drift = (Mix) controller.getAdapter().getObjects().get(2);
        // The controller is asked directly to scroll to the third result; its expanded position
        // must equal the mix's index among the adapter's objects, 2.
        controller.scrollToMix(drift, controller.getPlaylist(), true);
        assertEquals(2, list.getExpandedPosition());
    }
}
