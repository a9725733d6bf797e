/*
 * Lists the mixes of a SimplePlaylist, optionally followed by one indicator row inflated from
 * item_gif. Each mix row shows the title and style, a download button that queues the audio file
 * with the system DownloadManager, and a star that adds the mix to Favorite or removes it. It also
 * holds an AudioPlayerView that shares the adapter's playlist and controller. setPlaylist must be
 * called before the list asks for its count.
 */
package com.renmeria.top100.adapters;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeria.top100.AudioPlayerView;
import com.renmeria.top100.Controller;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.SimplePlaylist;

public class DJViewAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private SimplePlaylist playlist;
    private Controller state;
    /**
     * When true, adds the trailing indicator row. Nothing here refreshes the list, so the change
     * shows on the next refresh.
     */
    private boolean indicator;

    public DJViewAdapter() {
        layoutInflater = MainActivity.getInstance().getLayoutInflater();
    }

    public void setPlaylist(SimplePlaylist playlist) {
        this.playlist = playlist;
    }

    public void setState(Controller state) {
        this.state = state;
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }

    @Override
    public int getCount() {
        // Ten mixes with the indicator on give 11 rows, with position 10 as the indicator.
        return playlist.getMixes().size() + (indicator ? 1 : 0);
    }

    @Override
    public Object getItem(int i) {
        // Null for the indicator position.
        return i < playlist.getMixes().size() ? playlist.getMixes().get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Mix mix = (Mix) getItem(i);

        // The indicator row is inflated fresh each time and has no data to bind.
        if (i >= playlist.getMixes().size()) {
            view = layoutInflater.inflate(R.layout.item_gif, viewGroup, false);
            return view;
        }

        // A recycled view is reused only if its id is item_mix. Any other view, such as an
        // indicator row, is replaced by a new inflation.
        if (view == null || view.getId() != R.id.item_mix)
            view = layoutInflater.inflate(R.layout.item_mix_activity_dj, viewGroup, false);

        TextView textView_title = view.findViewById(R.id.item_mix_title);
        TextView textView_style = view.findViewById(R.id.item_mix_style);
        textView_title.setText(mix.title);
        textView_style.setText(mix.style());

        Typeface typeface = MainActivity.getInstance().getHeliosCond();
        textView_style.setTypeface(typeface);
        textView_style.setPaintFlags(textView_style.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView_title.setTypeface(typeface);
        textView_title.setPaintFlags(textView_title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        ImageView imageView_download = view.findViewById(R.id.item_mix_download);
        // Listeners are set again on each bind so that, in a recycled row, they act on this row's
        // mix and not an earlier one.
        imageView_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = mix.audioURL;

                // The download is handed to the system DownloadManager and saved in the public
                // Music folder. The file name is the mix title plus ".mp3", with each '/' made '_'
                // so that the file stays in that folder.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(mix.title);
                // Media scanning and the completion notification are requested only on API 11 and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, mix.title.replace('/', '_') + ".mp3");
                DownloadManager manager = (DownloadManager) MainActivity.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
            }
        });

        ImageView imageView_favorite = view.findViewById(R.id.item_mix_favorite);
        imageView_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView_favorite = (ImageView) view;
                // Toggles membership and swaps the star to match: red when the mix is a favorite
                // and grey when it is not.
                if (Favorite.getInstance().isFavorite(mix)) {
                    Favorite.getInstance().removeFavorite(mix);
                    imageView_favorite.setImageResource(R.drawable.star_grey);
                } else {
                    Favorite.getInstance().addFavorite(mix);
                    imageView_favorite.setImageResource(R.drawable.star_red);
                }
            }
        });
        // The star is set on every bind because a recycled row may carry another mix's icon.
        if (Favorite.getInstance().isFavorite(mix))
            imageView_favorite.setImageResource(R.drawable.star_red);
        else
            imageView_favorite.setImageResource(R.drawable.star_grey);

        AudioPlayerView audioPlayerView = view.findViewById(R.id.item_mix_child_audio_player);
        audioPlayerView.setMix(mix);
        audioPlayerView.setPlaylist(playlist);
        audioPlayerView.setState(state);

        return view;
    }
}
