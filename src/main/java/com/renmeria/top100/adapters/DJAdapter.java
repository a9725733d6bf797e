/*
 * Fills the rows of a ranked DJ list with rank, change in rank, name, city and an avatar that
 * Universal Image Loader loads asynchronously. setDJs replaces the data and refreshes the list.
 * Rows are recycled, so every field is rewritten on each bind.
 */
package com.renmeria.top100.adapters;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeria.top100.DJShort;
import com.renmeria.top100.Helper;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

public class DJAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Null until setDJs is called; getCount reports zero meanwhile.
     */
    private ArrayList<DJShort> djs;

    public DJAdapter() {
        layoutInflater = MainActivity.getInstance().getLayoutInflater();
    }

    public void setDJs(ArrayList<DJShort> djs) {
        this.djs = djs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return djs == null ? 0 : djs.size();
    }

    @Override
    public Object getItem(int i) {
        return djs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is, which is why each field and the avatar are reset
        // below.
        if (view == null)
            view = layoutInflater.inflate(R.layout.item_dj, viewGroup, false);

        DJShort dj = (DJShort) getItem(i);
        TextView textView_number = view.findViewById(R.id.item_dj_number);
        TextView textView_difference = view.findViewById(R.id.item_dj_difference);
        TextView textView_title = view.findViewById(R.id.item_dj_title);
        TextView textView_city = view.findViewById(R.id.item_dj_city);

        textView_number.setText(String.valueOf(dj.number));
        // Shown with a sign, so 5 appears as "+5". Zero leaves the field blank.
        if (dj.difference != 0)
            textView_difference.setText(String.format("%+d", dj.difference));
        else
            textView_difference.setText("");
        textView_title.setText(dj.title);
        textView_city.setText(dj.city);

        Typeface typeface = MainActivity.getInstance().getHeliosCond();
        textView_number.setTypeface(typeface);
        textView_number.setPaintFlags(textView_number.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView_difference.setTypeface(typeface);
        textView_difference.setPaintFlags(textView_difference.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView_title.setTypeface(typeface);
        textView_title.setPaintFlags(textView_title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView_city.setTypeface(typeface);
        textView_city.setPaintFlags(textView_city.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        ImageView imageView_avatar = view.findViewById(R.id.item_dj_avatar);
        // Blanks the avatar first so a recycled row does not keep the previous DJ's picture while
        // loading or when this DJ has none.
        imageView_avatar.setImageResource(android.R.color.transparent);
        // avatarURL must not be null. An empty string means there is no avatar, and no load is
        // started.
        if (!dj.avatarURL.isEmpty()) {
            // Images are cached in memory and on disk. The fade-in flags make only images fetched
            // from the network fade in, not those served from either cache.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new FadeInBitmapDisplayer(Helper.IMAGE_FADE_DURATION, true, false, false))
                    .build();
            ImageLoader.getInstance().displayImage(dj.avatarURL, imageView_avatar, options);
        }

        return view;
    }
}
