/*
 * Drives the chart screen against the local ChartApiServer that Launch starts. Each test begins on
 * the chart, after the featured screen is sent back. rows reads the chart's rows through the
 * visible list's adapter, and style finds a menu style button by its text. The tests switch
 * period, mode and style, then check the rows, the titles, the selection and what Server records.
 * The last test checks that a request with no answer leaves everything as it was.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chart screen against the stand-in: its periods, and the menu's modes and styles. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest
{
    private Launch launch;

    @Before
    public void setUp() throws Exception
    {
        // Launch settles before it returns, so the chart's first answer is already shown.
        launch = new Launch();
        launch.activity.onBackPressed(); // the featured screen slides away from the chart
        // 300 ms of main-looper time lets the slide animation end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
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

    private String text(int id)
    {
        return ((TextView) find(id)).getText().toString();
    }

    /** "no delta title" of each row of the visible chart list, as its adapter draws them. */
    private List<String> rows()
    {
        // The DJ chart uses the plain list and the mix charts use the expandable one, so whichever
        // is visible is read.
        boolean djs = find(R.id.view_main_listView).getVisibility() == View.VISIBLE;
        ListView list = (ListView) find(djs ? R.id.view_main_listView : R.id.view_main_expandListView);
        List<String> rows = new ArrayList<>();
        // Header views are skipped by starting at the header count.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            // Passing a null convert view makes the adapter inflate a fresh row, whether or not it
            // is on screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(djs ? R.id.item_dj_title : R.id.item_mix_title);
            TextView no = row.findViewById(djs ? R.id.item_dj_number : R.id.item_mix_number);
            TextView delta = row.findViewById(djs ? R.id.item_dj_difference : R.id.item_mix_difference);
            // A row with no change has an empty delta, which leaves a double space: "1" + " " + ""
            // + " " + "DJ Aurora" becomes "1 DJ Aurora".
            rows.add((no.getText() + " " + delta.getText() + " " + title.getText()).replace("  ", " "));
        }
        return rows;
    }

    private Button style(String title)
    {
        ViewGroup styles = (ViewGroup) find(R.id.menu_linearLayoutStyles);
        for (int i = 0; i < styles.getChildCount(); i++)
            if (((Button) styles.getChildAt(i)).getText().toString().equals(title))
                return (Button) styles.getChildAt(i);
        // A missing button fails the test with its title rather than returning null.
        throw new AssertionError("no style button " + title);
    }

    @Test
    public void defaultAnswerShowsTheWeeksDJChart()
    {
        assertEquals(Arrays.asList("1 +1 DJ Борис", "2 -1 DJ Aurora"), rows());
        assertEquals("DJs", text(R.id.view_main_titleText));
        assertEquals("DJs за неделю", text(R.id.view_main_smallTitleText));
        assertTrue(((RadioButton) find(R.id.list_view_header_week)).isChecked());
        assertTrue(find(R.id.menu_buttonDJs).isSelected());
        assertTrue(find(R.id.menu_buttonAllStyles).isSelected());
    }

    @Test
    public void headerPeriodBringsItsChartWithTheLoadingAnimationMeanwhile()
    {
        // The loading views are checked before settle, while the request is still under way.
        find(R.id.list_view_header_year).performClick();
        assertEquals(View.VISIBLE, find(R.id.view_main_gifView).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.view_main_loadingView).getVisibility());
        Launch.settle();
        assertEquals(View.INVISIBLE, find(R.id.view_main_gifView).getVisibility());
        assertEquals(View.INVISIBLE, find(R.id.view_main_loadingView).getVisibility());
        // Server holds the period of the last chart that was shown, so "1y" means the year chart
        // arrived.
        assertEquals("1y", Server.getInstance().getPeriod());
        assertEquals(Arrays.asList("1 DJ Aurora", "2 DJ Борис", "3 Kite Runner"), rows());
        assertEquals("DJs за год", text(R.id.view_main_smallTitleText));
    }

    @Test
    public void menuModeAndStyleBringTheirChart()
    {
        // launch.click settles, so the mixes chart is already in.
        launch.click(R.id.menu_buttonMixes);
        assertEquals("mixes", Server.getInstance().getMode());
        assertTrue(find(R.id.menu_buttonMixes).isSelected());
        assertEquals(Arrays.asList("1 +2 Борис — ночной техно-сет", "2 Aurora Live at Sunrise",
                "3 -2 Night Shift Episode 42", "4 Deep Hours 118", "5 Aurora Summer Mix",
                "6 Night Shift Episode 43"), rows());
        assertEquals("Миксы за неделю", text(R.id.view_main_smallTitleText));

        style("Techno").performClick();
        Launch.settle();
        // The Techno button stands for style id 2 in this answer.
        assertEquals(2, Server.getInstance().getStyleId());
        assertTrue(style("Techno").isSelected());
        assertEquals(Arrays.asList("1 +1 Борис — ночной техно-сет", "2 -1 Night Shift Episode 42",
                "3 Night Shift Episode 43"), rows());
        assertEquals("Techno миксы", text(R.id.view_main_titleText));

        // A mix row expands to its player and buttons.
        ListView list = (ListView) find(R.id.view_main_expandListView);
        // Child 1 is the row that the click below reports as position 1.
        View row = list.getChildAt(1);
        assertEquals(View.GONE, row.findViewById(R.id.item_mix_download).getVisibility());
        // performItemClick goes through the list's item-click listener, which expands the row.
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_mix_download).getVisibility());
    }

    @Test
    public void onlyThePeriodsTheAnswerListsAreShown()
    {
        assertEquals(View.VISIBLE, find(R.id.list_view_header_year).getVisibility());
        // The remixes answer lists only the week and month periods, so the year radio button is
        // hidden.
        launch.click(R.id.meun_buttonRemixes);
        assertEquals(View.VISIBLE, find(R.id.list_view_header_week).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.list_view_header_month).getVisibility());
        assertEquals(View.GONE, find(R.id.list_view_header_year).getVisibility());
    }

    @Test
    public void requestWithoutAnswerCallsNothingAndKeepsTheSelection()
    {
        final List<JSONObject> answers = new ArrayList<>();
        // The answers collect whatever this JSONGetter hands back, so an empty list shows that its
        // callback never ran.
        JSONGetter unknownStyle = new JSONGetter(answers::add);
        unknownStyle.addParameter("styleID", "99");
        unknownStyle.setURL("https://chart.example/api/top100/get.json");
        unknownStyle.execute();
        // Style 99 gets no answer, so the selection must stay on all styles with id 0.
        Server.getInstance().refreshStyle(99);
        Launch.settle();
        assertTrue(answers.isEmpty());
        assertEquals(0, Server.getInstance().getStyleId());
        assertTrue(find(R.id.menu_buttonAllStyles).isSelected());
        assertEquals("DJs", text(R.id.view_main_titleText));

        // With the API server stopped, the month request fails and the week chart stays selected.
        launch.api.stop();
        find(R.id.list_view_header_month).performClick();
        Launch.settle();
        assertEquals("1w", Server.getInstance().getPeriod());
        assertEquals("DJs за неделю", text(R.id.view_main_smallTitleText));
        assertTrue(find(R.id.menu_buttonDJs).isSelected());
    }
}
