/*
 * Runs the main screen: two lists share one header with a week/month/year segmented selector, and
 * only one list is visible at a time. One list shows DJs and the other shows expandable mixes.
 * setDJs and setMixes switch which list is visible and apply any scroll position that goToItem
 * stored earlier. Picking a period asks Server to refresh with the current mode and style.
 * Scrolling either list off its header row collapses an animated title bar, and scrolling back
 * expands it. setMixes records a MainViewController snapshot of the playlist and the Server
 * settings, and setController later pushes those values back into the header, MenuView and Server.
 */
package com.renmeria.top100.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmeria.top100.AudioPlayerView;
import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.DJShort;
import com.renmeria.top100.ExpandListView;
import com.renmeria.top100.GifView;
import com.renmeria.top100.Helper;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.MenuView;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.Server;
import com.renmeria.top100.adapters.DJAdapter;
import com.renmeria.top100.adapters.MixAdapter;
import com.renmeria.top100.controllers.MainViewController;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class MainView extends FrameLayout implements RadioGroup.OnCheckedChangeListener, ControllerView {
	/**
	 * Position stored by goToItem when expandFirst is false, for the next setDJs or setMixes to
	 * use. -1 means nothing is pending, and both of those methods set it back to -1 once used.
	 */
	private int itemPosition = -1;

	private DJAdapter djAdapter;
	private MixAdapter mixAdapter;

	private View header;
	private ListView listView;
	private ExpandListView expandListView;
	private SegmentedGroup periodGroup;
	private RadioButton periodWeek;
	private RadioButton periodMonth;
	private RadioButton periodYear;

	private ImageView menuButton;
	private View loadingView;
	private GifView gifView;
	private TextView title;
	private TextView smallTitle;
	private RelativeLayout titleLayout;

	private MainViewController controller;

	public MainView(Context context) {
		this(context, null);
	}

	public MainView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Holds the most recently constructed MainView, so getInstance returns null until one has been
	 * built.
	 */
	private static MainView instance;

	public MainView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		instance = this;

		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.view_main, this, true);

		djAdapter = new DJAdapter();
		mixAdapter = new MixAdapter();

		// This one header view is added to both lists below. That works because only one of the
		// lists is ever visible.
		header = LayoutInflater.from(context).inflate(R.layout.list_view_header, null);
		periodGroup = header.findViewById(R.id.list_view_header_segmented);
		periodWeek = header.findViewById(R.id.list_view_header_week);
		periodMonth = header.findViewById(R.id.list_view_header_month);
		periodYear = header.findViewById(R.id.list_view_header_year);

		// setLayerType exists only from API 11, hence the version check around the software layers
		// for the three period buttons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			periodWeek.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			periodMonth.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			periodYear.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		periodGroup.setTintColor(Color.parseColor("#c6190e"), Color.parseColor("#ffffff"));
		// The period buttons are set up before the change listener is attached at the end of this
		// block, so checking the stored period here does not call Server.refresh.
		setPeriodsEnabled(Server.getInstance().isWeekEnabled(), Server.getInstance().isMonthEnabled(), Server.getInstance().isYearEnabled());
		setCurrentPeriod(Server.getInstance().getPeriod());
		periodGroup.setOnCheckedChangeListener(this);

		listView = view.findViewById(R.id.view_main_listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
			                        int position, long id) {

				DJView djView = new DJView(getContext());
				// Looks up by row id rather than position, because position counts the header
				// row as 0.
				djView.setDJ(((DJShort) djAdapter.getItem((int) id)).id);
				MainActivity.getInstance().getContent().pushView(djView);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Position 0 is the shared header row. The title therefore stays expanded while
				// any part of the header shows. Both title methods return at once if already in
				// the wanted state, so calling them on every scroll event only animates on a real
				// change.
				if (absListView.getFirstVisiblePosition() == 0)
					expandTitle();
				else
					collapseTitle();
			}
		});
		listView.addHeaderView(header);
		listView.setAdapter(djAdapter);

		expandListView = view.findViewById(R.id.view_main_expandListView);
		expandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (absListView.getFirstVisiblePosition() == 0)
					expandTitle();
				else
					collapseTitle();
			}
		});
		expandListView.setOnChildExpandListener(new ExpandListView.OnChildExpandListener() {
			@Override
			public void onChildExpand(AdapterView<?> adapterView, View item, int index, long id, boolean expanded) {
				if (expanded) {
					// The row id is used as the adapter index of the mix, as in the DJ list.
					Mix child = (Mix) mixAdapter.getItem((int) id);

					AudioPlayerView playerView = item.findViewById(R.id.item_mix_child_audio_player);
					playerView.setMix(child);
					item.findViewById(R.id.item_mix_download).setVisibility(View.VISIBLE);
					item.findViewById(R.id.item_mix_favorite).setVisibility(View.VISIBLE);
					item.findViewById(R.id.item_mix_author).setVisibility(View.VISIBLE);
				} else {
					item.findViewById(R.id.item_mix_download).setVisibility(View.GONE);
					item.findViewById(R.id.item_mix_favorite).setVisibility(View.GONE);
					item.findViewById(R.id.item_mix_author).setVisibility(View.GONE);
				}
			}
		});
		expandListView.addHeaderView(header);
		mixAdapter.setExpandListView(expandListView);
		expandListView.setAdapter(mixAdapter);

		menuButton = view.findViewById(R.id.menu_show_button);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuView.getInstance().show();
			}
		});

		loadingView = view.findViewById(R.id.view_main_loadingView);
		gifView = view.findViewById(R.id.view_main_gifView);

		title = view.findViewById(R.id.view_main_titleText);
		title.setTypeface(MainActivity.getInstance().getHeliosCond());
		title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		smallTitle = view.findViewById(R.id.view_main_smallTitleText);
		smallTitle.setTypeface(MainActivity.getInstance().getHeliosCond());
		smallTitle.setPaintFlags(smallTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		titleLayout = findViewById(R.id.view_main_titleLayout);

		// The heights and margins are read once here and fed to the title animations.
		expandedTitleHeight = getResources().getDimensionPixelSize(R.dimen.title_height);
		collapsedTitleHeight =  getResources().getDimensionPixelSize(R.dimen.title_collapsed_height);
		// The margin centres the menu button vertically. For example, a 96 px title and a 48 px
		// button give (96 - 48) / 2 = 24 px.
		expandedMenuButtonTopMargin = (expandedTitleHeight - getResources().getDimensionPixelSize(R.dimen.menu_button_size)) / 2;
		collapsedMenuButtonTopMargin = (collapsedTitleHeight - getResources().getDimensionPixelSize(R.dimen.menu_button_size)) / 2;
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		switch (checkedId) {
			case R.id.list_view_header_month:
				Server.getInstance().refresh(
						Server.getInstance().getMode(),
						"1m",
						Server.getInstance().getStyleId());
				break;
			case R.id.list_view_header_week:
				Server.getInstance().refresh(
						Server.getInstance().getMode(),
						"1w",
						Server.getInstance().getStyleId());
				break;
			case R.id.list_view_header_year:
				Server.getInstance().refresh(
						Server.getInstance().getMode(),
						"1y",
						Server.getInstance().getStyleId());
				break;
		}
	}

	public void goToItem(int position) {
		goToItem(position, false, false);
	}

	/**
	 * With expandFirst, both lists scroll now. The mix row at that position is marked expanded and
	 * the adapter is notified so the rows redraw. Without it, the position is only stored and
	 * applied by the next setDJs or setMixes.
	 */
	public void goToItem(int position, boolean expandFirst, boolean smooth) {
		if (expandFirst) {
			if (smooth)
				listView.smoothScrollToPosition(position);
			else
				listView.setSelection(position);
			expandListView.setExpandedPosition(position, false);
			mixAdapter.notifyDataSetChanged();
			if (smooth)
				expandListView.smoothScrollToPosition(position);
			else
				expandListView.setSelection(position);
		} else {
			itemPosition = position;
		}
	}

	/**
	 * Shows the DJ list and clears any expanded mix row. It selects the pending position, or 0 if
	 * none is pending. Both lists get the same selection, so switching lists keeps the place.
	 */
	public void setDJs(ArrayList<DJShort> djs) {
		expandListView.resetExpandedPosition();
		if (itemPosition == -1) {
			itemPosition = 0;
		}
		djAdapter.setDJs(djs);
		listView.setVisibility(VISIBLE);
		expandListView.setVisibility(GONE);
		listView.setSelection(itemPosition);
		expandListView.setSelection(itemPosition);
		itemPosition = -1;
	}

	/**
	 * If a position is pending, that mix row is expanded; otherwise any expansion is cleared and
	 * position 0 is used. A fresh controller copies the playlist and Server's current mode,
	 * period, style and enabled periods. Its title text is filled only by later setTitleText
	 * calls.
	 */
	public void setMixes(ArrayList<Mix> mixes) {
		if (itemPosition == -1) {
			expandListView.resetExpandedPosition();
			itemPosition = 0;
		} else {
			expandListView.setExpandedPosition(itemPosition);
		}
		controller = new MainViewController();
		controller.getPlaylist().addAllMixes(mixes);

		controller.mode = Server.getInstance().getMode();
		controller.period = Server.getInstance().getPeriod();
		controller.styleId = Server.getInstance().getStyleId();
		controller.weekEnabled = Server.getInstance().isWeekEnabled();
		controller.monthEnabled = Server.getInstance().isMonthEnabled();
		controller.yearEnabled = Server.getInstance().isYearEnabled();

		mixAdapter.setPlaylist(controller.getPlaylist());
		mixAdapter.setController(controller);
		listView.setVisibility(GONE);
		expandListView.setVisibility(VISIBLE);
		listView.setSelection(itemPosition);
		expandListView.setSelection(itemPosition);
		itemPosition = -1;
	}

	/**
	 * Also records the texts in the current controller, if one exists, so setController can
	 * restore them.
	 */
	public void setTitleText(String titleStr, String smallTitleStr) {
		if (controller != null) {
			controller.titleText = titleStr;
			controller.smallTitleText = smallTitleStr;
		}
		title.setText(titleStr);
		smallTitle.setText(smallTitleStr);
	}

	/**
	 * updateBackground runs after the visibility changes so the segmented group redraws around the
	 * buttons now shown.
	 */
	public void setPeriodsEnabled(boolean week, boolean month, boolean year) {
		periodWeek.setVisibility(week ? VISIBLE : GONE);
		periodMonth.setVisibility(month ? VISIBLE : GONE);
		periodYear.setVisibility(year ? VISIBLE : GONE);
		periodGroup.updateBackground();
	}

	/**
	 * An unknown code leaves the checked button unchanged. p must not be null.
	 */
	public void setCurrentPeriod(String p) {
		if (p.equals("1w")) {
			periodWeek.setChecked(true);
		} else if (p.equals("1m")) {
			periodMonth.setChecked(true);
		} else if (p.equals("1y")) {
			periodYear.setChecked(true);
		}
	}

	/**
	 * Loading empties both adapters and shows the spinner. Finishing shows the menu button and
	 * title bar but does not refill the lists; setDJs or setMixes do that. INVISIBLE keeps the
	 * spinner's layout space.
	 */
	public void setLoading(boolean loading) {
		if (loading) {
			djAdapter.setDJs(null);
			mixAdapter.setPlaylist(null);
		} else {
			menuButton.setVisibility(VISIBLE);
			titleLayout.setVisibility(VISIBLE);
		}

		loadingView.setVisibility(loading ? VISIBLE : INVISIBLE);
		gifView.setVisibility(loading ? VISIBLE : INVISIBLE);
	}

	/**
	 * Starts false, matching the expanded title height set in the layout.
	 */
	private boolean titleCollapsed;

	final int expandedTitleHeight;
	final int collapsedTitleHeight;

	final int expandedMenuButtonTopMargin;
	final int collapsedMenuButtonTopMargin;

	/**
	 * Over 200 ms, Helper.mix blends the title height and the menu button's top margin from their
	 * expanded to their collapsed values by interpolatedTime. At the same time the big title fades
	 * out while the small one fades in. At t = 0.5 both texts get alpha Math.round(127.5) = 128.
	 */
	public void collapseTitle() {
		if (titleCollapsed)
			return;
		titleCollapsed = true;

		final RelativeLayout layout = findViewById(R.id.view_main_titleLayout);
		final ImageView menuButtonView = findViewById(R.id.menu_show_button);
		final TextView titleText = findViewById(R.id.view_main_titleText);
		final TextView smallTitleText = findViewById(R.id.view_main_smallTitleText);

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				// The final frame sets the exact end values, so the (int) truncation of the
				// blended values cannot leave the title a pixel off.
				if (interpolatedTime < 1f) {
					layout.getLayoutParams().height = (int)
							Helper.mix(expandedTitleHeight,
									collapsedTitleHeight, interpolatedTime);
					layout.requestLayout();

					((RelativeLayout.LayoutParams) menuButtonView.getLayoutParams()).topMargin = (int)
							Helper.mix(expandedMenuButtonTopMargin,
									collapsedMenuButtonTopMargin, interpolatedTime);
					menuButtonView.requestLayout();

					titleText.setTextColor(Color.argb(Math.round((1f - interpolatedTime) * 255), 0, 0, 0));
					smallTitleText.setTextColor(Color.argb(Math.round(interpolatedTime * 255), 0, 0, 0));
				} else {
					layout.getLayoutParams().height = collapsedTitleHeight;
					layout.requestLayout();

					((RelativeLayout.LayoutParams) menuButtonView.getLayoutParams()).topMargin = collapsedMenuButtonTopMargin;
					menuButtonView.requestLayout();

					titleText.setTextColor(Color.argb(0, 0, 0, 0));
					smallTitleText.setTextColor(Color.argb(255, 0, 0, 0));
				}
			}
		};
		animation.setDuration(200);
		layout.startAnimation(animation);
	}

	/**
	 * Mirrors collapseTitle, going from the collapsed values back to the expanded ones. The flag
	 * flips before the animation starts, so a call during a running collapse starts this animation
	 * on the same layout, which replaces the running one.
	 */
	public void expandTitle() {
		if (!titleCollapsed)
			return;
		titleCollapsed = false;

		final RelativeLayout layout = findViewById(R.id.view_main_titleLayout);
		final ImageView menuButtonView = findViewById(R.id.menu_show_button);
		final TextView titleText = findViewById(R.id.view_main_titleText);
		final TextView smallTitleText = findViewById(R.id.view_main_smallTitleText);

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				if (interpolatedTime < 1f) {
					layout.getLayoutParams().height = (int)
							Helper.mix(collapsedTitleHeight,
									expandedTitleHeight, interpolatedTime);
					layout.requestLayout();
					((RelativeLayout.LayoutParams) menuButtonView.getLayoutParams()).topMargin = (int)
							Helper.mix(collapsedMenuButtonTopMargin,
									expandedMenuButtonTopMargin, interpolatedTime);

					titleText.setTextColor(Color.argb(Math.round(interpolatedTime * 255), 0, 0, 0));
					smallTitleText.setTextColor(Color.argb(Math.round((1f - interpolatedTime) * 255), 0, 0, 0));
				} else {
					layout.getLayoutParams().height = expandedTitleHeight;
					layout.requestLayout();
					((RelativeLayout.LayoutParams) menuButtonView.getLayoutParams()).topMargin = expandedMenuButtonTopMargin;

					titleText.setTextColor(Color.argb(255, 0, 0, 0));
					smallTitleText.setTextColor(Color.argb(0, 0, 0, 0));
				}
			}
		};
		animation.setDuration(200);
		layout.startAnimation(animation);
	}

	@Override
	public Controller getController() {
		return controller;
	}

	@Override
	public void setController(Controller controller) {
		periodGroup.setOnCheckedChangeListener(null);
		this.controller = (MainViewController) controller;

		mixAdapter.setPlaylist(this.controller.getPlaylist());
		mixAdapter.setController(this.controller);
		listView.setVisibility(GONE);
		expandListView.setVisibility(VISIBLE);

		setTitleText(this.controller.titleText, this.controller.smallTitleText);
		setPeriodsEnabled(this.controller.weekEnabled, this.controller.monthEnabled, this.controller.yearEnabled);
		setCurrentPeriod(this.controller.period);
		MenuView.getInstance().setMode(this.controller.mode);
		MenuView.getInstance().setStyle(this.controller.styleId);

		Server.getInstance().setPeriod(this.controller.period);
		Server.getInstance().setMode(this.controller.mode);
		Server.getInstance().setStyleId(this.controller.styleId);
		periodGroup.setOnCheckedChangeListener(this);
	}

	public static MainView getInstance() {
		return instance;
	}
}
