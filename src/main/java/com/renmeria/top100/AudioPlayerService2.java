/*
 * Runs the app's background audio playback: an ExoPlayer inside a media session, with a player
 * notification, exposed to the app's own activity through a static instance and a bind connection.
 * Connect starts and binds the service, and onCreate builds the session, player, notification and
 * image loader, then starts a 300 ms loop that pushes position and buffer fractions to the weakly
 * held listeners. play loads a Mix's whole Playlist as one media source, and PlayerListener maps
 * player events back to the current Mix, refreshing metadata and telling listeners. The static
 * menu views set by setMenu must exist before play or RefreshMetadata runs. Listened fractions of
 * at least 0.3 go to LastPlayed.
 */
package com.renmeria.top100;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.util.Consumer;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A MediaBrowserServiceCompat whose browsing tree is always empty, so the service mainly hosts the
 * session and the player.
 */
public class AudioPlayerService2 extends MediaBrowserServiceCompat {
    /**
     * These root ids are returned by onGetRoot, and onLoadChildren answers only MY_MEDIA_ROOT_ID,
     * with an empty list.
     */
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    /**
     * mix is the item now loaded in the player, while playlist and controller are kept from the
     * last play call for item transitions and restoreView.
     */
    private Mix mix;
    private Playlist playlist;
    private Controller controller;
    private PlayerListener playerListener;

    /**
     * This is the service's own flag, set by play and pause and overwritten by onIsPlayingChanged,
     * where buffering also counts as playing.
     */
    private boolean playing;

    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;

    private AudioPlayerNotification2 notificationManager;
    private ExoPlayer exoPlayer;
    /**
     * It tracks whether startForeground is in effect, so notification callbacks neither start nor
     * stop foreground twice.
     */
    private boolean isForegroundService;

    /**
     * This is the player position in ms where the current listening stretch began, and the
     * listened fraction in play and pause is measured from it. seek and item transitions reset it.
     */
    private long playingStartPosition;
    private float seekFraction = -1;

    /**
     * A mutable copy of the current mix's cover art, filled in asynchronously by play, or null
     * when the loader returned no bitmap.
     */
    private Bitmap mixImage;


    /**
     * Position and buffer callbacks arrive every 300 ms from updatePosition, and play/pause
     * callbacks come from player events and play errors.
     */
    public interface Listener{
        void onAudioPlayerPlay(Mix mix);
        void onAudioPlayerPause(Mix mix);
        void onAudioPlayerBufferUpdated(Mix mix, float fraction);
        void onAudioPlayerPositionChanged(Mix mix, float fraction);
    }

    /**
     * Wraps the browser service's IBinder and forwards each IBinder call shown to it, adding
     * getService so an in-process client can reach the service object directly.
     */
    public class AudioPlayerBinder implements IBinder
    {
        /**
         * This is null when super.onBind returned null, and onBind then builds a fresh wrapper on
         * the next bind.
         */
        private IBinder binder;

        AudioPlayerBinder(IBinder binder) {
            this.binder = binder;
        }

        public AudioPlayerService2 getService() {
            return AudioPlayerService2.this;
        }

        @Override
        public String getInterfaceDescriptor() throws RemoteException {
            return binder.getInterfaceDescriptor();
        }

        @Override
        public boolean pingBinder() {
            return binder.pingBinder();
        }

        @Override
        public boolean isBinderAlive() {
            return binder.isBinderAlive();
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return binder.queryLocalInterface(descriptor);
        }

        @Override
        public void dump(FileDescriptor fd, String[] args) throws RemoteException {
            binder.dump(fd, args);
        }

        @Override
        public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
            binder.dumpAsync(fd, args);
        }

        // Hidden in the SDK, abstract in the platform classes this builds against.
        public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                android.os.ShellCallback callback, ResultReceiver resultReceiver) throws RemoteException {
            binder.shellCommand(in, out, err, args, callback, resultReceiver);
        }

        @Override
        public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return binder.transact(code, data, reply, flags);
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            binder.linkToDeath(recipient, flags);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return binder.unlinkToDeath(recipient, flags);
        }

    }

    /**
     * Weak references keep registration from holding listeners alive, and ForEachListener skips
     * cleared entries without removing them from the list.
     */
    private static ArrayList<WeakReference<Listener>> listeners = new ArrayList<>();

    /**
     * Set only by setMenu. play and RefreshMetadata use these without null checks, so setMenu must
     * run before anything is played.
     */
    private static ViewGroup menuPlayerLayout;
    private static TextView menuPlayerTitle;
    private static AudioPlayerView menuPlayerView;

    /**
     * The handler and runnable drive the updatePosition loop, which re-posts itself every 300 ms
     * until onDestroy removes it.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * Set by onCreate and onServiceConnected, and cleared on disconnect or when the user dismisses
     * the notification.
     */
    private static AudioPlayerService2 instance;

    /**
     * The cast to AudioPlayerBinder only holds because the client runs in the same process and
     * onBind returns that wrapper.
     */
    private static ServiceConnection connection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            Log.d("TOP100", "service onServiceDisconnected");
            instance = null;
        }

        public void onServiceConnected(ComponentName name, IBinder boundService) {
            Log.d("TOP100", "service onServiceConnected");
            instance = ((AudioPlayerService2.AudioPlayerBinder) boundService).getService();
        }
    };

    /**
     * Walks the shared list directly, so a listener must not add or remove listeners from inside a
     * callback.
     */
    private static void ForEachListener(Consumer<Listener> consumer)
    {
        for(WeakReference<Listener> weakReference : listeners) {
            Listener listener = weakReference.get();
            if(listener != null)
                consumer.accept(listener);
        }
    }

    /**
     * This is cached across binds so every in-process client gets the same wrapper.
     */
    private AudioPlayerBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("TOP100", "service onCreate");

        // The app's launch intent makes tapping the session's activity, for example from the
        // notification, reopen the app.
        Intent sessionIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        PendingIntent sessionActivityPendingIntent = PendingIntent.getActivity(
                this,0,
                sessionIntent,
                PendingIntent.FLAG_IMMUTABLE);

        mediaSession = new MediaSessionCompat(this, "AudioPlayerService");
        mediaSession.setSessionActivity(sessionActivityPendingIntent);
        mediaSession.setActive(true);

        // Hands the session token to the browser service so that connecting MediaBrowser clients
        // receive it.
        setSessionToken(mediaSession.getSessionToken());

        // The notification listener moves the service into and out of the foreground as the
        // notification becomes ongoing or not.
        notificationManager = new AudioPlayerNotification2(this,
                mediaSession.getSessionToken(),
                new PlayerNotificationListener());


        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // The preparer advertises prepare actions, but each of its callbacks does nothing.
        mediaSessionConnector.setPlaybackPreparer(new PlaybackPreparer());

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();

        // Passing true makes ExoPlayer handle audio focus, and handleAudioBecomingNoisy pauses
        // playback when the output becomes noisy, such as when headphones are unplugged.
        exoPlayer = new SimpleExoPlayer.Builder(this).setAudioAttributes(audioAttributes, true).setHandleAudioBecomingNoisy(true).build();

        playerListener = new PlayerListener();
        exoPlayer.addListener(playerListener);

        // Shows the notification right away, before any mix is loaded.
        notificationManager.showNotificationForPlayer(exoPlayer);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true).build();

        // Cover art is loaded one at a time on a single thread, with one cached size per image and
        // disk file names that come from MyFileNameGenerator.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(1)
                .defaultDisplayImageOptions(defaultOptions)
                .discCacheFileNameGenerator(new MyFileNameGenerator())
                .build();
        ImageLoader.getInstance().init(config);

        // Handler() binds to the looper of the calling thread, which is the main thread in
        // onCreate, so listener callbacks arrive on the UI thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                updatePosition();
            }
        };

        instance = this;

        // The history stores are loaded before any play call adds to them.
        LastPlayed.getInstance().load();
        History.getInstance().load();

        // The first call starts the self-reposting position loop.
        updatePosition();
    }

    /**
     * Connect's startService arrives here. If a mix is loaded and all three menu views are set,
     * the views are filled again with the mix, since they may belong to a newly created activity.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("TOP100", "service onStartCommand");
        Log.d("TOP100", "service num listeners: " + listeners.size());
        Log.d("TOP100", "service player view: " + (menuPlayerView == null ? "null" : menuPlayerView.toString() ));
        // reconnect controls to mix

        if (mix != null && menuPlayerLayout != null && menuPlayerTitle != null && menuPlayerView != null) {
            menuPlayerLayout.setVisibility(View.VISIBLE);
            menuPlayerTitle.setText(mix.title);

            menuPlayerView.setMix(mix);
            menuPlayerView.setPlaylist(playlist);
            menuPlayerView.setState(controller);
        }


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("TOP100", "service onDestroy");

        // The position loop, the player and the session end with the service.
        handler.removeCallbacks(runnable);
        // The position loop is removed first so it cannot touch the player after release.
        exoPlayer.release();
        mediaSession.release();
    }

    /**
     * Swiping the app away hides the notification and stops the player, but nothing here stops the
     * service itself.
     */
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        notificationManager.hideNotification();
        exoPlayer.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.d("TOP100", "service onBind");

        // One wrapper is reused for every bind once it wraps the browser's binder, which a plain
        // intent's bind does not get.
        if(binder == null || binder.binder == null)
            binder = new AudioPlayerBinder(super.onBind(intent));

        return binder;
    }

    /**
     * Pushes the current fractions to every live listener. For example, 50000 ms into a 200000 ms
     * track gives 0.25. The finally block re-posts even when a listener throws, so the loop keeps
     * running.
     */
    private void updatePosition() {
        try {
            final float fraction = getFraction();
            final float bufferFraction = getBufferFraction();
            // This is copied into a final local because the lambda needs an effectively final
            // value.
            final Mix currentMix = mix;

            ForEachListener(listener -> {
                listener.onAudioPlayerPositionChanged(currentMix, fraction);
                listener.onAudioPlayerBufferUpdated(currentMix, bufferFraction);
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            handler.postDelayed(runnable, 300);
        }
    }



    /**
     * fadeIn and fadeOut run the callback at once and print any exception it throws, so neither
     * changes the volume.
     */
    private void fadeIn(final Callable<Void> callback) {
        if(callback != null)
        try {
            callback.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fadeOut(final Callable<Void> callback) {
        if(callback != null)
            try {
                callback.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Publishes the mix's title, author title and avatar URL to the session and updates the menu
     * views, so mix, mix.author and both menu views must be non-null.
     */
    private void RefreshMetadata(){
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mix.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mix.author.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, mix.avatarURL)
                .build();

        // Provide the session with metadata for the item that's going to be played
        mediaSession.setMetadata(metadata);

        menuPlayerTitle.setText(mix.title);
        menuPlayerView.setMix(mix);
    }



    /**
     * Resumes the stored mix with its stored playlist and controller, and does nothing before the
     * first play.
     */
    public void play(){
        if(mix != null)
            play(mix, playlist, controller);
    }

    /**
     * Plays the given mix, or resumes it when its audioURL matches the loaded one, and updates
     * history, listened time, cover art, the menu views and the session metadata.
     */
    public void play(final Mix mix, final Playlist playlist, Controller controller){

        // History is updated on every call, including a resume of the same mix.
        History.getInstance().addMix(mix);

        // Switching away from a playing mix records how much of it was heard. For example, a
        // stretch from 30000 ms to 120000 ms of a 300000 ms track gives 0.3, which reaches the
        // threshold.
        if(playing && this.mix != null && !this.mix.audioURL.equals(mix.audioURL)){
            float duration = (float)(exoPlayer.getCurrentPosition() - playingStartPosition) / exoPlayer.getDuration();

            if(duration >= 0.3f)
                LastPlayed.getInstance().addMix(this.mix.id, duration);
            Log.d("TOP100", "stop duration " + duration);
        }

        playing = true;

        // The cover is loaded asynchronously, so mixImage can still hold the previous mix's art
        // for a short time.
        if(!mix.avatarURL.isEmpty())
            ImageLoader.getInstance().loadImage(mix.avatarURL, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    if(loadedImage == null)
                        mixImage = null;
                    else {
                        try {
                            // copy with true makes a separate mutable bitmap instead of keeping
                            // the loader's cached instance.
                            mixImage = loadedImage.copy(loadedImage.getConfig(), true);
                        }
                        catch (Exception e) {
                            Log.d("TOP100", e.toString());
                        }
                    }
                }
            });

        // playlist and controller go to the menu view before they are stored, and the title is set
        // later in RefreshMetadata.
        menuPlayerLayout.setVisibility(View.VISIBLE);
        menuPlayerView.setPlaylist(playlist);
        menuPlayerView.setState(controller);

        this.playlist = playlist;
        this.controller = controller;
        // The same mix is recognised by audioURL, not by identity, so an equal mix object only
        // resumes.
        if(this.mix == null || !this.mix.audioURL.equals(mix.audioURL)) {
            this.mix = mix;

            try {

                // The whole playlist becomes one source, and the mix's index in getMixes selects
                // its window, so that list's order must match the source's windows.
                exoPlayer.setMediaSource(playlist.getMediaSource());
                exoPlayer.seekTo(playlist.getMixes().indexOf(mix), 0);
                // playWhenReady is set before prepare so playback starts as soon as the player is
                // ready.
                exoPlayer.setPlayWhenReady(true);
                exoPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TOP100", "MediaPlayer.setDataSource failed");
            }
        }
        else{
            exoPlayer.play();
        }

        // After a fresh load this is the 0 ms just sought to, and on resume it is the paused
        // position.
        playingStartPosition = exoPlayer.getCurrentPosition();

        Log.d("TOP100", "playingStartPosition " + playingStartPosition);

        RefreshMetadata();
    }
    /**
     * Does nothing when not playing. Otherwise it pauses and records the fraction heard since
     * playingStartPosition when that fraction is at least 0.3.
     */
    public void pause(){
        if(!playing)
            return;

        playing = false;

        fadeOut(new Callable<Void>() {
            @Override
            public Void call() {
                exoPlayer.pause();
                return null;
            }
        });
        float duration = (float)(exoPlayer.getCurrentPosition() - playingStartPosition) / exoPlayer.getDuration();

        if(duration >= 0.3f)
            LastPlayed.getInstance().addMix(mix.id, duration);

        Log.d("TOP100", "stop duration " + duration);
    }
    /**
     * Maps a fraction onto the duration, so 0.5 of 240000 ms seeks to 120000 ms. Setting
     * playWhenReady from playing keeps a paused player paused.
     */
    public void seek(float fraction) {
        long position = (int)(exoPlayer.getDuration() * fraction);
        exoPlayer.setPlayWhenReady(playing);
        exoPlayer.seekTo(position);

        // Resetting the start means a jump forward is not counted as time listened.
        playingStartPosition = position;
        Log.d("TOP100", "playingStartPosition " + playingStartPosition);
    }
    public boolean isPlaying(){
        return playing;
    }
    public Mix getMix() {
        return mix;
    }
    /**
     * This returns 0 when the duration is zero or unknown, since ExoPlayer reports an unknown
     * duration as a negative constant. getBufferFraction follows the same rule.
     */
    public float getFraction() {
        return exoPlayer.getDuration() > 0 ? (float)exoPlayer.getCurrentPosition() / (float)exoPlayer.getDuration() : 0;
    }
    public float getBufferFraction() {
        return exoPlayer.getDuration() > 0 ? (float)exoPlayer.getBufferedPosition() / (float)exoPlayer.getDuration() : 0;
    }
    /**
     * Asks the last controller to rebuild its view and scroll, without animation, to the current
     * mix.
     */
    public void restoreView(){
        if(controller != null) {
            controller.restoreView();
            controller.scrollToMix(mix, playlist, false);
        }
    }

    /**
     * There is no duplicate check, so a listener added twice gets each callback twice.
     */
    public static void addListener(Listener listener){
        listeners.add(new WeakReference<>(listener));
    }
    /**
     * Matches by identity and removes only the first match. The break right after remove stops the
     * loop from iterating over the list it just changed.
     */
    public static void removeListener(Listener listener){
        for(WeakReference<Listener> weakReference : listeners) {
            Listener item = weakReference.get();
            if(item == listener) {
                listeners.remove(weakReference);
                break;
            }
        }
    }
    public static void setMenu(ViewGroup menu, TextView title, AudioPlayerView player) {
        menuPlayerLayout = menu;
        menuPlayerTitle = title;
        menuPlayerView = player;
    }

    /**
     * startService keeps the service alive beyond the binding, and flags of 0 mean the bind itself
     * never creates the service. Both need MainActivity's instance to exist.
     */
    public static void Connect() {
        Intent serviceIntent = new Intent(MainActivity.getInstance(), AudioPlayerService2.class);
        MainActivity.getInstance().startService(serviceIntent);
        MainActivity.getInstance().bindService(serviceIntent, connection, 0);
    }

    public static void Disconnect() {
        MainActivity.getInstance().unbindService(connection);
    }

    public static AudioPlayerService2 getInstance(){
        return instance;
    }

    /**
     * Only the app's own package gets the full root, and other callers still connect but get the
     * empty root.
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        if (clientPackageName.contentEquals("com.renmeria.top100"))
            return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
        else
            return new BrowserRoot(MY_EMPTY_MEDIA_ROOT_ID, null);
    }
    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (!MY_MEDIA_ROOT_ID.equals(parentId)) {
            //  Browsing not allowed
            result.sendResult(null);
            return;
        }

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // No media items are exposed for browsing
        result.sendResult(mediaItems);


    }


    private class PlaybackPreparer implements MediaSessionConnector.PlaybackPreparer {

        @Override
        public long getSupportedPrepareActions() {
            // This bitmask is what the session advertises, though the handlers below ignore each
            // request.
            return PlaybackStateCompat.ACTION_PREPARE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_URI | PlaybackStateCompat.ACTION_PREPARE_FROM_URI;
        }

        @Override
        public void onPrepare(boolean playWhenReady) {

        }

        @Override
        public void onPrepareFromMediaId(String mediaId, boolean playWhenReady, Bundle extras) {

        }

        @Override
        public void onPrepareFromSearch(String query, boolean playWhenReady, Bundle extras) {

        }

        @Override
        public void onPrepareFromUri(Uri uri, boolean playWhenReady, Bundle extras) {

        }

        @Override
        public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
            // Returning false tells the connector the custom command was not handled.
            return false;
        }
    }
    private class PlayerListener implements Player.Listener{

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Buffering counts as playing, so listeners don't see a pause while the stream stalls.
            playing = isPlaying || exoPlayer.getPlaybackState()== Player.STATE_BUFFERING;
            RefreshPlayerState();
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            RefreshPlayerState();
        }

        /**
         * Reports play only when the flag agrees with the player actually playing or loading, and
         * reports pause otherwise.
         */
        private void RefreshPlayerState(){
            if(playing && (exoPlayer.isPlaying() || exoPlayer.isLoading()))
                ForEachListener(listener -> listener.onAudioPlayerPlay(mix));
            else
                ForEachListener(listener -> listener.onAudioPlayerPause(mix));
        }


        /**
         * On an automatic advance or a seek to another item, finds the mix whose hashCode string
         * equals the item's mediaId, so the playlist's media source must set mediaId that way.
         * Repeats and playlist changes are skipped because the mix stays the same or was already
         * set by play.
         */
        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            Log.d("TOP100", "transition " + (mediaItem == null ? null : mediaItem.mediaId) + " reason " + reason);
            if(reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT || reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
                return;
            for(final Mix mix : playlist.getMixes()) {
                if(String.valueOf(mix.hashCode()).equals(mediaItem.mediaId)) {
                    if(AudioPlayerService2.this.mix != mix) {
                        AudioPlayerService2.this.mix = mix;
                        // The new item starts at 0 ms, so its listened fraction counts from the
                        // beginning.
                        playingStartPosition = 0;
                        RefreshMetadata();
                        if(playing)
                            ForEachListener(listener -> listener.onAudioPlayerPlay(mix));
                        else
                            ForEachListener(listener -> listener.onAudioPlayerPause(mix));
                        // The controller scrolls with animation to the newly current mix.
                        controller.scrollToMix(mix, playlist, true);
                    }
                    break;
                }
            }
        }

        @Override
        public void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {

        }

        @Override
        public void onMetadata(@NonNull Metadata metadata) {

        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Idle and ended hide the notification. Ready while paused leaves the foreground but
            // keeps the notification, because stopForeground(false) does not remove it.
            if(state == Player.STATE_BUFFERING || state == Player.STATE_READY){
                notificationManager.showNotificationForPlayer(exoPlayer);
                if(state == Player.STATE_READY && !exoPlayer.getPlayWhenReady()){
                    stopForeground(false);
                    isForegroundService = false;
                }
            }
            else
                notificationManager.hideNotification();
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // A playback error is reported to listeners as a pause of the current mix.
            for(WeakReference<Listener> weakReference : listeners){
                if(weakReference.get() != null)
                    weakReference.get().onAudioPlayerPause(mix);
            }
        }

        @Override
        public void onCues(@NonNull List<Cue> cues) {

        }
    }
    /**
     * Couples the service's foreground state to whether the player notification is ongoing.
     */
    private class PlayerNotificationListener implements  PlayerNotificationManager.NotificationListener{

        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            if (ongoing && !isForegroundService) {

                // startForegroundService is followed at once by startForeground, which Android
                // requires after a service is started that way.
                ContextCompat.startForegroundService(
                        getApplicationContext(),
                        new Intent(getApplicationContext(), AudioPlayerService2.class)
                );

                startForeground(notificationId, notification);
                isForegroundService = true;
            }
            else if(!ongoing && isForegroundService){
                stopForeground(false);
                isForegroundService = false;
            }

        }

        @Override
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            // Every cancel removes the notification; only the user's dismissal also stops the
            // service and clears the static instance.
            stopForeground(true);
            isForegroundService = false;
            if(!dismissedByUser)
                return;
            stopSelf();

            instance = null;
        }
    }

    /**
     * Logs each remote URL and then delegates to the hash-code file naming.
     */
    class MyFileNameGenerator extends HashCodeFileNameGenerator {

        @Override
        public String generate(String remoteUrl) {
            Log.d("TOP100", remoteUrl);
            return super.generate(remoteUrl);
        }
    }
}
