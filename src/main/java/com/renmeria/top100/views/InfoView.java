package com.renmeria.top100.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renmeria.top100.MainActivity;
import com.renmeria.top100.R;

/**
 * Info view.
 */
public class InfoView extends FrameLayout {

    /**
     * Creates new InfoView instance.
     *
     * @param context Context.
     */
    public InfoView(Context context) {
        this(context, null);
    }


    /**
     * Creates new InfoView instance.
     *
     * @param context   Context.
     * @param attrs     AttributeSet.
     */
    public InfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Creates new InfoView instance.
     *
     * @param context       Context.
     * @param attrs         AttributeSet.
     * @param defStyleAttr  Default style of view.
     */
    public InfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //Inflate layout.
        View root = LayoutInflater.from(context).inflate(R.layout.view_info,
                this, true);

        root.findViewById(R.id.view_info_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        TextView title = root.findViewById(R.id.view_info_title);
        // Relies on the MainActivity instance already existing when this view is built.
        title.setTypeface(MainActivity.getInstance().getHeliosCond());
        // Adds subpixel positioning to the flags already set instead of replacing them.
        title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }


    /**
     * Requests to content to go back to the previous view.
     */
    public void back() {
        // Goes back by popping from the content, so this view is expected to have been pushed
        // there.
        MainActivity.getInstance().getContent().popView();
    }
}
