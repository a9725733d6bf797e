/*
 * Slide-in side menu that switches chart mode and style, opens other screens by pushing views onto
 * MainActivity's content, starts a search and shows the app version. Mode buttons share one
 * listener and style buttons share another: each updates the selection, asks Server to refresh,
 * then hides the menu. setStyle also rebuilds the main title from the selected mode, the selected
 * style and the server's period. show and hide slide the menu and the content container together,
 * guarded by the visible and animating flags, so setContentContainer must be called before either.
 * The last constructed instance is reachable through getInstance.
 */
package com.renmeria.top100;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmeria.top100.views.FavoriteView;
import com.renmeria.top100.views.FeaturedView;
import com.renmeria.top100.views.HistoryView;
import com.renmeria.top100.views.InfoView;
import com.renmeria.top100.views.MainView;
import com.renmeria.top100.views.SearchView;
import com.renmeria.top100.views.SuggestedView;

import java.util.ArrayList;
import java.util.Calendar;

public class MenuView extends FrameLayout implements TextView.OnEditorActionListener
{
    /**
     * Set only while a show or hide animation runs; both methods return at once while it is true,
     * so a tap mid-slide is ignored rather than restarting from a half-open position.
     */
    private boolean 					animating;
    /**
     * Flipped when show or hide is called, not when its animation ends, so a repeated call is
     * dropped as a duplicate.
     */
    private boolean 					visible;

    /**
     * The view shifted beside the menu; show and hide dereference it, so it must be set through
     * setContentContainer first.
     */
    ViewGroup 							content;

    /**
     * setMode matches these buttons by their string tags, not by their position in the list.
     */
    ArrayList<Button>       			modes;
    /**
     * Always begins with the all-styles button; addStyle appends after it and treats the last
     * entry as the bottom button.
     */
    ArrayList<Button>		 			styles;
    /**
     * Remembered by setMode; setStyle reads its text to build the title, so a mode must be
     * selected before a style.
     */
    Button					 			currentMode;
    Button						        currentStyle;

    public MenuView(Context context)
    {
        this(context, null);
    }

    public MenuView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Published before inflation so code reached during construction can already find the menu
        // through getInstance.
        instance = this;

		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaches the layout to this frame, so later findViewById calls on this view find the
		// menu's children.
		View view = inflater.inflate(R.layout.view_menu, this, true);

		Typeface helios_cond = MainActivity.getInstance().getHeliosCond();

		// Режимы
        modes = new ArrayList<>();
        // Each mode button carries its mode string as a tag, which the shared listener passes to
        // setMode and Server.
        modes.add(view.findViewById(R.id.menu_buttonDJs));
        modes.add(view.findViewById(R.id.menu_buttonMusicians));
        modes.add(view.findViewById(R.id.menu_buttonRadioshows));
        modes.add(view.findViewById(R.id.menu_buttonMixes));
        modes.add(view.findViewById(R.id.menu_buttonTracks));
        modes.add(view.findViewById(R.id.meun_buttonRemixes));

        for (Button mode : modes)
        {
            mode.setOnClickListener(modeOnClickListener);
            mode.setTypeface(helios_cond);
            mode.setPaintFlags(mode.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        // Стили
        styles = new ArrayList<>();
        // Only the all-styles button exists at construction; the rest are added by addStyle.
        styles.add(view.findViewById(R.id.menu_buttonAllStyles));

        for (Button style : styles)
        {
            style.setOnClickListener(styleOnClickListener);
            style.setTypeface(helios_cond);
            style.setPaintFlags(style.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

		Button button = view.findViewById(R.id.menu_buttonInfo);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                // Each navigation button pushes a fresh screen and then closes the menu.
                MainActivity.getInstance().getContent().pushView(new InfoView(getContext()));
                hide();
			}
		});
		button.setTypeface(helios_cond);
        button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		button = view.findViewById(R.id.menu_buttonFavorite);
        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MainActivity.getInstance().getContent().pushView(new FavoriteView(getContext()));
                hide();
            }
        });
        button.setTypeface(helios_cond);
        button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		button = view.findViewById(R.id.menu_buttonHistory);
        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MainActivity.getInstance().getContent().pushView(new HistoryView(getContext()));
                hide();
            }
        });
        button.setTypeface(helios_cond);
        button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		button = view.findViewById(R.id.menu_buttonSuggested);
        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SuggestedView suggestedView = new SuggestedView(getContext());
                // The view is asked for its first 20 entries before it is pushed.
                suggestedView.suggestNext(20);
                MainActivity.getInstance().getContent().pushView(suggestedView);
                hide();
            }
        });
        button.setTypeface(helios_cond);
        button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        button = view.findViewById(R.id.menu_buttonFeatured);
        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FeaturedView featuredView = new FeaturedView(getContext());
                featuredView.suggestNext(20);
                MainActivity.getInstance().getContent().pushView(featuredView);
                hide();
            }
        });
        button.setTypeface(helios_cond);
        button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		button = view.findViewById(R.id.menu_buttonPlayingNow);
		button.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                // Lets AudioPlayerService2 restore its own view instead of pushing a new one.
                AudioPlayerService2.getInstance().restoreView();

                hide();
            }
        });
        button.setTypeface(helios_cond);
        button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        EditText edittext = view.findViewById(R.id.menu_search);
        // Searches start from the keyboard action, handled in onEditorAction.
        edittext.setOnEditorActionListener(this);

        // Версия
        TextView version = view.findViewById(R.id.menu_version);

        try
        {
            // If the package lookup fails the stack trace is printed and the version text keeps
            // whatever the layout gave it.
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // The year range ends at the device's current year, read each time the menu is built.
            version.setText("Music sounds better with you ;)\n2005-" + Calendar.getInstance().get(Calendar.YEAR) +
                    " © ACME MUSIC\nВерсия " + info.versionName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Tapping the background area closes the menu; show makes this view visible and hide
        // removes it.
        view.findViewById(R.id.menu_background).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hide();
            }
        });

        // Плеер
        AudioPlayerService2.setMenu(view.findViewById(R.id.menu_player),
                view.findViewById(R.id.menu_audio_player_title),
                view.findViewById(R.id.menu_audio_player));
    }

	OnClickListener modeOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            // The menu selection is updated before the server refresh, and the menu closes
            // afterwards.
            String mode = (String)v.getTag();
            setMode(mode);
            Server.getInstance().refreshMode(mode);
            hide();
		}
	};

    OnClickListener styleOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Tags must be numeric strings; any other tag throws NumberFormatException here.
            int style = Integer.parseInt((String)v.getTag());
            setStyle(style);
            Server.getInstance().refreshStyle(style);
            hide();
        }
    };

    public void setContentContainer(ViewGroup container)
    {
        content = container;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void show()
    {
        if (animating)
            return;

        if (visible)
            return;

        visible = true;

        final RelativeLayout menu = findViewById(R.id.menu_relativeLayout);
        // The menu width is the slide distance and is read when show is called, so the menu must
        // already be laid out.
        final int offset = menu.getWidth();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                super.applyTransformation(interpolatedTime, t);

                // Frames before the end interpolate; the final frame writes exact end values so
                // the int cast cannot leave the menu a pixel off.
                if (interpolatedTime < 1.f)
                {
                    // With L the interpolated value, the menu's left margin is L minus offset and
                    // the content shifts by L, so both edges move together. For example, offset
                    // 300 and L 120 give a margin of -180 and padding of 120 left and -120 right.
                    int leftMargin = (int)Helper.mix(0.f, offset, interpolatedTime);
                    ((RelativeLayout.LayoutParams)menu.getLayoutParams()).leftMargin = leftMargin - offset;

                    menu.requestLayout();

                    // The negative right padding matches the left one, so the content keeps its
                    // width while it shifts right.
                    content.setPadding(leftMargin, 0, -leftMargin, 0);
                }
                else
                {
                    ((RelativeLayout.LayoutParams)menu.getLayoutParams()).leftMargin = 0;

                    menu.requestLayout();

                    content.setPadding(offset, 0, -offset, 0);
                }
            }
        };

        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        // The animation runs on the content container and moves both views through margins and
        // padding in its callback rather than through a view transform.
        content.startAnimation(animation);

        // The background appears immediately on show, but hide only removes it when its animation
        // ends.
        findViewById(R.id.menu_background).setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        if (animating)
            return;

        if (!visible)
            return;

        visible = false;

        final RelativeLayout menu = findViewById(R.id.menu_relativeLayout);
        final int offset = menu.getWidth();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                super.applyTransformation(interpolatedTime, t);

                if (interpolatedTime < 1.f)
                {
                    // Reverses the opening path: L goes from offset toward 0, so the menu ends at
                    // -offset, fully off to the left, and the content padding returns to zero.
                    int leftMargin = (int)Helper.mix(offset, 0.f, interpolatedTime);
                    ((RelativeLayout.LayoutParams)menu.getLayoutParams()).leftMargin = leftMargin - offset;

                    menu.requestLayout();

                    content.setPadding(leftMargin, 0, -leftMargin, 0);
                }
                else
                {
                    ((RelativeLayout.LayoutParams)menu.getLayoutParams()).leftMargin = -offset;

                    menu.requestLayout();

                    content.setPadding(0, 0, 0, 0);
                }
            }
        };

        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                animating = false;
                findViewById(R.id.menu_background).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        content.startAnimation(animation);
    }

    public void setMode(String mode)
    {
        for (Button modeButton : modes)
        {
            // Tags are compared with equals, so a mode matching no tag deselects every button and
            // leaves currentMode unchanged.
            boolean selected = modeButton.getTag().equals(mode);

            modeButton.setSelected(selected);

            if (selected)
                currentMode = modeButton;
        }
    }

    public void setStyle(int style)
    {
        for (Button styleButton : styles)
        {
            // Each tag is parsed again; only the matching button is selected and builds the title.
            boolean selected = Integer.parseInt((String)styleButton.getTag()) == style;

            styleButton.setSelected(selected);

            if (selected)
            {
                currentStyle = styleButton;

                String period;

                // The server's period codes 1w, 1m and 1y map to the Russian words for week, month
                // and year; any other code falls through to the last branch.
                if (Server.getInstance().getPeriod().equals("1w"))
                    period = "неделю";
                else if (Server.getInstance().getPeriod().equals("1m"))
                    period = "месяц";
                else if (Server.getInstance().getPeriod().equals("1y"))
                    period = "год";
                else
                    period = "\ufffd\ufffd\ufffd";

                // Keeps the mode label up to its first space, e.g. "Tracks today" becomes
                // "Tracks".
                String name = currentMode.getText().toString().replaceAll(" .*", "");

                // Style 0 is the all-styles entry and leaves the mode name alone. Any other style
                // is prefixed, e.g. style "House" with mode "Tracks" gives "House tracks", while
                // "DJs" keeps its capital.
                if (Integer.parseInt((String)styleButton.getTag()) != 0)
                    name = currentStyle.getText() + " " + (name.equals("DJs") ? name : name.toLowerCase());

                // Passes the short name, and the name followed by the period phrase, to the main
                // view's title.
                MainView.getInstance().setTitleText(name, name + " за " + period);
            }
        }
    }

    public void clearStyles()
    {
        // The all-styles button is looked up after this removal, so it lives outside this
        // container and survives. It becomes the bottom button again and the list is reset to it
        // alone.
        LinearLayout linearLayout = findViewById(R.id.menu_linearLayoutStyles);
        linearLayout.removeAllViews();

        Button button = findViewById(R.id.menu_buttonAllStyles);
        button.setBackgroundResource(R.drawable.menu_button_background_last_selector);
        styles.clear();
        styles.add(button);
    }

    /**
     * The style id is stored as a string tag and parsed back by the listener and by setStyle.
     */
    public void addStyle(String style, int styleId)
    {
        LinearLayout linearLayout = findViewById(R.id.menu_linearLayoutStyles);
        // Inflated with attachToRoot false so the layout parameters come from the container while
        // the button is added explicitly below.
        Button button = (Button)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.item_menu, linearLayout, false);
        button.setText(style);
        button.setTag(String.valueOf(styleId));
        button.setOnClickListener(styleOnClickListener);
        button.setTypeface(MainActivity.getInstance().getHeliosCond());
        button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        // The new button takes the bottom-button background, so the previous bottom button is
        // switched to the plain one.
        button.setBackgroundResource(R.drawable.menu_button_background_last_selector);
        linearLayout.addView(button);

        // Бывшая последняя кнопка получает обычный фон, отступ слева сохраняется
        Button last = styles.get(styles.size()-1);
        // Setting a background resource can replace a view's padding with the drawable's, so the
        // left padding is read first and restored; the other sides are set to zero.
        int paddingLeft = last.getPaddingLeft();
        last.setBackgroundResource(R.drawable.menu_button_background_selector);
        last.setPadding(paddingLeft, 0, 0, 0);

        styles.add(button);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Only the keyboard's search action is handled and consumed; other actions return false so
        // the default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            SearchView searchView = new SearchView(getContext());
            // The text is passed as typed, with no trimming or empty check.
            searchView.setSearchString(view.getText().toString());
            MainActivity.getInstance().getContent().pushView(searchView);

            hide();

            // The soft keyboard is dismissed using the search field's window token.
            InputMethodManager imm = (InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

            return true;
        }

        return false;
    }

    //------------------------------------------------------------------------//

    public static MenuView getInstance()
    {
        // Returns the most recently constructed menu, or null before any has been built.
        return instance;
    }

    private static MenuView instance;
}
