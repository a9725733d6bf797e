/*
 * Checks playlist behaviour: moving on to the next mix when one ends, stepping forward and back
 * with wraparound, playing again after the list's last mix has ended, and returning to a mix
 * through playing-now on a DJ's all-mixes screen. It reuses PlaybackTest's static helpers. Every
 * test except the last works on the featured screen's list, which sits at index 1 of the stack at
 * launch.
 */
package com.renmeria.top100;

import static com.renmeria.top100.PlaybackTest.expand;
import static com.renmeria.top100.PlaybackTest.icon;
import static com.renmeria.top100.PlaybackTest.player;
import static com.renmeria.top100.PlaybackTest.run;
import static com.renmeria.top100.PlaybackTest.tap;
import static com.renmeria.top100.PlaybackTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private Launch launch;
    private ListView list;

    @Before
    public void setUp() throws Exception
    {
        launch = new Launch();
        list = launch.activity.getContent().getChildAt(1).findViewById(R.id.view_suggested_expandListView);
    }

    @After
    public void tearDown()
    {
        launch.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void atAMixsEndTheNextPlaysAndTheHeardShareIsKept() throws Exception
    {
        // Position 2 holds the mix that follows the one expanded at 1.
        Mix second = (Mix) list.getItemAtPosition(2);
        AudioPlayerView row = expand(list, 1);
        View button = row.findViewById(R.id.audio_player_play_button);
        button.performClick();
        until(() -> icon(row) == R.drawable.pause);
        button.performClick();
        // A first play and pause leave no last-played file behind.
        assertFalse(new File(launch.activity.getFilesDir(), "last").exists());

        // Seeking to 90% and resuming lets the mix end soon so the next one starts. The wait also
        // needs the next mix at least 40% through and its player shown in the list.
        tap(row.findViewById(R.id.audio_player_waveform), 0.9f);
        button.performClick();
        AudioPlayerService2 service = AudioPlayerService2.getInstance();
        until(() -> service.getMix() == second && service.getFraction() >= 0.4f && player(list, second) != null);
        // The expansion follows the playing mix: expanded position 1 is list position 2.
        assertEquals(1, ((ExpandListView) list).getExpandedPosition());
        assertEquals(R.drawable.pause, icon(player(list, second)));
        assertEquals(second.title, ((TextView) launch.activity.findViewById(R.id.menu_audio_player_title)).getText());

        // Moving on from the second mix records it. The file holds a serialized list whose last
        // entry has this mix's id and a heard share near 0.5, within 0.15.
        player(list, second).getPlaylist().playNext(second);
        List<LastPlayed.Entry> last = (List<LastPlayed.Entry>) new ObjectInputStream(launch.activity.openFileInput("last")).readObject();
        assertEquals(second.id, last.get(last.size() - 1).id);
        assertEquals(0.5f, last.get(last.size() - 1).duration, 0.15f);
    }

    @Test
    public void playNextAndPlayPrevStepAndWrapAround() throws Exception
    {
        Playlist playlist = expand(list, 1).getPlaylist();
        List<Mix> mixes = playlist.getMixes();
        Mix first = mixes.get(0), second = mixes.get(1), last = mixes.get(mixes.size() - 1);
        // Prev from the first mix wraps to the last, and next from the last wraps to the first; in
        // between, each steps by one.
        playlist.playPrev(first);
        assertSame(last, AudioPlayerService2.getInstance().getMix());
        playlist.playNext(last);
        assertSame(first, AudioPlayerService2.getInstance().getMix());
        playlist.playNext(first);
        assertSame(second, AudioPlayerService2.getInstance().getMix());
        playlist.playPrev(second);
        assertSame(first, AudioPlayerService2.getInstance().getMix());
    }

    /** The end of the list hides the notification; the service stays for the next play. */
    @Test
    public void afterTheListsLastMixEndsAnotherMixPlays() throws Exception
    {
        Playlist playlist = expand(list, 1).getPlaylist();
        // Prev from the first mix starts the list's last mix. The seek to 90% then lets it end
        // with no mix after it, and the play icon returns.
        playlist.playPrev(playlist.getMixes().get(0));
        AudioPlayerView menuPlayer = launch.activity.findViewById(R.id.menu_audio_player);
        until(() -> icon(menuPlayer) == R.drawable.pause);
        tap(menuPlayer.findViewById(R.id.audio_player_waveform), 0.9f);
        until(() -> icon(menuPlayer) == R.drawable.play);

        // A fresh expand and play must start playback again on the same service.
        AudioPlayerView row = expand(list, 2);
        row.findViewById(R.id.audio_player_play_button).performClick();
        until(() -> icon(row) == R.drawable.pause);
        assertSame(row.getMix(), AudioPlayerService2.getInstance().getMix());
    }

    @Test
    public void playingNowScrollsAllMixesToTheMix() throws Exception
    {
        launch.activity.onBackPressed();
        launch.click(R.id.menu_buttonDJs);
        ListView djs = launch.activity.findViewById(R.id.view_main_listView);
        int aurora = 1;
        // The scan starts at position 1 and stops at the DJ whose id is 101.
        while (((DJShort) djs.getItemAtPosition(aurora)).id != 101)
            aurora++;
        // The row id passed is one below the position.
        djs.performItemClick(djs.getChildAt(aurora), aurora, aurora - 1);
        Launch.settle();
        launch.click(R.id.dj_top_view_top_mixes_all_layout);
        run(100);
        ListView all = launch.activity.findViewById(R.id.view_all_mixes_listView);
        // Plays the mix in the third row on screen, then pauses it so it stays current.
        all.getChildAt(2).findViewById(R.id.audio_player_play_button).performClick();
        AudioPlayerService2.getInstance().pause();
        launch.activity.getContent().popAllNotAnimated();
        // A screen whose physical dots per inch are not those of its density.
        DisplayMetrics metrics = launch.activity.getResources().getDisplayMetrics();
        // An offset worked out from xdpi would differ threefold from one worked out from density,
        // and the assert below expects density.
        metrics.xdpi = 3 * metrics.densityDpi;
        launch.click(R.id.menu_buttonPlayingNow);
        // 1000 ms on both clocks lets the return and its scroll finish.
        run(1000);
        all = launch.activity.findViewById(R.id.view_all_mixes_listView);
        // The mix at position 2 must be selected, with its row's top 60 dp down the list: at
        // density 2 that is 120 px.
        assertEquals(2, all.getSelectedItemPosition());
        assertEquals(Math.round(60 * metrics.density), all.getChildAt(2 - all.getFirstVisiblePosition()).getTop());
    }
}
