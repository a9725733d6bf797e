/*
 * Covers AudioPlayerService2 as Launch starts and binds it: the media browser root and
 * subscriptions, stopping through a dismissed notification, its binders, task removal, a recreated
 * activity and the analytics log. setUp keeps the service instance Launch built, so tests act on
 * the same object the activity is bound to. tapFirstFeatured drives playback from the featured
 * screen through PlaybackTest.icon and PlaybackTest.until, and notifications reads the shadow of
 * the notification manager to count what is posted.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Media browser, service life and analytics. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    private Launch launch;
    private AudioPlayerService2 service;

    @Before
    public void setUp() throws Exception
    {
        launch = new Launch();
        service = launch.serviceController.get();
    }

    @After
    public void tearDown()
    {
        launch.stop();
    }

    /** Taps the first featured row, then its player's button (play, or pause once playing), and waits for the button to change. */
    private void tapFirstFeatured() throws InterruptedException
    {
        ListView list = launch.activity.findViewById(R.id.view_suggested_expandListView);
        // getChildAt counts visible children, so using the header count as index picks the first
        // data row only while the list shows its top.
        int position = list.getHeaderViewsCount();
        View row = list.getChildAt(position);
        // A collapsed row is expanded first so its play button is on screen; an expanded row is
        // left as is, so a second call taps the same button again.
        if (row.findViewById(R.id.item_mix_child).getVisibility() != View.VISIBLE) {
            list.performItemClick(row, position, position);
            Launch.settle();
        }
        // The icon is read before the tap and awaited until it differs, so the method returns only
        // once the tap took effect.
        int icon = PlaybackTest.icon(row);
        row.findViewById(R.id.audio_player_play_button).performClick();
        PlaybackTest.until(() -> PlaybackTest.icon(row) != icon);
    }

    private ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void mediaBrowserConnectsAndOffersOnlyAnEmptyRoot() throws Exception
    {
        AudioPlayerConnection connection = AudioPlayerConnection.getInstance(null, null);
        Field field = AudioPlayerConnection.class.getDeclaredField("mediaBrowser");
        field.setAccessible(true);
        MediaBrowserCompat browser = (MediaBrowserCompat) field.get(connection);
        assertTrue(browser.isConnected());
        assertEquals(service.getSessionToken(), browser.getSessionToken());
        assertNotNull(connection.getTransportControls());
        // The app's own connection gets media_root_id, while a request from another package name
        // gets empty_root_id.
        assertEquals("media_root_id", browser.getRoot());
        assertEquals("empty_root_id", service.onGetRoot("org.example.other", 0, null).getRootId());

        List<String> answers = new ArrayList<>();
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children)
            {
                answers.add(parentId + " " + children.size());
            }

            @Override
            public void onError(String parentId)
            {
                answers.add(parentId + " error");
            }
        };
        browser.subscribe("media_root_id", callback);
        browser.subscribe("other_id", callback);
        // settle delivers both answers: the root reports zero children and any other parent id
        // reports an error.
        Launch.settle();
        assertEquals(List.of("media_root_id 0", "other_id error"), answers);
    }

    @Test
    public void dismissingThePausedNotificationStopsTheService() throws Exception
    {
        // The first tap plays and the second pauses, so the notification dismissed below is the
        // paused one.
        tapFirstFeatured();
        tapFirstFeatured();
        assertFalse(service.isPlaying());
        // A player event after the dismissal posts the notification again, as on Android: the
        // player is let finish its work first. Its thread is checked before the main looper
        // takes what that thread has sent, so a load it has started shows as loading.
        ExoPlayer player = ReflectionHelpers.getField(service, "exoPlayer");
        // At most 500 rounds with 10 ms sleeps; the loop ends once the playback thread had nothing
        // queued before the settle and the player is not loading.
        for (int i = 0; i < 500; i++) {
            boolean idle = shadowOf(player.getPlaybackLooper()).isIdle();
            Launch.settle();
            if (idle && !player.isLoading())
                break;
            Thread.sleep(10);
        }
        Notification notification = notifications().getAllNotifications().get(0);
        // deleteIntent is the PendingIntent sent when a notification is dismissed, so sending it
        // acts as the dismissal.
        notification.deleteIntent.send();
        Launch.settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(AudioPlayerService2.getInstance());
        assertEquals(0, notifications().size());

        // Android then destroys it, and its player and position loop end with it.
        int[] ticks = {0};
        AudioPlayerService2.Listener counter = new AudioPlayerService2.Listener() {
            public void onAudioPlayerPlay(Mix mix) {}
            public void onAudioPlayerPause(Mix mix) {}
            public void onAudioPlayerBufferUpdated(Mix mix, float fraction) {}
            public void onAudioPlayerPositionChanged(Mix mix, float fraction) { ticks[0]++; }
        };
        AudioPlayerService2.addListener(counter);
        launch.serviceController.destroy();
        // The clock moves one second after destroy; a position loop still running would post ticks
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ticks[0]);
        Thread playback = player.getPlaybackLooper().getThread();
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void aBrowserBindAfterAPlainOneGetsTheBrowsersBinder() throws Exception
    {
        ServiceController<AudioPlayerService2> other = Robolectric.buildService(AudioPlayerService2.class).create();
        // A second instance, apart from the bound one, is first bound with a plain intent; the
        // browser bind that follows must still get the media browser binder, told by its interface
        // descriptor.
        other.get().onBind(new Intent(launch.activity, AudioPlayerService2.class));
        IBinder browser = other.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE));
        assertEquals("android.service.media.IMediaBrowserService", browser.getInterfaceDescriptor());
        other.destroy();
    }

    @Test
    public void removingTheTaskHidesTheNotificationAndStopsPlayback() throws Exception
    {
        tapFirstFeatured();
        Field field = AudioPlayerService2.class.getDeclaredField("exoPlayer");
        field.setAccessible(true);
        Player player = (Player) field.get(service);
        // Playback must be under way, playWhenReady with a non-idle state, and its notification
        // posted before the task is removed.
        assertTrue(player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_IDLE);
        assertEquals(1, notifications().size());
        service.onTaskRemoved(new Intent(launch.activity, MainActivity.class));
        Launch.settle();
        assertEquals(0, notifications().size());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void recreatedActivityGetsThePlayingMixInItsMenuPlayer() throws Exception
    {
        tapFirstFeatured();
        Application application = RuntimeEnvironment.getApplication();
        // Clearing the started services makes getNextStartedService below return the start sent by
        // the recreated activity, not the one Launch used.
        shadowOf(application).clearStartedServices();
        launch.activityController.recreate();
        MainActivity activity = launch.activityController.get();
        assertTrue(activity != launch.activity);
        // The new activity's menu player stays GONE until the service's start command reaches it.
        assertEquals(View.GONE, activity.findViewById(R.id.menu_player).getVisibility());
        // Android delivers the new activity's startService to the running service.
        launch.serviceController.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        Launch.settle();
        // The stand-in's mixes last 3 s and the clock moves while recreating, so the mix playing
        // now may be a later one of the playlist.
        Mix mix = service.getMix();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_player).getVisibility());
        assertEquals(mix.title,
                ((TextView) activity.findViewById(R.id.menu_audio_player_title)).getText().toString());
        AudioPlayerView player = activity.findViewById(R.id.menu_audio_player);
        assertEquals(mix, player.getMix());
        assertNotNull(player.getState());
    }

    @Test
    public void analyticsActivateOnStartAndSessionsFollowTheActivity()
    {
        assertEquals("activate YOUR_APPMETRICA_API_KEY", ShadowLog.getLogsForTag("YandexMetrica").get(0).msg);
        // Pausing and stopping ends the Flurry session and starting again opens a new one, so
        // three entries follow in this order.
        launch.activityController.pause().stop();
        launch.activityController.start().resume();
        List<String> sessions = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
            sessions.add(item.msg);
        assertEquals(List.of("onStartSession YOUR_FLURRY_API_KEY", "onEndSession",
                "onStartSession YOUR_FLURRY_API_KEY"), sessions);
    }
}
