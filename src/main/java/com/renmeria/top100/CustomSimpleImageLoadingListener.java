package com.renmeria.top100;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Hands every loaded or failed image on to each waiting AudioPlayerView listener. A listener may
 * remove itself while it is called, so the calls go over a copy of the list.
 */
public class CustomSimpleImageLoadingListener extends SimpleImageLoadingListener
{
    public ArrayList<AudioPlayerView.AudioPlayerViewListener> listeners = new ArrayList<>();

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    {
        for (AudioPlayerView.AudioPlayerViewListener listener : new ArrayList<>(listeners))
            listener.loadingComplete(imageUri, loadedImage);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
    {
        for (AudioPlayerView.AudioPlayerViewListener listener : new ArrayList<>(listeners))
            listener.loadingFailed(imageUri);
    }
}
