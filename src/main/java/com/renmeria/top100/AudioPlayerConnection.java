/*
 * Keeps one process-wide connection to a media browser service. getInstance builds it and starts
 * connecting, and when the browser reports a connection the inner callback creates a media
 * controller from the session token and registers a controller callback whose handlers all do
 * nothing. getTransportControls reads from that controller, so it can only be used after the
 * connection has finished. disconnect removes the registration, disconnects the browser and clears
 * the shared instance, so the next getInstance call connects again.
 */
package com.renmeria.top100;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

public class AudioPlayerConnection {

    /**
     * Shared by all getInstance callers until disconnect sets it back to null.
     */
    private static AudioPlayerConnection instance;
    private MediaControllerCompat mediaController;
    private MediaBrowserCompat mediaBrowser;
    private MediaBrowserConnectionCallback mediaBrowserConnectionCallback;
    private MediaControllerCallback mediaControllerCallback = new MediaControllerCallback();

    /**
     * Valid only after onConnected has assigned mediaController; before that the field is still
     * null.
     */
    public MediaControllerCompat.TransportControls getTransportControls() {
        return mediaController.getTransportControls();
    }

    private class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        private Context context;

        public MediaBrowserConnectionCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onConnected() {
            // The session token is only available once the browser has connected, so the
            // controller is built here and not in the constructor.
            mediaController = new MediaControllerCompat(
                    context, mediaBrowser.getSessionToken()
            );

            mediaController.registerCallback(mediaControllerCallback);
        }

        @Override
        public void onConnectionSuspended() {
        }

        @Override
        public void onConnectionFailed() {
        }
    }

    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {

        }

        @Override
        public void onSessionDestroyed() {
        }
    }

    private AudioPlayerConnection(Context context, ComponentName serviceComponent) {
        mediaBrowserConnectionCallback = new MediaBrowserConnectionCallback(context);
        mediaBrowser = new MediaBrowserCompat(
                context,
                serviceComponent,
                mediaBrowserConnectionCallback,
                null // optional Bundle
        );
        // The connection completes asynchronously, and its outcome arrives through
        // mediaBrowserConnectionCallback.
        mediaBrowser.connect();
    }

    public void disconnect() {
        // The controller exists, with its callback registered, only once the browser connected.
        if (mediaController != null)
            mediaController.unregisterCallback(mediaControllerCallback);
        mediaBrowser.disconnect();
        // Clearing the shared instance makes the next getInstance create a new browser instead of
        // returning this disconnected one.
        instance = null;
    }

    /**
     * The outer check skips the lock once an instance exists, and the inner check stops two
     * threads that both saw null from each building a connection. Once an instance exists, the
     * context and component passed in are ignored.
     */
    public static AudioPlayerConnection getInstance(Context context, ComponentName serviceComponent) {
        if (instance == null) {
            synchronized (AudioPlayerConnection.class) {
                if (instance == null) {
                    instance = new AudioPlayerConnection(context, serviceComponent);
                }
            }
        }
        return instance;
    }
}
