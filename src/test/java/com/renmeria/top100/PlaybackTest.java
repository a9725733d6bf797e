/*
 * Exercises playback through the list rows, the menu player, the player service with its media
 * session and notification, downloads behind a storage permission, and waveform image loading, all
 * under Robolectric. The playback thread runs in real time while the main looper follows
 * Robolectric's clock, so until and run advance both together in 10 ms steps. The static helpers
 * player, expand, icon, tap, until and run are shared with the playlist tests. Session.metadata is
 * static, so setUp clears it before each launch and no test sees metadata left by another.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackTest.Session.class, PlaybackTest.SessionController.class})
public class PlaybackTest
{
    /** Robolectric's AudioTrack plays all it is given at once; this one plays it with the clock. */
    @Implements(AudioTrack.class)
    public static class SoundCard extends ShadowAudioTrack
    {
        /**
         * The real track this shadow wraps, read here for its sample rate.
         */
        @RealObject private AudioTrack track;
        /**
         * played is the head position, in frames, frozen at the last pause; since is the clock
         * time of the last play, or -1 while paused.
         */
        private long played, since = -1;

        @Implementation
        protected int getPlaybackHeadPosition()
        {
            // Frames elapsed since play are the clock milliseconds times the sample rate over
            // 1000: at 44100 Hz, 200 ms gives 8820 frames. While paused nothing is added.
            long now = since < 0 ? 0 : (SystemClock.uptimeMillis() - since) * track.getSampleRate() / 1000;
            // The base shadow counts everything written as played, so taking the minimum keeps the
            // head from running ahead of the data it was given.
            return (int) Math.min(super.getPlaybackHeadPosition(), played + now);
        }

        @Implementation
        protected void play()
        {
            super.play();
            // since is set after the base play, so elapsed time counts from this moment.
            since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void native_pause()
        {
            // The position is frozen before since is cleared, because getPlaybackHeadPosition
            // reads since; in the other order played would be stored with no elapsed frames added.
            played = getPlaybackHeadPosition();
            since = -1;
        }
    }

    /** The system hands a session's metadata to its controllers; Robolectric has no system, so these do. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession
    {
        /**
         * It is static so the controller shadow, a separate object, can read what a session last
         * set. It holds only the latest value.
         */
        static MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata)
        {
            Session.metadata = metadata;
        }
    }

    @Implements(MediaController.class)
    public static class SessionController extends ShadowMediaController
    {
        @Implementation
        protected MediaMetadata getMetadata()
        {
            // Every controller returns the last metadata any session set, whichever session it
            // belongs to.
            return Session.metadata;
        }
    }

    private Launch launch;

    @Before
    public void setUp() throws Exception
    {
        Session.metadata = null;
        launch = new Launch();
    }

    @After
    public void tearDown()
    {
        launch.stop();
    }

    /** Lets the app, ExoPlayer's playback thread and the image loader run until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 500 rounds of 10 ms, about 5 s on both clocks, are allowed. The condition is
        // checked before each round, so a condition that is already true costs nothing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            run(10);
        // Asserting once more turns a timeout into a test failure instead of a silent return.
        assertTrue(condition.getAsBoolean());
    }

    /** The clock and real time move together: ExoPlayer's playback thread is real, its audio position reads both. */
    static void run(long ms) throws InterruptedException
    {
        // The time is covered in 10 ms steps rounded up: run(25) takes three steps, 30 ms.
        for (long t = 0; t < ms; t += 10) {
            // Looper time goes first and the real sleep follows, so both posted work and the real
            // playback thread move 10 ms per step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The expanded row's player of the mix in the list, or null. */
    static AudioPlayerView player(ListView list, Mix mix)
    {
        // Only rows on screen are children of the list, so a mix scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            AudioPlayerView player = list.getChildAt(i).findViewById(R.id.item_mix_child_audio_player);
            // isShown leaves out a player in a collapsed row that is still laid out. The mix is
            // matched with equals, not by identity.
            if (player != null && player.isShown() && mix.equals(player.getMix()))
                return player;
        }
        return null;
    }

    static AudioPlayerView expand(ListView list, int position)
    {
        // The child index is the adapter position less the first visible one: position 3 with
        // first visible 1 is child 2. The click goes through performItemClick, as a tap on the row
        // would.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        // Gives null when the click did not leave that mix's player shown.
        return player(list, (Mix) list.getItemAtPosition(position));
    }

    static int icon(View player)
    {
        ImageView button = player.findViewById(R.id.audio_player_play_button);
        // Reads which resource the button's drawable was made from, such as R.drawable.play or
        // R.drawable.pause, so the play state is checked by its icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    static void tap(View view, float share)
    {
        // share is a fraction of the width: 0.25 on a 400 px view taps at x 100, at y 10. A down
        // and an up at the same point make a tap.
        float x = view.getWidth() * share;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private ListView list(int id)
    {
        // Only the top screen is searched, so this must run after the screen holding that list is
        // pushed.
        return launch.top().findViewById(id);
    }

    @Test
    public void playButtonPlaysPausesAndSeeksTheMixShownEverywhere() throws Exception
    {
        // At launch the top screen is the featured one, and its list carries the suggested list
        // id.
        ListView list = list(R.id.view_suggested_expandListView);
        Mix mix = (Mix) list.getItemAtPosition(1);
        AudioPlayerView row = expand(list, 1);
        ImageView waveform = row.findViewById(R.id.audio_player_waveform);
        NotificationManager notifications = launch.activity.getSystemService(NotificationManager.class);
        row.findViewById(R.id.audio_player_play_button).performClick();
        // The pause icon shows that playback began. The service, the history and the menu player
        // must then all point at this same mix.
        until(() -> icon(row) == R.drawable.pause);
        AudioPlayerService2 service = AudioPlayerService2.getInstance();
        assertSame(mix, service.getMix());
        assertTrue(service.isPlaying());
        // The played mix goes to the front of the history.
        assertEquals(mix, History.getInstance().getMixes().get(0));
        assertEquals(View.VISIBLE, launch.activity.findViewById(R.id.menu_player).getVisibility());
        assertEquals(mix.title, ((TextView) launch.activity.findViewById(R.id.menu_audio_player_title)).getText());

        // Paused before the 3 s mix can end, while the images arrive.
        row.findViewById(R.id.audio_player_play_button).performClick();
        until(() -> icon(row) == R.drawable.play && !service.isPlaying()
                && waveform.getDrawable() instanceof BitmapDrawable drawable && drawable.getBitmap() != null
                && shadowOf(notifications).size() == 1
                && shadowOf(notifications).getAllNotifications().get(0).getLargeIcon() != null);
        // The loaded waveform bitmap must be as wide as the view showing it.
        assertEquals(waveform.getWidth(), ((BitmapDrawable) waveform.getDrawable()).getBitmap().getWidth());
        // The app must log the waveform URL under the TOP100 tag.
        assertTrue(ShadowLog.getLogsForTag("TOP100").stream().anyMatch(log -> log.msg.equals(mix.waveformURL)));
        // The session shadow captured what the service set. Its title, author and artwork URL must
        // match the mix, and so must the notification's title and text.
        MediaMetadata metadata = Session.metadata;
        assertEquals(mix.title, metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertEquals(mix.author.title, metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals(mix.avatarURL, metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(mix.title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(mix.author.title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // While paused, a tap half-way along the row's waveform seeks to 0.5, and a tap at a
        // quarter of the menu player's waveform seeks the same service to 0.25, each within 0.01.
        tap(waveform, 0.5f);
        assertEquals(0.5f, service.getFraction(), 0.01f);
        tap(launch.activity.findViewById(R.id.menu_audio_player).findViewById(R.id.audio_player_waveform), 0.25f);
        assertEquals(0.25f, service.getFraction(), 0.01f);
        // Gives the views 400 ms on both clocks to take up the new position.
        run(400);
        // Drawing into a fresh bitmap records the row's canvas calls for the shadow to report.
        Canvas canvas = new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888));
        row.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // The first line starts a quarter of the way across the waveform, to match the 0.25 seek:
        // with left 20 and width 400 that is x 120. The first rectangle ends at the waveform's
        // right edge. Both are checked within 2 px.
        assertEquals(waveform.getLeft() + waveform.getWidth() / 4f, drawn.getDrawnLine(0).startX, 2);
        assertEquals(waveform.getRight(), drawn.getDrawnRect(0).right, 2);
    }

    @Test
    public void playingNowAndLogoBringBackTheScreenScrolledToTheMix() throws Exception
    {
        // A 0 means staying on the featured screen shown at launch; any other entry clears the
        // stack and pushes that menu button's screen. lists[i] is the list id on that screen.
        int[] menu = {0, R.id.menu_buttonMixes, R.id.menu_buttonSuggested, R.id.menu_buttonHistory};
        int[] lists = {R.id.view_suggested_expandListView, R.id.view_main_expandListView,
                R.id.view_suggested_expandListView, R.id.view_history_expandListView};
        for (int i = 0; i < menu.length; i++) {
            if (menu[i] != 0) {
                launch.activity.getContent().popAllNotAnimated();
                launch.click(menu[i]);
                run(100);
            }
            ListView list = list(lists[i]);
            Class<?> screen = launch.top().getClass();
            Mix mix = expand(list, 3).getMix();
            player(list, mix).findViewById(R.id.audio_player_play_button).performClick();
            // Pausing at once keeps the mix current without letting it end during the loop.
            AudioPlayerService2.getInstance().pause();
            // Round 0 returns through the playing-now button and round 1 through the logo intent,
            // both starting from the DJs screen.
            for (int logo = 0; logo < 2; logo++) {
                launch.activity.getContent().popAllNotAnimated();
                launch.click(R.id.menu_buttonDJs);
                if (logo == 0)
                    launch.click(R.id.menu_buttonPlayingNow);
                else
                    launch.activityController.newIntent(new Intent("logo"));
                run(100);
                ListView back = list(lists[i]);
                assertSame(screen, launch.top().getClass());
                // The row clicked at list position 3 reads as expanded position 2, one lower. The
                // same row must come back expanded, with its player shown.
                assertEquals(2, ((ExpandListView) back).getExpandedPosition());
                assertNotNull(player(back, mix));
            }
        }
    }

    @Test
    public void downloadEnqueuesTheMixAsMp3InMusicAfterThePermission() throws Exception
    {
        // Clearing the static instance drops permission state kept from an earlier test.
        ReflectionHelpers.setStaticField(PermissionManager.class, "instance", null);
        ShadowDownloadManager downloads = shadowOf(launch.activity.getSystemService(DownloadManager.class));
        ListView list = list(R.id.view_suggested_expandListView);
        Mix featured = expand(list, 1).getMix();
        ImageView download = list.getChildAt(1).findViewById(R.id.item_mix_download);
        // The first round is denied and the second granted. Each click asks again, and nothing is
        // queued until the grant.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            download.performClick();
            // Nothing is queued before the answer, and the earlier denial must leave the count at
            // 0 too.
            assertEquals(0, downloads.getRequestCount());
            ShadowActivity.PermissionsRequest asked = shadowOf(launch.activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            launch.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
            // The system clears this when it hands the result over, so the next request is asked.
            ReflectionHelpers.setField(launch.activity, "mHasCurrentPermissionsRequest", false);
        }
        // Only the granted round queued a download, and the icon switches to download_red.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(R.drawable.download_red, shadowOf(download.getDrawable()).getCreatedFromResId());

        // Back drops the featured screen so that the chart can be opened from the menu.
        launch.activity.onBackPressed();
        launch.click(R.id.menu_buttonMixes);
        list = list(R.id.view_main_expandListView);
        Mix chart = expand(list, 1).getMix();
        // A title with a path separator still names a file in Music.
        chart.title = "Aurora/Live";
        list.getChildAt(1).findViewById(R.id.item_mix_download).performClick();
        // The second request carries the mix's audio URL, and its file goes to Music with the
        // slash replaced: "Aurora/Live" becomes Aurora_Live.mp3.
        assertEquals(2, downloads.getRequestCount());
        assertEquals(chart.audioURL, shadowOf(downloads.getRequest(1)).getUri().toString());
        assertTrue(shadowOf(downloads.getRequest(1)).getDestination().getPath().endsWith("/Music/Aurora_Live.mp3"));
        // The first request, from the featured list, keeps the title as given, both as the request
        // title and as the file name.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(featured.audioURL, request.getUri().toString());
        assertEquals(featured.title, request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith("/Music/" + featured.title + ".mp3"));
    }

    @Test
    public void aRecreatedActivityAsksForTheDownloadPermission() throws Exception
    {
        // Same reset as in the download test, so no earlier grant or denial carries over.
        ReflectionHelpers.setStaticField(PermissionManager.class, "instance", null);
        expand(list(R.id.view_suggested_expandListView), 1);
        list(R.id.view_suggested_expandListView).getChildAt(1).findViewById(R.id.item_mix_download).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(launch.activity).getLastRequestedPermission();
        launch.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.setField(launch.activity, "mHasCurrentPermissionsRequest", false);

        // After recreate, the new activity is read from the controller and its top screen is found
        // as the last child of its stack.
        launch.activityController.recreate();
        Launch.settle();
        MainActivity activity = launch.activityController.get();
        ListView list = activity.getContent().getChildAt(activity.getContent().getChildCount() - 1)
                .findViewById(R.id.view_suggested_expandListView);
        expand(list, 1);
        list.getChildAt(1).findViewById(R.id.item_mix_download).performClick();
        // A denial given before recreation must not stop the new activity from asking. Granting
        // then queues exactly one download on its manager.
        asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    /** A waveform image that can't be had is waited for no longer. */
    @Test
    public void aWaveformThatFailsToLoadIsNoLongerAwaited() throws Exception
    {
        // The loader listener is a static of the player view, and its listeners list holds
        // callbacks for images still awaited.
        CustomSimpleImageLoadingListener loading = ReflectionHelpers.getStaticField(AudioPlayerView.class, "listener");
        AudioPlayerView player = expand(list(R.id.view_suggested_expandListView), 1);
        // A local URL on the test API's port, which the test expects to fail.
        String missing = "http://127.0.0.1:" + launch.api.port() + "/waveform/999.png";
        player.setMix(new Mix(new JSONObject("{\"fileID\":999,\"author\":{},\"waveformURL\":\"" + missing + "\"}")));
        // The last listener added belongs to this mix. It must leave the list once loading fails,
        // within the roughly 5 s that until allows.
        Object waiting = loading.listeners.get(loading.listeners.size() - 1);
        until(() -> !loading.listeners.contains(waiting));
    }
}
