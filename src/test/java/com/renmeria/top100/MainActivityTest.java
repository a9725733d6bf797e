/*
 * Checks, under Robolectric, the screen stack a fresh launch builds and that each menu button
 * pushes its own screen onto it. Each test gets a new launch in setUp, which tearDown stops, so no
 * stack or player state carries over from one test to the next.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.renmeria.top100.views.FavoriteView;
import com.renmeria.top100.views.FeaturedView;
import com.renmeria.top100.views.HistoryView;
import com.renmeria.top100.views.InfoView;
import com.renmeria.top100.views.MainView;
import com.renmeria.top100.views.SuggestedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private Launch launch;

    @Before
    public void setUp() throws Exception
    {
        launch = new Launch();
    }

    @After
    public void tearDown()
    {
        launch.stop();
    }

    @Test
    public void startShowsTheFeaturedScreenOverTheChart()
    {
        // At launch the stack holds exactly two screens, with the chart at the bottom and the
        // featured screen over it, and the player service already exists.
        ViewStack content = launch.activity.getContent();
        assertEquals(2, content.getSize());
        assertTrue(content.getChildAt(0) instanceof MainView);
        assertTrue(content.getChildAt(1) instanceof FeaturedView);
        assertNotNull(AudioPlayerService2.getInstance());
        assertTrue(launch.texts().contains("Nova Pulse — Orbit"));
    }

    @Test
    public void menuButtonsPushTheirScreens()
    {
        int[] buttons = {R.id.menu_buttonInfo, R.id.menu_buttonFavorite, R.id.menu_buttonHistory,
                R.id.menu_buttonSuggested, R.id.menu_buttonFeatured};
        Class<?>[] screens = {InfoView.class, FavoriteView.class, HistoryView.class,
                SuggestedView.class, FeaturedView.class};
        ViewStack content = launch.activity.getContent();
        // No screen is popped between clicks, so the stack grows by one each time: it starts at 2,
        // the first click makes 3 and the fifth makes 7, while screens[i] names what buttons[i]
        // must push.
        for (int i = 0; i < buttons.length; i++) {
            launch.activity.findViewById(buttons[i]).performClick();
            Launch.settle();
            assertEquals(screens[i], launch.top().getClass());
            assertEquals(3 + i, content.getSize());
        }
    }
}
