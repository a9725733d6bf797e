/*
 * Drives the DJ profile screen under Robolectric: each test builds a Launch on the catalogue
 * extended by launchWithAuroraTapes, goes back to the chart and opens a chart row as a DJView
 * through openChartRow. Requests run on a background pool and slides on the main looper's clock,
 * so every tap is followed by Launch.settle or pass before anything is read. mixes and rows count
 * what the profile's list and top sections show, and assertChartShows checks that a jump from the
 * profile left the chart on the matching mode, period, style and expanded row.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import chartapi.ChartApiServer;

import com.renmeria.top100.views.AllMixesView;
import com.renmeria.top100.views.DJView;
import com.renmeria.top100.views.MainView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The DJ profile from a chart row, the DJ tops and all mixes. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
    private Launch launch;

    /**
     * Starts the app against the stand-in whose catalogue has 18 more mixes of DJ Aurora without
     * plays (so no chart changes), so that her music and a search for her run over several pages.
     */
    static Launch launchWithAuroraTapes() throws IOException
    {
        // The catalogue is read into memory and the extra rows go to a temporary copy, so the file
        // at ChartApiServer.CATALOGUE is not written.
        StringBuilder catalogue = new StringBuilder(Files.readString(Path.of(ChartApiServer.CATALOGUE)));
        // Each pass adds one row for user 101: i = 7 gives id 1107 and the title Aurora Tape 07,
        // so the 18 rows take ids 1101 to 1118.
        for (int i = 1; i <= 18; i++)
            catalogue.append(String.format("file|%d|mixes|101|1|0|0,0,0|0,0,0|Aurora Tape %02d%n", 1100 + i, i));
        Path file = Files.createTempFile("catalogue", ".txt");
        Files.writeString(file, catalogue);
        System.setProperty("chartapi.catalogue", file.toString());
        // The property is cleared in finally, even when Launch throws, so it is set only while the
        // constructor starts the server and no later launch in this JVM sees it.
        try {
            return new Launch();
        } finally {
            System.clearProperty("chartapi.catalogue");
        }
    }

    /** Lets the main looper's clock run, so that slides and other animations end. */
    static void pass()
    {
        // idle() in settle runs only tasks already due; idleFor also moves the paused main
        // looper's clock by 500 ms and runs what falls due in that span, and settle then waits for
        // any request those tasks started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Launch.settle();
    }

    @Before
    public void setUp() throws Exception
    {
        launch = launchWithAuroraTapes();
        launch.activity.onBackPressed();    // from the featured screen to the chart
        pass();
    }

    @After
    public void tearDown()
    {
        launch.stop();
    }

    private DJView openChartRow(int position)
    {
        // performItemClick takes a position in the chart's list, headers included; the helper
        // fails unless the top of the content stack is then a DJView.
        shadowOf((ListView) MainView.getInstance().findViewById(R.id.view_main_listView)).performItemClick(position);
        Launch.settle();
        assertTrue(launch.top() instanceof DJView);
        return (DJView) launch.top();
    }

    private static int mixes(Adapter adapter)
    {
        // Items that are not Mix objects count nothing, so a page of ten mixes gives 10 whatever
        // other rows the adapter holds.
        int n = 0;
        for (int i = 0; i < adapter.getCount(); i++)
            n += adapter.getItem(i) instanceof Mix ? 1 : 0;
        return n;
    }

    /** Rows of the six sections (DJs, musicians, radio shows, mixes, tracks, remixes); 0 when hidden. */
    private static String rows(DJTopView top)
    {
        StringBuilder rows = new StringBuilder();
        for (int id : new int[] {R.id.dj_top_view_top_djs, R.id.dj_top_view_top_musicians, R.id.dj_top_view_top_radioshows,
                R.id.dj_top_view_top_mixes, R.id.dj_top_view_top_tracks, R.id.dj_top_view_top_remixes}) {
            ViewGroup section = top.findViewById(id);
            // A section whose parent is not VISIBLE counts 0 whatever children it still holds; the
            // six counts are joined by spaces, as in "3 0 0 2 0 0".
            rows.append(((View) section.getParent()).getVisibility() == View.VISIBLE ? section.getChildCount() : 0).append(' ');
        }
        return rows.toString().trim();
    }

    private void assertChartShows(String mode, String period, int styleId, int index, String title)
    {
        Server server = Server.getInstance();
        assertEquals(mode + " " + period + " " + styleId, server.getMode() + " " + server.getPeriod() + " " + server.getStyleId());
        assertEquals(1, launch.activity.getContent().getSize());
        ExpandListView chart = MainView.getInstance().findViewById(R.id.view_main_expandListView);
        // Item positions in the list count its header views, so the mix index is shifted before
        // the item and the visible range are read: with one header, index 4 is position 5.
        int position = index + chart.getHeaderViewsCount();
        assertEquals(index, chart.getExpandedPosition());
        assertEquals(title, ((Mix) chart.getItemAtPosition(position)).title);
        assertTrue(chart.getFirstVisiblePosition() <= position && position <= chart.getLastVisiblePosition());
    }

    @Test
    public void chartRowOpensTheProfileWithItsMusicStarAndLinks()
    {
        DJView dj = openChartRow(2);    // DJ Aurora, second in the default chart
        String url = "http://127.0.0.1:" + launch.api.port() + "/page/user/101";
        String texts = launch.texts();
        for (String text : new String[] {"DJ Aurora", "+7 900 000-01-01", "Москва", url.substring(7),
                "Resident of a riverside club, plays long sunrise sets."})
            assertTrue(text, texts.contains(text));
        ImageView photo = dj.findViewById(R.id.view_dj_photo);
        assertTrue(photo.isShown() && photo.getDrawable() instanceof BitmapDrawable);

        // Her 21 mixes, newest first, ten a page: the next page comes when the list's end shows.
        ListView music = dj.getListView();
        // Each pass checks the count, then selects the last row so the list's end shows; after 21
        // the fourth pass still finds 21, so selecting the end with nothing left loads no further
        // rows.
        for (int loaded : new int[] {10, 20, 21, 21}) {
            assertEquals(loaded, mixes(music.getAdapter()));
            music.setSelection(music.getCount() - 1);
            Launch.settle();
        }
        assertEquals("Aurora Tape 18", ((Mix) music.getItemAtPosition(1)).title);
        assertEquals("Aurora Live at Sunrise", ((Mix) music.getItemAtPosition(21)).title);

        ImageView star = dj.findViewById(R.id.view_dj_favorite);
        star.performClick();
        assertTrue(Favorite.getInstance().isFavorite(dj.getDJ()));
        // getCreatedFromResId names the drawable resource the star shows; the second click must
        // switch both the favourite state and the icon back.
        assertEquals(R.drawable.star_red, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertFalse(Favorite.getInstance().isFavorite(dj.getDJ()));
        assertEquals(R.drawable.star_grey, shadowOf(star.getDrawable()).getCreatedFromResId());

        for (int button : new int[] {R.id.view_dj_link, R.id.view_dj_description_button}) {
            dj.findViewById(button).performClick();
            Intent intent = shadowOf(launch.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
    }

    @Test
    public void djTopsFillByPeriodShowAllAndARowJumpsToTheChart()
    {
        DJTopView top = openChartRow(2).getDJTopView();
        for (int tab : new int[] {R.id.dj_top_view_week, R.id.dj_top_view_month, R.id.dj_top_view_year})
            assertEquals(View.VISIBLE, top.findViewById(tab).getVisibility());
        // The year first: her three DJ places (all styles, House, Progressive), two of five mix places.
        assertTrue(((RadioButton) top.findViewById(R.id.dj_top_view_year)).isChecked());
        assertEquals("3 0 0 2 0 0", rows(top));
        View content = top.findViewById(R.id.dj_top_view_content_layout);
        View showAll = top.findViewById(R.id.dj_top_view_show_all_layout);
        assertTrue(content.getLayoutParams().height > 0 && showAll.isShown());
        showAll.performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, content.getLayoutParams().height);
        assertFalse(showAll.isShown());

        top.findViewById(R.id.dj_top_view_week).performClick();
        // No settle follows the tab click, so the week's rows must be filled from what the profile
        // already loaded.
        assertEquals("4 0 0 2 0 2", rows(top));
        // The week's second mix row: Aurora Summer Mix, fifth of the week's mixes in all styles.
        ((ViewGroup) top.findViewById(R.id.dj_top_view_top_mixes)).getChildAt(1).performClick();
        Launch.settle();
        // Mode mixes, period 1w, style 0 and expanded index 4, the fifth row, are what the week's
        // mix row must set on the chart.
        assertChartShows("mixes", "1w", 0, 4, "Aurora Summer Mix");
    }

    @Test
    public void allMixesListsThePeriodAndARowJumpsToTheChart()
    {
        openChartRow(2).getDJTopView().findViewById(R.id.dj_top_view_top_mixes_all_layout).performClick();
        AllMixesView all = (AllMixesView) launch.top();
        assertEquals("Миксы в TOP 100 за Год", all.getTitleText());
        ListView list = all.getListView();
        // Header views are taken off the count, so 5 is the number of mix rows: all five of the
        // year's mix places, where the top showed two.
        assertEquals(5, list.getCount() - list.getHeaderViewsCount());
        // The second: Aurora Summer Mix, fourth of the year's mixes in all styles.
        shadowOf(list).performItemClick(2);
        Launch.settle();
        assertChartShows("mixes", "1y", 0, 3, "Aurora Summer Mix");
    }

    @Test
    public void aDJWithoutWeekPlacesPhoneCityOrDescriptionShowsNoneOfThem()
    {
        ((RadioButton) MainView.getInstance().findViewById(R.id.list_view_header_month)).performClick();
        Launch.settle();
        DJView dj = openChartRow(3);    // Kite Runner, third of the month
        assertEquals("Kite Runner", dj.getDJ().title);
        DJTopView top = dj.getDJTopView();
        // The week tab is GONE rather than unchecked when the DJ has no week places, and the year
        // is the checked default.
        assertEquals(View.GONE, top.findViewById(R.id.dj_top_view_week).getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.dj_top_view_month).getVisibility());
        assertTrue(((RadioButton) top.findViewById(R.id.dj_top_view_year)).isChecked());
        for (int id : new int[] {R.id.view_dj_phone, R.id.view_dj_city, R.id.view_dj_description_button})
            assertFalse(dj.findViewById(id).isShown());

        // The same profile given DJ Aurora, whose year is checked too, shows her year places.
        dj.setDJ(101);
        Launch.settle();
        // setDJ reuses the same DJView and DJTopView, so these counts show the top refilled for
        // user 101 after the settle rather than keeping the previous DJ's sections.
        assertEquals("3 0 0 2 0 0", rows(top));
    }
}
