package com.renmeria.top100.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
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
import com.renmeria.top100.DJShort;
import com.renmeria.top100.ExpandListView;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.History;
import com.renmeria.top100.JSONGetter;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.Server;
import com.renmeria.top100.controllers.FeaturedViewController;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Featured view.
 */
public class FeaturedView extends FrameLayout implements ControllerView{

    /** ListView that implements expandable list items. */
    private ExpandListView expandListView;

    /** TextView that shows when there is no items in adapter. */
    private TextView emptyTextView;

    /** Current controller. */
    private FeaturedViewController controller = new FeaturedViewController();


    /**
     * Creates new Featured view instance.
     *
     * @param context   Context.
     */
    public FeaturedView(Context context) {
        this(context, null);
    }


    /**
     * Creates new Featured view instance.
     *
     * @param context   Context.
     * @param attrs     AttributeSet.
     */
    public FeaturedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     *
     * Creates new Featured view instance.
     *
     * @param context       Context.
     * @param attrs         AttributeSet.
     * @param defStyleAttr  Default style of view.
     */
    public FeaturedView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        //Inflate layout.
        View root = LayoutInflater.from(context).inflate(R.layout.view_featured, this, true);

        emptyTextView = root.findViewById(R.id.view_suggested_empty);

        //Add an additional header view to a list for correct displaying.
        View headerView = new View (context);
        headerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.title_height)));

        expandListView = root.findViewById(R.id.view_suggested_expandListView);

        controller.setView(this);
        controller.getAdapter().setExpandListView(expandListView);

        expandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row yields null here, so the type check skips it as well as mix rows.
                Object object = parent.getItemAtPosition(position);
                if (object instanceof DJShort) {
                    DJView dj = new DJView(getContext());
                    dj.setDJ(((DJShort)object).id);
                    MainActivity.getInstance().getContent().pushView(dj);
                }
            }
        });

        expandListView.setOnChildExpandListener(new ExpandListView.OnChildExpandListener() {
            @Override
            public void onChildExpand(AdapterView<?> parent, View view, int position, long id, boolean expanded) {
                if(expanded) {
                    // Assumes only mix rows can expand; any other item type would fail this cast.
                    Mix mix = (Mix)parent.getItemAtPosition(position);
                    AudioPlayerView apv = view.findViewById(R.id.item_mix_child_audio_player);
                    apv.setMix(mix);
                    apv.setPlaylist(controller.getPlaylist());
                    apv.setState(controller);
                    view.findViewById(R.id.item_mix_download).setVisibility(VISIBLE);
                    view.findViewById(R.id.item_mix_favorite).setVisibility(VISIBLE);
                    view.findViewById(R.id.item_mix_author).setVisibility(VISIBLE);
                } else {
                    view.findViewById(R.id.item_mix_download).setVisibility(GONE);
                    view.findViewById(R.id.item_mix_favorite).setVisibility(GONE);
                    view.findViewById(R.id.item_mix_author).setVisibility(GONE);
                }
            }
        });

        //When user almost exhausted list of suggested items,
        //program start loading new mixes.
        expandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires whenever the last row, header included, is on screen, so it repeats while
                // scrolling. suggestNext ignores calls until the previous page has arrived. The
                // zero check skips the callback made before any row is laid out.
                if(visibleItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount)
                    suggestNext(20);
            }
        });

        // This must come before setAdapter, because before API 19 ListView throws if a header is
        // added after the adapter is set. Row 0 becomes this spacer, so list positions run one
        // ahead of adapter positions.
        expandListView.addHeaderView(headerView);

        expandListView.setAdapter(controller.getAdapter());

        // Only hides the empty text. With no items, the visibility from the layout is kept.
        if(controller.getAdapter().getCount() != 0) {
            emptyTextView.setVisibility(GONE);
            expandListView.setVisibility(VISIBLE);
        }

        //Set up title and back button.
        TextView title = root.findViewById(R.id.view_suggested_title);
        title.setTypeface(MainActivity.getInstance().getHeliosCond());
        title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        root.findViewById(R.id.view_suggested_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }


    /**
     * Shows mix in list by it position.
     *
     * @param position  Position of mix in the list.
     */
    public void goToItem(int position) {
        expandListView.setExpandedPosition(position);
        // Rebinds rows so the newly expanded position draws expanded before the list scrolls to
        // it.
        controller.getAdapter().notifyDataSetChanged();
        expandListView.setSelection(position);
    }


    /**
     * Requests to content to go back to the previous view.
     */
    public void back() {
        MainActivity.getInstance().getContent().popView();
    }


    /**
     * Method that invoked when list have changed.
     * Notifies adapter that data changed and updates visibility of the list
     * and the empty text.
     */
    public void refresh() {
        expandListView.resetExpandedPosition();
        controller.getAdapter().notifyDataSetChanged();
        if(controller.getAdapter().getCount() != 0) {
            emptyTextView.setVisibility(GONE);
            expandListView.setVisibility(VISIBLE);
        } else {
            emptyTextView.setVisibility(VISIBLE);
            expandListView.setVisibility(GONE);
        }
    }


    /**
     * Method that called, when user almost exhausted list of suggested items,
     * so program can start loading new mixes.
     */
    public void suggestNext(int limit) {

        //Return if previously requested mixes haven't been loaded yet.
        if(controller.getAdapter().getCount() < controller.last)
            return;

        JSONGetter jsonGetter = new JSONGetter(new JSONGetter.Callback() {
            @Override
            public void result(JSONObject object) {
                // The lookup tables are parsed before the data check, so they update even when the
                // reply carries no mixes.
                Server.getInstance().parseCities(object);
                Server.getInstance().parseStyles(object);
                Server.getInstance().parsePrefixes(object);

                JSONArray data = object.optJSONArray("data");
                // Without a data array nothing is added, the indicator and list stay as they were,
                // and no refresh happens.
                if(data == null) {
                    return;
                }

                for (int i = 0; i < data.length(); i++) {
                    JSONObject mix = data.optJSONObject(i);
                    controller.getPlaylist().addMix(new Mix(mix));
                }

                //Update loading indicator.
                controller.getAdapter().setIndicator(controller.getAdapter().getCount() >= controller.last);

                // refresh also collapses the expanded row, so an open mix closes whenever a page
                // arrives.
                refresh();

            }
        });

        jsonGetter.setURL("http://promodj.com/api/top100/featured.json");

        //Set up params.
        jsonGetter.addParameter("offset", String.valueOf(controller.last));
        jsonGetter.addParameter("limit", String.valueOf(limit));

        //Set up list of favorite users and mixes, which will checked by Promo DJ.

        //Favorite users.
        String userIDs = "";
        List<DJ> djs = Favorite.getInstance().getFavoriteDJs();
        // Sends at most the first 50 favorite DJ IDs joined by commas, for example "7,12,40". An
        // empty list sends an empty string.
        for(int i = 0; i < (djs.size() <= 50 ? djs.size() : 50); i++) {
            userIDs += (i == 0 ? "" : ",") + String.valueOf(djs.get(i).id);
        }
        jsonGetter.addParameter("bookmarked_userIDs", userIDs);

        //Favorite mixes.
        String mixIDs = "";
        List<Mix> mixes = Favorite.getInstance().getFavoriteMixes();
        // Same 50-ID cap and comma format as the DJ list.
        for(int i = 0; i < (mixes.size() <= 50 ? mixes.size() : 50); i++) {
            mixIDs += (i == 0 ? "" : ",") + String.valueOf(mixes.get(i).id);
        }
        jsonGetter.addParameter("bookmarked_fileIDs", mixIDs);

        //Recently listened mixes.
        String listenedIDs = "";
        mixes = History.getInstance().getMixes();
        // Same 50-ID cap and comma format, taken from the front of the history list.
        for(int i = 0; i < (mixes.size() <= 50 ? mixes.size() : 50); i++) {
            listenedIDs += (i == 0 ? "" : ",") + String.valueOf(mixes.get(i).id);
        }
        jsonGetter.addParameter("listened_fileIDs", listenedIDs);

        jsonGetter.execute();

        // This is advanced as soon as the request is sent, not when it returns, so the count check
        // at the top blocks further loads until the adapter holds at least this many items. For
        // example, last 0 with limit 20 sends offset 0 and sets last to 20, and the next page is
        // requested only once 20 items are present.
        controller.last += limit;
    }


    @Override
    public Controller getController() {
        return controller;
    }


    @Override
    public void setController(Controller controller) {
        // Throws ClassCastException for any other controller type.
        this.controller = (FeaturedViewController) controller;
        this.controller.setView(this);
        this.controller.getAdapter().setExpandListView(expandListView);
        expandListView.setAdapter(this.controller.getAdapter());
        // The list is shown even when the new adapter is empty, until refresh runs.
        emptyTextView.setVisibility(GONE);
        expandListView.setVisibility(VISIBLE);
    }
}
