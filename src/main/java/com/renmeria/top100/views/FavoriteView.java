/*
 * Lists favorite DJs and mixes in a swipeable, expandable list, showing an empty-state text when
 * there are none. A FavoriteViewController holds a playlist built from the favorite mixes and a
 * FavoriteAdapter bound to the list; the constructor and refresh both rebuild this pair from the
 * Favorite store. The view registers itself with Favorite when built and clears that registration
 * in back. Tapping a DJ row pushes a DJView, swiping a row removes it from favorites, and
 * expanding a mix row loads it into that row's audio player.
 */
package com.renmeria.top100.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renmeria.top100.AudioPlayerView;
import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.DJ;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.SwipeExpandListView;
import com.renmeria.top100.adapters.FavoriteAdapter;
import com.renmeria.top100.controllers.FavoriteViewController;
import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;

public class FavoriteView extends FrameLayout implements ControllerView {
    private FavoriteViewController controller;
    private SwipeExpandListView expandListView;
    private TextView emptyTextView;

    public FavoriteView(Context context) {
        this(context, null);
    }

    public FavoriteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoriteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The controller is bound to this view before its playlist and adapter are set up below.
        controller = new FavoriteViewController();
        controller.setView(this);

        View layout = LayoutInflater.from(context).inflate(R.layout.view_favorite, this, true);

        // empty textView
        emptyTextView = layout.findViewById(R.id.view_favorite_empty);

        // top blank view
        View blankView = new View(context);
        // An empty header row as tall as title_height shifts the first entry down by that height.
        blankView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.title_height)));
        blankView.setBackgroundColor(Color.parseColor("#f6f5f1"));

        // adapter
        controller.playlist.addAllMixes(Favorite.getInstance().getFavoriteMixes());
        expandListView = layout.findViewById(R.id.view_favorite_expandListView);

        // The adapter is given the list view, then the playlist and controller, before it is
        // attached to the list further down.
        controller.adapter = new FavoriteAdapter(expandListView);
        controller.adapter.setPlaylist(controller.playlist);
        controller.adapter.setController(controller);

        expandListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                // getItemAtPosition takes the raw position, header included; only DJ rows react to
                // a tap here.
                Object object = expandListView.getItemAtPosition(position);
                if(object instanceof DJ) {
                    DJView djView = new DJView(getContext());
                    djView.setDJ(((DJ) object).id);
                    MainActivity.getInstance().getContent().pushView(djView);
                }
            }

            @Override
            public int onChangeSwipeMode(int position) {
                // spacer rows cannot be swiped (0), the rest keep the default mode (-1)
                if(controller.adapter.isSpace(position-expandListView.getHeaderViewsCount())) {
                    return 0;
                } else {
                    return -1;
                }
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                // Each dismissed row's item, DJ or mix, is removed from the Favorite store by
                // object; the positions come sorted from highest to lowest.
                for(int position : reverseSortedPositions) {
                    Object object = expandListView.getItemAtPosition(position);
                    Favorite.getInstance().removeFavorite(object);
                }

                // Scrolling is reset once all dismissed rows have been handled.
                expandListView.resetScrolling();
            }

            public void onChoiceEnded() {
                Log.d("TOP100", "onChoiceEnded");
            }
        });
        expandListView.setOnChildExpandListener(new SwipeExpandListView.OnChildExpandListener() {
            @Override
            public void onChildExpand(AdapterView<?> parent, View view, int groupPosition, long id, boolean expand) {
                if(expand) {
                    // The row id is used as the list position to fetch the Mix for this row.
                    Mix mix = (Mix) parent.getItemAtPosition((int) id);
                    ((AudioPlayerView)view.findViewById(R.id.item_mix_child_audio_player)).setMix(mix);
                    // Download and author are shown only while the row is expanded and hidden
                    // again on collapse.
                    view.findViewById(R.id.item_mix_download).setVisibility(VISIBLE);
                    view.findViewById(R.id.item_mix_author).setVisibility(VISIBLE);
                } else {
                    view.findViewById(R.id.item_mix_download).setVisibility(GONE);
                    view.findViewById(R.id.item_mix_author).setVisibility(GONE);
                }
            }
        });

        // Header added before setAdapter, as older ListView versions require.
        expandListView.addHeaderView(blankView);
        expandListView.setAdapter(controller.adapter);

        // Only the non-empty case is handled here, so with no favorites the starting visibility
        // comes from the layout.
        if(controller.adapter.getCount() != 0) {
            emptyTextView.setVisibility(GONE);
            expandListView.setVisibility(VISIBLE);
        }

        // Registers this view with Favorite; back clears the registration again.
        Favorite.getInstance().setFavoriteView(this);

        // title
        TextView title = layout.findViewById(R.id.view_favorite_title);
        title.setTypeface(MainActivity.getInstance().getHeliosCond());
        title.setPaintFlags(title.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);

        layout.findViewById(R.id.view_favorite_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }

    public SwipeExpandListView getExpandListView() {
        return expandListView;
    }

    public void back() {
        MainActivity.getInstance().getContent().popView();
        // Cleared after the view is popped so Favorite no longer holds this view.
        Favorite.getInstance().setFavoriteView(null);
    }

    public void refresh() {
        // Any expanded row is collapsed first, since the adapter behind it is about to be
        // replaced.
        expandListView.resetExpandedPosition();
        // A new controller replaces the old one; anything still holding the old controller keeps
        // its old playlist and adapter.
        controller = new FavoriteViewController();
        controller.playlist.addAllMixes(Favorite.getInstance().getFavoriteMixes());

        controller.adapter = new FavoriteAdapter(expandListView);
        controller.adapter.setPlaylist(controller.playlist);
        controller.adapter.setController(controller);
        // The first visible row and its pixel offset are saved before setAdapter and restored
        // after, so if row 4 sat 30 px above the top it is put back there.
        int index = expandListView.getFirstVisiblePosition();
        View v = expandListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        expandListView.setAdapter(controller.adapter);
        // Focus is cleared before setSelectionFromTop so a focused child does not pull the list to
        // a different position.
        expandListView.clearFocus();
        expandListView.setSelectionFromTop(index, top);

        if(controller.adapter.getCount() != 0) {
            emptyTextView.setVisibility(GONE);
            expandListView.setVisibility(VISIBLE);
        } else {
            emptyTextView.setVisibility(VISIBLE);
            expandListView.setVisibility(GONE);
        }
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public void setController(Controller controller) {
        this.controller = (FavoriteViewController) controller;
        this.controller.setView(this);

        // The adapter may have been built for another list, so it is pointed at this view's list
        // before being attached.
        this.controller.adapter.setExpandListView(expandListView);
        expandListView.setAdapter(this.controller.adapter);

        if(this.controller.adapter.getCount() != 0) {
            emptyTextView.setVisibility(GONE);
            expandListView.setVisibility(VISIBLE);
        } else {
            emptyTextView.setVisibility(VISIBLE);
            expandListView.setVisibility(GONE);
        }
    }
}
