/*
 * Shows a scrolling list of recommended mixes and loads them from a JSON endpoint in pages of 20
 * as the user reaches the bottom. The view owns a SuggestedViewController: its adapter feeds the
 * ExpandListView and its playlist collects the parsed mixes. suggestNext sends each request, and
 * its callback appends mixes and calls refresh to choose between the empty text and the list. A
 * pull to refresh swaps in a fresh controller with a higher retry count. Each request also carries
 * up to 50 favorite DJ ids, favorite mix ids and listened mix ids.
 */
package com.renmeria.top100.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renmeria.top100.AudioPlayerView;
import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.DJ;
import com.renmeria.top100.DJShort;
import com.renmeria.top100.ExpandListView;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.History;
import com.renmeria.top100.JSONGetter;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.Server;
import com.renmeria.top100.controllers.SuggestedViewController;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestedView extends FrameLayout implements ControllerView {
    private TextView emptyTextView;
    private ExpandListView expandListView;

    /**
     * Replaced on each pull to refresh and by setController, so the listeners read this field when
     * they run instead of capturing it. Its last field counts the items requested so far, and its
     * retry value is sent with every request.
     */
    private SuggestedViewController controller = new SuggestedViewController();

    public SuggestedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View root = LayoutInflater.from(context).inflate(R.layout.view_suggested, this, true);
        emptyTextView = root.findViewById(R.id.view_suggested_empty);
        // Blank spacer one title height tall, added below as the list header so the first row
        // starts one title height down.
        View header = new View(context);
        header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.title_height)));
        expandListView = root.findViewById(R.id.view_suggested_expandListView);
        controller.setView(this);
        controller.getAdapter().setExpandListView(expandListView);
        expandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition accounts for the header row's offset. Only DJShort rows open a
                // DJView; any other row does nothing.
                Object object = parent.getItemAtPosition(position);
                if (object instanceof DJShort) {
                    DJView djView = new DJView(getContext());
                    djView.setDJ(((DJShort) object).id);
                    MainActivity.getInstance().getContent().pushView(djView);
                }
            }
        });
        expandListView.setOnChildExpandListener(new ExpandListView.OnChildExpandListener() {
            @Override
            public void onChildExpand(AdapterView<?> parent, View child, int position, long id, boolean expand) {
                // Expanding binds the row's player to this mix, to the controller's playlist and
                // to the controller as its state, then shows the download, favorite and author
                // controls. Collapsing only hides those controls again.
                if (expand) {
                    Mix mix = (Mix) parent.getItemAtPosition(position);
                    AudioPlayerView audioPlayerView = child.findViewById(R.id.item_mix_child_audio_player);
                    audioPlayerView.setMix(mix);
                    audioPlayerView.setPlaylist(controller.getPlaylist());
                    audioPlayerView.setState(controller);
                    child.findViewById(R.id.item_mix_download).setVisibility(VISIBLE);
                    child.findViewById(R.id.item_mix_favorite).setVisibility(VISIBLE);
                    child.findViewById(R.id.item_mix_author).setVisibility(VISIBLE);
                } else {
                    child.findViewById(R.id.item_mix_download).setVisibility(GONE);
                    child.findViewById(R.id.item_mix_favorite).setVisibility(GONE);
                    child.findViewById(R.id.item_mix_author).setVisibility(GONE);
                }
            }
        });
        expandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is on screen. The zero check skips the case where
                // nothing is visible, e.g. an empty list where 0 + 0 equals 0. suggestNext itself
                // blocks repeat calls while a page is pending.
                if (visibleItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                    suggestNext(20);
                }
            }
        });
        expandListView.addHeaderView(header);
        expandListView.setAdapter(controller.getAdapter());
        // The list is only shown when the adapter already has rows; otherwise the layout's default
        // visibility stays.
        if (controller.getAdapter().getCount() != 0) {
            emptyTextView.setVisibility(GONE);
            expandListView.setVisibility(VISIBLE);
        }
        TextView title = root.findViewById(R.id.view_suggested_title);
        title.setTypeface(MainActivity.getInstance().getHeliosCond());
        title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        root.findViewById(R.id.view_suggested_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        final SwipeRefreshLayout swipeRefreshLayout = root.findViewById(R.id.view_suggested_swipeRefreshLayout);
        // The spinner starts at one title height and can be pulled to two, which keeps it below
        // the title.
        swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.title_height), getResources().getDimensionPixelSize(R.dimen.title_height) * 2);
        swipeRefreshLayout.setColorSchemeResources(R.color.radio_button_selected_color, android.R.color.black);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Carries the retry count across the swap and bumps it, e.g. 2 becomes 3, so the
                // next request sends a new retry value; the offset restarts at 0.
                int retry = controller.retry;
                controller = new SuggestedViewController();
                controller.retry = retry + 1;
                controller.last = 0;
                controller.getAdapter().setExpandListView(expandListView);
                expandListView.setAdapter(controller.getAdapter());
                emptyTextView.setVisibility(GONE);
                // Both views stay hidden until the first reply's refresh() decides which one to
                // show.
                expandListView.setVisibility(GONE);
                Log.d("TOP100", "onRefresh: " + controller.retry);
                suggestNext(20);
            }
        });
    }

    public SuggestedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuggestedView(Context context) {
        this(context, null);
    }

    /**
     * Marks the row expanded, redraws so the expanded layout is built, then scrolls to it.
     */
    public void goToItem(int index) {
        expandListView.setExpandedPosition(index);
        controller.getAdapter().notifyDataSetChanged();
        expandListView.setSelection(index);
    }

    public void back() {
        MainActivity.getInstance().getContent().popView();
    }

    /**
     * Collapses any expanded row before notifying the adapter, then shows either the list or the
     * empty text according to the row count.
     */
    public void refresh() {
        expandListView.resetExpandedPosition();
        controller.getAdapter().notifyDataSetChanged();
        if (controller.getAdapter().getCount() != 0) {
            emptyTextView.setVisibility(GONE);
            expandListView.setVisibility(VISIBLE);
        } else {
            emptyTextView.setVisibility(VISIBLE);
            expandListView.setVisibility(GONE);
        }
    }

    /**
     * Pages by comparing adapter rows to last, the number of items requested so far. Example: last
     * 0 and count 20 send offset 0 and set last to 20, and until 20 rows arrive further calls
     * return here. If a page comes back short, say 15 rows, 15 < 20 makes every later call return,
     * which ends paging until a refresh resets last.
     */
    public void suggestNext(int count) {
        if (controller.getAdapter().getCount() < controller.last) {
            return;
        }
        // A reply that comes after a pull replaced this controller is dropped.
        final SuggestedViewController requested = controller;
        JSONGetter jsonGetter = new JSONGetter(new JSONGetter.Callback() {
            @Override
            public void result(JSONObject json) {
                if (requested != controller) {
                    return;
                }
                // The whole reply is passed to the Server singleton's parsers before any mixes are
                // built.
                Server.getInstance().parseCities(json);
                Server.getInstance().parseStyles(json);
                Server.getInstance().parsePrefixes(json);
                JSONArray jArray = json.optJSONArray("data");
                // A reply without a data array returns before the spinner is stopped and leaves
                // last already advanced.
                if (jArray == null) {
                    return;
                }
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.optJSONObject(i);
                    Mix mix = new Mix(jObject);
                    // Appended in reply order to the controller's playlist.
                    controller.getPlaylist().addMix(mix);
                }
                // The indicator stays on only while every requested row has arrived, e.g. 40 rows
                // against last 40, so more may follow.
                controller.getAdapter().setIndicator(controller.getAdapter().getCount() >= controller.last);
                refresh();
                // Looked up again here because the constructor's local is not in scope.
                SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.view_suggested_swipeRefreshLayout);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        jsonGetter.setURL("https://music.example/api/top100/recommend.json");
        jsonGetter.addParameter("retry", String.valueOf(controller.retry));
        jsonGetter.addParameter("offset", String.valueOf(controller.last));
        jsonGetter.addParameter("limit", String.valueOf(count));
        // Each id list sends at most 50 entries, comma-separated
        List<DJ> djs = Favorite.getInstance().getFavoriteDJs();
        String djs_string = "";
        // Takes only the first 50 entries; an empty list sends the parameter with no ids.
        for (int i = 0; i < (djs.size() > 50 ? 50 : djs.size()); i++) {
            djs_string += (i == 0 ? "" : ",") + String.valueOf(djs.get(i).id);
        }
        jsonGetter.addParameter("bookmarked_userIDs", djs_string);
        List<Mix> mixes = Favorite.getInstance().getFavoriteMixes();
        String mixes_string = "";
        for (int i = 0; i < (mixes.size() > 50 ? 50 : mixes.size()); i++) {
            mixes_string += (i == 0 ? "" : ",") + String.valueOf(mixes.get(i).id);
        }
        jsonGetter.addParameter("bookmarked_fileIDs", mixes_string);
        List<Mix> listenedMixes = History.getInstance().getMixes();
        String listenedMixes_string = "";
        for (int i = 0; i < (listenedMixes.size() > 50 ? 50 : listenedMixes.size()); i++) {
            listenedMixes_string += (i == 0 ? "" : ",") + String.valueOf(listenedMixes.get(i).id);
        }
        jsonGetter.addParameter("listened_fileIDs", listenedMixes_string);
        jsonGetter.execute();
        // Advanced right after execute, so the guard at the top of this method stops a second
        // request for the same offset while this one is in flight.
        controller.last += count;
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public void setController(Controller controller) {
        // Any other controller type fails here with a ClassCastException. The new controller is
        // then bound to this view and to the list in the same way as in the constructor.
        this.controller = (SuggestedViewController) controller;
        this.controller.setView(this);
        this.controller.getAdapter().setExpandListView(expandListView);
        expandListView.setAdapter(this.controller.getAdapter());
        // Shows the list whatever the row count; refresh() later adjusts visibility when a reply
        // arrives.
        emptyTextView.setVisibility(GONE);
        expandListView.setVisibility(VISIBLE);
    }
}
