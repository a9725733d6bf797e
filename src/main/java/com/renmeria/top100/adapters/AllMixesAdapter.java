/*
 * Binds a list of ranked mixes to rows. Each row shows the rank, change in rank, title and style
 * name, plus an AudioPlayerView for that mix. setMixes refreshes the list, while the playlist and
 * controller set beforehand are handed to each row's player as the row is built.
 */
package com.renmeria.top100.adapters;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmeria.top100.AudioPlayerView;
import com.renmeria.top100.Controller;
import com.renmeria.top100.DJTopView;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.R;
import com.renmeria.top100.Server;

import java.util.ArrayList;

public class AllMixesAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Null until setMixes is called. getCount reports zero meanwhile, so the list has no rows to
     * ask getItem for.
     */
    private ArrayList<DJTopView.MixTop> mixes;
    private Playlist playlist;
    private Controller state;

    public AllMixesAdapter() {
        layoutInflater = MainActivity.getInstance().getLayoutInflater();
    }

    public void setMixes(ArrayList<DJTopView.MixTop> mixes) {
        this.mixes = mixes;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list; only rows built after this call get the new playlist. The same
     * holds for setState.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setState(Controller state) {
        this.state = state;
    }

    @Override
    public int getCount() {
        return mixes == null ? 0 : mixes.size();
    }

    @Override
    public Object getItem(int i) {
        return mixes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DJTopView.MixTop mixTop = (DJTopView.MixTop) getItem(i);
        // A new row is inflated on every call and the recycled view is ignored, so each row gets
        // its own AudioPlayerView.
        view = layoutInflater.inflate(R.layout.top_view_item_mix, viewGroup, false);
        // Clears any clickable flag from the inflated root so the row itself does not take the
        // tap.
        view.setClickable(false);

        TextView textView_number = view.findViewById(R.id.item_mix_number);
        TextView textView_difference = view.findViewById(R.id.item_mix_difference);
        TextView textView_title = view.findViewById(R.id.item_mix_title);
        TextView textView_style = view.findViewById(R.id.item_mix_style);

        textView_number.setText(String.valueOf(mixTop.number));
        // A change of 3 shows as "+3" and -2 as "-2". No change leaves the field blank.
        if (mixTop.difference != 0)
            textView_difference.setText(String.format("%+d", mixTop.difference));
        else
            textView_difference.setText("");
        textView_title.setText(mixTop.mix.title);
        // The style name is looked up by the mix's style id.
        textView_style.setText(Server.getInstance().getStyle(mixTop.styleId));

        Typeface typeface = MainActivity.getInstance().getHeliosCond();
        textView_number.setTypeface(typeface);
        // OR-ing keeps the paint flags already set and adds subpixel text positioning.
        textView_number.setPaintFlags(textView_number.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView_difference.setTypeface(typeface);
        textView_difference.setPaintFlags(textView_difference.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView_style.setTypeface(typeface);
        textView_style.setPaintFlags(textView_style.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView_title.setTypeface(typeface);
        textView_title.setPaintFlags(textView_title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        AudioPlayerView audioPlayerView = view.findViewById(R.id.item_mix_child_audio_player);
        audioPlayerView.setMix(mixTop.mix);
        audioPlayerView.setPlaylist(playlist);
        audioPlayerView.setState(state);

        return view;
    }
}
