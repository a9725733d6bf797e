/*
 * Checks the featured and suggested screens against the local ChartApiServer, reusing
 * FavoritesTest's touch and list helpers. Each test makes its own Launch, so files and properties
 * can be set up before the app starts. record puts an HTTP server between the app and the API that
 * stores each request's path and form parameters in sent and forwards it unchanged. pull drags the
 * swipe-refresh layout and ends the spinner's animation by hand. tearDown stops the launch and the
 * recorder, clears the catalogue property and the singletons.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.renmeria.top100.FavoritesTest.drag;
import static com.renmeria.top100.FavoritesTest.forgetSingletons;
import static com.renmeria.top100.FavoritesTest.idle;
import static com.renmeria.top100.FavoritesTest.row;
import static com.renmeria.top100.FavoritesTest.tap;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renmeria.top100.views.DJView;
import com.renmeria.top100.views.FeaturedView;
import com.renmeria.top100.views.MainView;
import com.renmeria.top100.views.SuggestedView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Featured and suggested mixes. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedTest
{
    private Launch launch;
    private HttpServer recorder;
    /** The API requests that passed the recorder: path and form parameters. */
    private final List<Map<String, String>> sent = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // The singletons are cleared so that saved files written before a launch are read fresh.
        forgetSingletons();
    }

    @After
    public void tearDown() throws Exception
    {
        launch.stop();
        if (recorder != null)
            recorder.stop(0);
        // The catalogue property is cleared so that later tests use the default catalogue again.
        System.clearProperty("chartapi.catalogue");
        forgetSingletons();
    }

    @Test
    public void featuredSendsTheSavedIdsPagesBy20ExpandsAndOpensTheAuthor() throws Exception
    {
        // A previous run saved a favourite DJ (Kite Runner), a favourite mix and a played mix; the
        // catalogue has 25 featured mixes, so there is a second page.
        save("favorites", new ArrayList<>(List.of(new DJ(new JSONObject("{\"userID\":103}")))), new ArrayList<>(List.of(mix(1002))));
        save("history", new ArrayList<>(List.of(mix(1006))));
        // The catalogue is a temporary copy of the stub catalogue with 15 more featured mixes by
        // DJ 105, named Extra 1 to Extra 15.
        Path catalogue = Files.createTempFile("catalogue", ".txt");
        catalogue.toFile().deleteOnExit();
        StringBuilder more = new StringBuilder(Files.readString(Path.of("stubs/catalogue.txt")));
        for (int i = 1; i <= 15; i++)
            more.append("file|").append(2000 + i).append("|mixes|105|1|1|1,1,1|0,0,0|Extra ").append(i).append('\n');
        Files.writeString(catalogue, more);
        // The property has to be set before the API server starts inside Launch.
        System.setProperty("chartapi.catalogue", catalogue.toString());
        launch = new Launch();

        FeaturedView featured = (FeaturedView) launch.top();
        ListView list = featured.findViewById(R.id.view_suggested_expandListView);
        // The stand-in puts the mixes of the bookmarked DJs first: the ids went with the first page.
        assertEquals("Kite Runner Jungle Session", ((Mix) list.getItemAtPosition(1)).title);
        // One header, a first page of 20 mixes and one more trailing item, which is gone once the
        // last page is in.
        assertEquals(1 + 20 + 1, list.getCount());

        // The recorder is started now, so the next-page request is the first one it sees.
        record();
        // Scrolling to the last item makes the list ask for the next page.
        list.setSelection(list.getCount() - 1);
        Launch.settle();
        Map<String, String> next = sent.get(0);
        assertEquals("/api/top100/featured.json", next.get("path"));
        // The second page starts where the first ended: offset 20, limit 20.
        assertEquals("20", next.get("offset"));
        assertEquals("20", next.get("limit"));
        // The saved ids go with every page: DJ 103 as bookmarked, mix 1002 as bookmarked and mix
        // 1006 as listened.
        assertEquals("103", next.get("bookmarked_userIDs"));
        assertEquals("1002", next.get("bookmarked_fileIDs"));
        assertEquals("1006", next.get("listened_fileIDs"));
        // The second page brings the remaining 5 of the 25, leaving no trailing item.
        assertEquals(1 + 25, list.getCount());
        // A short page was the last: the end of the list asks no more.
        list.setSelection(list.getCount() - 1);
        Launch.settle();
        assertEquals(1, sent.size());

        // Extra 15 is the last mix of the second page, so paged rows expand and open their author
        // too.
        View row = row(list, "Extra 15");
        tap(launch.activity, row);
        assertTrue(row.findViewById(R.id.item_mix_child).isShown());
        assertEquals("Extra 15", ((AudioPlayerView) row.findViewById(R.id.item_mix_child_audio_player)).getMix().title);
        assertTrue(row.findViewById(R.id.item_mix_download).isShown());
        assertTrue(row.findViewById(R.id.item_mix_favorite).isShown());
        tap(launch.activity, row.findViewById(R.id.item_mix_author));
        Launch.settle();
        assertEquals(105, ((DJView) launch.top()).getDJ().id);

        // Back from the DJ screen returns to the featured screen after its animation.
        launch.activity.onBackPressed();
        idle();
        assertTrue(launch.top() instanceof FeaturedView);
        tap(launch.activity, featured.findViewById(R.id.view_suggested_back));
        // The featured screen's back button pops it, leaving only the main screen on the stack.
        assertEquals(1, launch.activity.getContent().getSize());
        assertTrue(launch.top() instanceof MainView);
    }

    @Test
    public void suggestedFillsFromRecommendAndAPullAsksAgainWithTheNextRetry() throws Exception
    {
        launch = new Launch();
        launch.activity.findViewById(R.id.menu_buttonSuggested).performClick();
        Launch.settle();
        SuggestedView suggested = (SuggestedView) launch.top();
        ListView list = suggested.findViewById(R.id.view_suggested_expandListView);
        // One header and the 16 mixes of the recommend answer.
        assertEquals(1 + 16, list.getCount());
        // Position 5, after the header, is the fifth mix, held for comparison after the pull.
        String fifth = ((Mix) list.getItemAtPosition(5)).title;

        record();
        SwipeRefreshLayout refresh = suggested.findViewById(R.id.view_suggested_swipeRefreshLayout);
        pull(refresh);
        Launch.settle();
        Map<String, String> again = sent.get(0);
        assertEquals("/api/top100/recommend.json", again.get("path"));
        // A pull sends the next retry and starts again at offset 0.
        assertEquals("1", again.get("retry"));
        assertEquals("0", again.get("offset"));
        // Retry 1 moves the stand-in's answer on by one page (20 of 16 mixes: 4).
        assertFalse(refresh.isRefreshing());
        assertEquals(1 + 16, list.getCount());
        // The answer shifts by 4 in a list of 16, so the fifth mix moves up to the first row,
        // which is child 1 under the header.
        assertEquals(fifth, ((TextView) list.getChildAt(1).findViewById(R.id.item_mix_title)).getText());
    }

    /** A pull while the first page is on its way shows the pulled page alone. */
    @Test
    public void aPullWhileThePageLoadsShowsThePulledPageAlone() throws Exception
    {
        launch = new Launch();
        List<Runnable> requests = new ArrayList<>();
        // The tasks are only collected, which replaces Launch's counting executor, so both
        // requests stay pending until they are run below.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        launch.activity.findViewById(R.id.menu_buttonSuggested).performClick();
        idle();
        SuggestedView suggested = (SuggestedView) launch.top();
        pull(suggested.findViewById(R.id.view_suggested_swipeRefreshLayout));
        // Two requests are pending: the first page of the suggested screen and the pull.
        assertEquals(2, requests.size());
        // Running them in order makes the first page's answer arrive before the pulled one.
        requests.forEach(Runnable::run);
        Launch.settle();
        // Only the pulled page's 16 mixes are shown, not 32.
        assertEquals(1 + 16, ((ListView) suggested.findViewById(R.id.view_suggested_expandListView)).getCount());
    }

    /** Pulls the list down until it refreshes. */
    private void pull(SwipeRefreshLayout refresh) throws Exception
    {
        // A downward drag by the layout's full height starts a refresh.
        drag(launch.activity, refresh, 0, refresh.getHeight());
        assertTrue(refresh.isRefreshing());
        // Robolectric runs view animations without drawing, so the spinner's View.onAnimationEnd,
        // which Android calls from draw once the pull's animation ends, is called here.
        Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        circle.setAccessible(true);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(circle.get(refresh));
    }

    /** Sends the app's further API requests through a recorder that forwards them to the stand-in. */
    private void record() throws Exception
    {
        // The recorder forwards to the API server that Launch started.
        String api = "http://127.0.0.1:" + launch.api.port();
        // Port 0 lets the system choose a free loopback port.
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> request = new HashMap<>();
            request.put("path", exchange.getRequestURI().getPath());
            // The form body is split on & and each side of the first = is URL-decoded as UTF-8, so
            // "offset=20&limit=20" gives offset 20 and limit 20.
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&"))
                if (pair.contains("="))
                    request.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
            sent.add(request);
            // The forwarded request keeps the path and query and the same body and content type.
            HttpURLConnection forward = (HttpURLConnection) new URL(api + exchange.getRequestURI()).openConnection();
            forward.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            forward.setDoOutput(true);
            try (OutputStream out = forward.getOutputStream()) {
                out.write(body);
            }
            byte[] answer = forward.getInputStream().readAllBytes();
            // The API server's status code and body are returned to the app unchanged.
            exchange.sendResponseHeaders(forward.getResponseCode(), answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        recorder.start();
        // The app is pointed at the recorder instead of the API server from here on.
        System.setProperty("top100.api", "http://127.0.0.1:" + recorder.getAddress().getPort());
    }

    private static Mix mix(int id) throws Exception
    {
        // An empty author object is enough to build the mix the saved files need.
        return new Mix(new JSONObject("{\"fileID\":" + id + ",\"author\":{}}"));
    }

    /** Writes the objects to the app's private file as the app saves it. */
    private static void save(String file, Object... objects) throws Exception
    {
        // Mode 0 opens the app's private file and replaces anything it held.
        try (ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(file, 0))) {
            for (Object object : objects)
                out.writeObject(object);
        }
    }
}
