/*
 * Drives an ExoPlayer PlayerNotificationManager that shows playback controls for a media session.
 * The constructor connects a media controller to the given session token. On Android O and later
 * it creates a low-importance notification channel without a badge, then builds the manager with a
 * description adapter and the caller's listener and turns off the rewind and fast-forward actions.
 * The adapter fills in the notification's title, text, click intent and large icon from the
 * controller's current metadata. showNotificationForPlayer attaches a player so the notification
 * appears, and hideNotification detaches it.
 */
package com.renmeria.top100;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

public class AudioPlayerNotification2 {

    /**
     * The same ID names the channel created in the constructor and the channel the builder posts
     * to, so the two must match.
     */
    final String NOW_PLAYING_CHANNEL_ID = "com.promodj.top100.player";
    final int NOTIFICATION_ID = 17271;

    private PlayerNotificationManager notificationManager;
    private MediaControllerCompat mediaController;

    public AudioPlayerNotification2(Context context, MediaSessionCompat.Token sessionToken, PlayerNotificationManager.NotificationListener listener) {
        mediaController = new MediaControllerCompat(context, sessionToken);
        // Every handler in this callback is empty, so the registration does not change the
        // notification.
        mediaController.registerCallback(new MediaControllerCallback());

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on, so older versions skip creating one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(NOW_PLAYING_CHANNEL_ID, context.getString(R.string.notification_channel), importance);
            notificationChannel.setDescription(context.getString(R.string.notification_channel_description));
            notificationChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager = new PlayerNotificationManager.Builder(context, NOTIFICATION_ID, NOW_PLAYING_CHANNEL_ID)
                .setMediaDescriptionAdapter(new DescriptionAdapter())
                .setNotificationListener(listener)
                .build();

        // Linking the session token lets the notification's media style act on this session.
        notificationManager.setMediaSessionToken(sessionToken);
        notificationManager.setSmallIcon(R.drawable.notification_icon);
        notificationManager.setUseRewindAction(false);
        notificationManager.setUseFastForwardAction(false);
    }

    public void hideNotification() {
        // With no player attached, the manager stops showing the notification.
        notificationManager.setPlayer(null);
    }

    public void showNotificationForPlayer(Player player) {
        notificationManager.setPlayer(player);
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

    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            // Tapping the notification opens the activity the session registered, if it registered
            // one.
            return mediaController.getSessionActivity();
        }

        @Override
        public CharSequence getCurrentContentTitle(Player player) {
            MediaMetadataCompat mediaMetadata = mediaController.getMetadata();
            // Until the session publishes metadata there is nothing to show, so the title stays
            // empty instead of reading from null.
            if (mediaMetadata == null) {
                return null;
            } else {
                return mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            }
        }

        @Override
        public CharSequence getCurrentContentText(Player player) {
            MediaMetadataCompat mediaMetadata = mediaController.getMetadata();
            if (mediaMetadata == null) {
                return null;
            } else {
                return mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            }
        }

        @Override
        public Bitmap getCurrentLargeIcon(Player player, final PlayerNotificationManager.BitmapCallback callback) {
            // Without metadata there is no art URI to load, so the notification shows no large
            // icon.
            MediaMetadataCompat mediaMetadata = mediaController.getMetadata();
            if (mediaMetadata == null)
                return null;

            String thumbnailURL = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            // The image loads in the background. When it arrives, callback.onBitmap lets the
            // manager update the notification with the icon. A load that yields no bitmap leaves
            // the icon unset.
            ImageLoader.getInstance().loadImage(thumbnailURL, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        callback.onBitmap(loadedImage);
                    }
                }
            });
            // Returning null means no icon is available yet; the icon can only arrive later
            // through the callback.
            return null;
        }
    }
}
