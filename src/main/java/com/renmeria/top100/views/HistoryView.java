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
import com.renmeria.top100.DJShort;
import com.renmeria.top100.ExpandListView;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.controllers.HistoryViewController;

/**
 * View for displaying history of mixes.
 *
 * @see com.renmeria.top100.controllers.HistoryViewController
 */
public class HistoryView extends FrameLayout implements ControllerView{

    /** ListView that implements expandable list items. */
    private ExpandListView expandListView;

    /** TextView that shows when there is no items in adapter. */
    private TextView emptyTextView;

    /** Current controller. */
    private HistoryViewController controller = new HistoryViewController();


    /**
     * Creates new HistoryView instance.
     *
     * @param context   Context.
     */
    public HistoryView(Context context) {
        this(context, null);
    }


    /**
     * Creates new HistoryView instance.
     *
     * @param context   Context.
     * @param attrs     AttributeSet.
     */
    public HistoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     *
     * Creates new HistoryView instance.
     *
     * @param context       Context.
     * @param attrs         AttributeSet.
     * @param defStyleAttr  Default style of view.
     */
    public HistoryView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        //Inflate layout.
        View root = LayoutInflater.from(context).inflate(R.layout.view_history, this, true);

        emptyTextView = root.findViewById(R.id.view_history_empty);

        //Add an additional header view to a list for correct displaying.
        View headerView = new View(context);
        headerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.title_height)));

        expandListView = root.findViewById(R.id.view_history_expandListView);

        controller.setView(this); //Set current view to controller.
        controller.getAdapter().setExpandListView(expandListView);

        //On item click, program shows DJ who's made this mix.
        expandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getItemAtPosition(position);
                // The header row yields null, so this check ignores it along with mix rows.
                if (object instanceof DJShort) {
                    DJView dj = new DJView(getContext());
                    dj.setDJ(((DJShort)object).id);
                    MainActivity.getInstance().getContent().pushView(dj);
                }
            }
        });

        //Expand special option--audio player and some options.
        expandListView.setOnChildExpandListener(new ExpandListView.OnChildExpandListener() {
            @Override
            public void onChildExpand(AdapterView<?> parent, View view, int position, long id, boolean expanded) {
                if(expanded) {
                    // Assumes only mix rows expand; other item types would fail this cast.
                    Mix mix = (Mix)parent.getItemAtPosition(position);
                    AudioPlayerView apv = view.findViewById(R.id.item_mix_child_audio_player);
                    apv.setMix(mix);
                    // The player receives the controller's whole playlist, not just this mix.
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

        // This must precede setAdapter, because before API 19 ListView throws if a header is added
        // after the adapter. Row 0 becomes the spacer, so list positions run one ahead of adapter
        // positions.
        expandListView.addHeaderView(headerView);

        expandListView.setAdapter(controller.getAdapter());

        //Automatically hides empty text view if it shouldn't display.
        if(controller.getAdapter().getCount() != 0) {
            // Only hides the empty text. With no items, the visibility from the layout stays.
            emptyTextView.setVisibility(GONE);
            expandListView.setVisibility(VISIBLE);
        }

        //Set up title and back button.
        TextView title = root.findViewById(R.id.view_history_title);
        title.setTypeface(MainActivity.getInstance().getHeliosCond());
        title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        root.findViewById(R.id.view_history_back).setOnClickListener(new OnClickListener() {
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
        // The expanded position is set before the adapter is notified, so the rebind draws that
        // row expanded, and only then does the list scroll to it.
        expandListView.setExpandedPosition(position);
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
        // Every refresh collapses any expanded row.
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


    @Override
    public Controller getController() {
        return controller;
    }


    /**
     * Sets controller to ensure that View have actual state of model.
     *
     * @param controller Instance of controller.
     */
    @Override
    public void setController(Controller controller) {
        // Throws ClassCastException if given another controller type.
        this.controller = (HistoryViewController) controller;
        this.controller.setView(this);
        this.controller.getAdapter().setExpandListView(expandListView);
        expandListView.setAdapter(this.controller.getAdapter());
        // An empty adapter shows the empty text.
        refresh();
    }
}
