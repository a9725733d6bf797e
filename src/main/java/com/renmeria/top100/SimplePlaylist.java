/*
 * Playlist that keeps a list of mixes and a ConcatenatingMediaSource side by side. addMix appends
 * to both, so the mix at index i matches the media source at index i. playPrev and playNext find
 * the neighbouring mix, wrapping around at either end, and pass it to AudioPlayerService2 together
 * with this playlist and the stored Controller.
 */
package com.renmeria.top100;

import android.util.Log;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SimplePlaylist implements Playlist {
    private ArrayList<Mix> mixes;
    private Controller state;
    private ConcatenatingMediaSource concatenatingMediaSource;
    
    /**
     * Shared by all playlists. It follows redirects between http and https and sends a fixed user
     * agent with every audio request.
     */
    private static DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("PDJ.TOP100");
    
    public SimplePlaylist(Controller state) {
        mixes = new ArrayList<>();
        this.state = state;
        concatenatingMediaSource = new ConcatenatingMediaSource();
    }

    @Override
    public List<Mix> getMixes() {
        // Callers get a read-only view. Adding a mix through any other path would break the index
        // match with the media source.
        return Collections.unmodifiableList(mixes);
    }

    public void addMix(Mix mix) {
        mixes.add(mix);

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(mix.audioURL)
                .setMediaId(String.valueOf(mix.hashCode()))
                .build();
        MediaSource mediaSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
        concatenatingMediaSource.addMediaSource(mediaSource);
    }

    public void addAllMixes(Collection<Mix> mixCollection) {
        for (Mix mix : mixCollection)
            addMix(mix);
    }

    @Override
    public void playPrev(Mix currentMix) {
        int index = mixes.indexOf(currentMix)-1;
        // Stepping back from the first mix, index 0, gives -1, which wraps to the last mix. With
        // five mixes that is index 4.
        if (index == -1)
            index = mixes.size()-1;
        Log.d("TOP100", "prev index="+index);
        AudioPlayerService2.getInstance().play(mixes.get(index), this, state);
    }

    @Override
    public void playNext(Mix currentMix) {
        int index = mixes.indexOf(currentMix)+1;
        // Stepping past the last mix wraps to 0. A mix that is not in the list gives indexOf -1,
        // so index 0 and the first mix plays.
        if (index == mixes.size())
            index = 0;
        Log.d("TOP100", "next index="+index);
        AudioPlayerService2.getInstance().play(mixes.get(index), this, state);
    }

    @Override
    public MediaSource getMediaSource() {
        return concatenatingMediaSource;
    }
}
