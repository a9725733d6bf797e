/*
 * Lets a player step around a given mix and get its media.
 */
package com.renmeria.top100;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;

public interface Playlist
{
    void playPrev(Mix mix);
    void playNext(Mix mix);
    List<Mix> getMixes();
    MediaSource getMediaSource();
}
