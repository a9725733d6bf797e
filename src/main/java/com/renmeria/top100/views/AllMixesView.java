/*
 * Shows a titled list of mix entries, with an AllMixesController owning the adapter, the playlist
 * and the title text. setMixes fills the adapter and the controller's playlist from the same list.
 * Tapping an entry refreshes the server with that entry's mode, period and style, calls popAll on
 * the content and moves the main view to the entry's rank. setController swaps in another
 * controller, binds it to this view and reapplies its title and adapter.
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
import android.widget.ListView;
import android.widget.TextView;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.DJTopView;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.R;
import com.renmeria.top100.Server;
import com.renmeria.top100.controllers.AllMixesController;

import java.util.ArrayList;

public class AllMixesView extends FrameLayout implements ControllerView {
    private AllMixesController controller;
    private TextView title;
    private ListView listView;
    /**
     * Each constructor call overwrites this, so getInstance returns the most recently built view,
     * not necessarily the one on screen.
     */
    private static AllMixesView instance;

    public AllMixesView(Context context) {
        this(context, null);
    }

    public AllMixesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllMixesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // singleton
        instance = this;

        // controller
        controller = new AllMixesController();

        final View layout = LayoutInflater.from(context).inflate(R.layout.view_all_mixes, this, true);

        // An empty header row as tall as title_height shifts the first real row down by that
        // height.
        View blankView = new View(context);
        blankView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.title_height)));

        listView = layout.findViewById(R.id.view_all_mixes_listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("TOP100", "mix item onclick");
                // getItemAtPosition takes the raw list position, header included, so no offset is
                // needed here.
                DJTopView.MixTop item = (DJTopView.MixTop) parent.getItemAtPosition(position);
                Server.getInstance().refresh(item.mode, item.period, item.styleId);
                MainActivity.getInstance().getContent().popAll();
                // item.number is a 1-based rank while goToItem takes an index, so rank 5 goes to
                // index 4.
                MainView.getInstance().goToItem(item.number - 1);
            }
        });
        // The header is added before setAdapter, because older Android versions reject
        // addHeaderView after an adapter is set.
        listView.addHeaderView(blankView);
        listView.setAdapter(controller.getAdapter());

        title = layout.findViewById(R.id.view_all_mixes_title);
        title.setTypeface(MainActivity.getInstance().getHeliosCond());
        title.setPaintFlags(title.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);

        layout.findViewById(R.id.view_all_mixes_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

    }

    public void setTitleText(String text) {
        // The title is also kept in the controller so that setController can restore it when this
        // controller is moved to another view.
        controller.title = text;
        title.setText(text);
    }

    public String getTitleText() {
        return title.getText().toString();
    }

    public void setMixes(ArrayList<DJTopView.MixTop> mixes) {
        controller.getAdapter().setMixes(mixes);

        // addMix is called for every entry in list order, so the playlist matches the order of the
        // adapter's rows.
        for(DJTopView.MixTop mixTop : mixes) {
            controller.getPlaylist().addMix(mixTop.mix);
        }
    }

    public ListView getListView() {
        return listView;
    }

    public void back() {
        MainActivity.getInstance().getContent().popView();
    }

    public static AllMixesView getInstance() {
        return instance;
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public void setController(Controller controller) {
        // The cast throws ClassCastException for any controller that is not an AllMixesController.
        this.controller = (AllMixesController) controller;
        this.controller.setView(this);
        setTitleText(this.controller.title);
        listView.setAdapter(this.controller.getAdapter());
    }
}
