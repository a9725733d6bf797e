/*
 * Shows one DJ's profile: photo, title, phone, city, link, description and favorite star in a list
 * header, followed by a list of music that asks the controller for ten more items whenever the end
 * is reached. A DJViewController holds the DJ and the adapter; setDJ(int) passes an id to the
 * controller, while setDJ(DJ) fills the widgets. The header also holds a DJTopView whose
 * controller is linked into the DJViewController, so setController can restore both. The photo
 * height is derived from its width and the image's aspect ratio, either animated, set after a
 * post, or recomputed on layout changes.
 */
package com.renmeria.top100.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.DJ;
import com.renmeria.top100.DJTopView;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.R;
import com.renmeria.top100.controllers.DJViewController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class DJView extends FrameLayout implements ControllerView {
    /**
     * Overwritten by each constructor call, so it refers to the most recently built DJView.
     */
    private static DJView instance;

    private DJViewController controller;
    private ListView listView;
    private DJTopView djTopView;
    private View header;
    private RelativeLayout titleLayout;
    private int itemPosition = -1;
    private int itemTop;

    public DJView(Context context) {
        this(context, null);
    }

    public DJView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DJView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        instance = this;

        controller = new DJViewController();

        View layout = LayoutInflater.from(context).inflate(R.layout.view_dj, this, true);
        // Inflated without a parent so it is not attached to this view; the ListView takes it
        // through addHeaderView.
        header = LayoutInflater.from(context).inflate(R.layout.list_view_dj_header, null);

        listView = layout.findViewById(R.id.view_dj_listView);
        djTopView = header.findViewById(R.id.view_dj_top);

        // The view is bound and the DJTopView's controller is linked before the adapter is read,
        // so the controller already knows both.
        controller.setView(this);
        controller.setDJTopViewController(djTopView.getController());

        TextView recentlyMusic = header.findViewById(R.id.view_dj_music_title);
        recentlyMusic.setTypeface(MainActivity.getInstance().getHeliosCondBold());
        recentlyMusic.setPaintFlags(recentlyMusic.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView adapterView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts include the header and stay true on every scroll callback while the last
                // row is visible, so loadNext(10) can be called repeatedly; with the header plus 9
                // rows all on screen, 0 + 10 == 10 fires at once.
                if(firstVisibleItem + visibleItemCount == totalItemCount) {
                    controller.loadNext(10);
                }
            }
        });
        // Header added before setAdapter, as older ListView versions require.
        listView.addHeaderView(header);
        listView.setAdapter(controller.getAdapter());

        layout.findViewById(R.id.view_dj_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        layout.findViewById(R.id.view_dj_favorite).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                favorite(view);
            }
        });

        layout.findViewById(R.id.view_dj_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openDJPage(view);
            }
        });

        layout.findViewById(R.id.view_dj_description_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openDescriptionPage(view);
            }
        });

        titleLayout = layout.findViewById(R.id.view_dj_titleLayout);
        titleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // smoothScrollToPositionFromTop only exists from Honeycomb; older devices fall
                // back to smoothScrollToPosition, which scrolls row 0 into view without aligning
                // it to the top.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    listView.smoothScrollToPositionFromTop(0, 0);
                } else {
                    listView.smoothScrollToPosition(0);
                }
            }
        });



    }

    public void setDJ(DJ dj) {
        setDJ(dj, true);
    }

    /**
     * enableAnimation is false when restoring through setController, so the photo is sized at once
     * instead of growing again.
     */
    public void setDJ(DJ dj, final boolean enableAnimation) {
        final ImageView photo = findViewById(R.id.view_dj_photo);

        // With an empty photo URL nothing is loaded and the photo's visibility is left as it was.
        if(!dj.photoURL.isEmpty()) {
            ImageLoader.getInstance().loadImage(dj.photoURL, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    photo.setImageBitmap(loadedImage);

                    if(enableAnimation) {
                        Animation a = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                super.applyTransformation(interpolatedTime, t);
                                // Height keeps the image's aspect ratio: a 720 px wide photo
                                // showing a 600 x 400 image gives ceil(720 * 400 / 600) = 480. It
                                // is recomputed on every frame, so it follows the current width.
                                int ph = (int) Math.ceil((float) photo.getWidth() * loadedImage.getHeight() / loadedImage.getWidth());
                                if (interpolatedTime < 1.0f) {
                                    // Height grows linearly with time, so halfway through the 200
                                    // ms the 480 px example is 240 px.
                                    photo.getLayoutParams().height = Math.round(ph * interpolatedTime);
                                    photo.requestLayout();
                                } else {
                                    photo.getLayoutParams().height = ph;
                                    photo.requestLayout();
                                }
                            }
                        };
                        a.setDuration(200);
                        // Starting from zero makes the photo open out rather than jump to full
                        // height.
                        photo.getLayoutParams().height = 0;

                        photo.startAnimation(a);

                    } else {
                        // Posting defers the read of photo.getWidth() until queued layout work has
                        // run; a width still at 0 would give a height of 0.
                        DJView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                int ph = (int) Math.ceil((float) photo.getWidth() * loadedImage.getHeight() / loadedImage.getWidth());
                                photo.getLayoutParams().height = ph;
                                photo.requestLayout();
                            }
                        });
                    }

                }
            });
            // The photo is made visible at once, before the image has loaded.
            photo.setVisibility(View.VISIBLE);
        }
        // Shown on every call because an earlier DJ with no description may have hidden it; it is
        // hidden again below when this description is empty.
        header.findViewById(R.id.view_dj_description_linearLayout).setVisibility(View.VISIBLE);

        TextView title = findViewById(R.id.view_dj_title);
        TextView phone = findViewById(R.id.view_dj_phone);
        TextView city = findViewById(R.id.view_dj_city);
        TextView link = findViewById(R.id.view_dj_link);
        TextView description = findViewById(R.id.view_dj_description);

        title.setText(dj.title);
        phone.setText(dj.phone);
        city.setText(dj.city);
        link.setText(dj.URL.replace("http://", ""));
        description.setText(dj.description);

        title.setTypeface(MainActivity.getInstance().getHeliosCond());
        title.setPaintFlags(title.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
        link.setPaintFlags(link.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);


        // Phone and city are hidden when empty and shown again otherwise, since an earlier DJ
        // may have hidden them.
        if(dj.phone.isEmpty()) {
            phone.setVisibility(View.GONE);
        } else {
            phone.setVisibility(View.VISIBLE);
        }

        if(dj.city.isEmpty()) {
            city.setVisibility(View.GONE);
        } else {
            city.setVisibility(View.VISIBLE);
        }

        if(dj.description.isEmpty()) {
            findViewById(R.id.view_dj_description_linearLayout).setVisibility(View.GONE);
        }

        // The star is set on every call so a reused view never keeps the previous DJ's state.
        ImageView favorite = findViewById(R.id.view_dj_favorite);
        // The star is red for favorites and grey otherwise.
        if(Favorite.getInstance().isFavorite(dj)) {
            favorite.setImageResource(R.drawable.star_red);
        } else {
            favorite.setImageResource(R.drawable.star_grey);
        }

        // The gif view is hidden and the list shown once the DJ's fields are filled.
        findViewById(R.id.view_dj_gifView).setVisibility(GONE);
        listView.setVisibility(VISIBLE);

    }

    public void setDJ(int id) {
        controller.setDJ(id);
    }

    public DJ getDJ() {
        return controller.getDJ();
    }

    public ListView getListView() {
        return listView;
    }

    public DJTopView getDJTopView() {
        return djTopView;
    }

    public View getHeader() {
        return header;
    }

    public void goToItem(int position, int top) {
        this.itemPosition = position;
        this.itemTop = top;
    }

    public void refreshNewMusic() {
        // The music section is shown only when the adapter has rows and is never hidden here.
        if(controller.getAdapter().getCount() != 0) {
            header.findViewById(R.id.view_dj_music_linearLayout).setVisibility(View.VISIBLE);
        }
    }

    public void back() {
        MainActivity.getInstance().getContent().popView();
    }

    /**
     * v must be the star ImageView; the store and the icon are toggled together so they stay in
     * step.
     */
    public void favorite(View v) {
        ImageView favorite = (ImageView) v;

        if(Favorite.getInstance().isFavorite(controller.getDJ())) {
            Favorite.getInstance().removeFavorite(controller.getDJ());
            favorite.setImageResource(R.drawable.star_grey);
        } else {
            Favorite.getInstance().addFavorite(controller.getDJ());
            favorite.setImageResource(R.drawable.star_red);
        }
    }

    public void openDJPage(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(controller.getDJ().URL));
        getContext().startActivity(intent);
    }

    public void openDescriptionPage(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(controller.getDJ().URL));
        getContext().startActivity(intent);
    }

    public static DJView getInstance() {
        return instance;
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The photo is refitted only when this view's size or position changed.
        if (!changed) return;

        // fit the photo height to its width, keeping the image's aspect ratio
        this.post(new Runnable() {
            @Override
            public void run() {
                ImageView photo = findViewById(R.id.view_dj_photo);
                Drawable d = photo.getDrawable();
                // Without a drawable there is no aspect ratio to fit, so the height is left alone.
                if (d == null) return;
                int w = d.getIntrinsicWidth();
                int h = d.getIntrinsicHeight();
                // Uses the drawable's intrinsic size, so a 300 x 200 drawable in a 720 px wide
                // photo gives 480 px.
                int ph = (int) Math.ceil((float) photo.getWidth() * h / w);
                Log.d("TOP100", "wh "+String.valueOf(w)+" "+String.valueOf(h)+" pw "+photo.getWidth());
                photo.getLayoutParams().height = ph;
                photo.requestLayout();
            }
        });
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public void setController(Controller controller) {
        this.controller = (DJViewController) controller;

        this.controller.setView(this);

        // The DJ's widgets are refilled without animation before the new adapter is attached.
        setDJ(this.controller.getDJ(), false);
        listView.setAdapter(this.controller.getAdapter());
        refreshNewMusic();

        // The DJTopView receives the controller linked into the DJViewController, keeping both
        // parts in sync.
        djTopView.setController(this.controller.getDJTopViewController());
    }
}
