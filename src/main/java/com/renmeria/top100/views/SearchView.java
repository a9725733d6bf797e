/*
 * Runs a paged text search whose results mix DJs and mixes in one expandable list, under a blank
 * header that leaves room for the title bar. A SearchViewController holds the query, the running
 * request offset last, the adapter and the playlist. Pressing the search key replaces it with a
 * new one. searchNext asks for the next page and appends each "user" item as a DJShort and each
 * "file" item as a Mix, which also goes into the playlist. Scrolling to the end requests 20 more,
 * tapping a DJ opens its DJView, and expanding a mix binds its audio player to the controller's
 * playlist.
 */
package com.renmeria.top100.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renmeria.top100.AudioPlayerView;
import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.DJShort;
import com.renmeria.top100.ExpandListView;
import com.renmeria.top100.GifView;
import com.renmeria.top100.JSONGetter;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.Server;
import com.renmeria.top100.controllers.SearchViewController;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchView extends FrameLayout implements TextView.OnEditorActionListener, ControllerView {
	private ExpandListView expandListView;
	private TextView emptyTextView;
	private EditText searchEditText;
	private GifView gifView;

	/**
	 * Created with the field so the constructor can read its searchString and bind its adapter.
	 */
	private SearchViewController controller = new SearchViewController();

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_search, this, true);

		emptyTextView = view.findViewById(R.id.view_search_empty);

		// A blank header as tall as the title bar, so the first result starts below the title.
		View header = new View(context);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.title_height)));

		searchEditText = view.findViewById(R.id.view_search_search);
		searchEditText.setText(controller.searchString);
		searchEditText.setOnEditorActionListener(this);

		expandListView = view.findViewById(R.id.view_search_expandListView);

		controller.setView(this);
		controller.getAdapter().setExpandListView(expandListView);

		expandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// getItemAtPosition on the list adjusts for the header, so position can be used
				// directly. The header row yields no DJShort and is ignored, as are mixes.
				Object object = adapterView.getItemAtPosition(position);

				if (object instanceof DJShort) {
					DJView djView = new DJView(getContext());
					djView.setDJ(((DJShort) object).id);
					MainActivity.getInstance().getContent().pushView(djView);
				}
			}
		});
		expandListView.setOnChildExpandListener(new ExpandListView.OnChildExpandListener() {
			@Override
			public void onChildExpand(AdapterView<?> adapterView, View item, int index, long id, boolean expanded) {
				if (expanded) {
					// Here the mix is fetched through the list with index as its list position.
					Mix child = (Mix) adapterView.getItemAtPosition(index);

					AudioPlayerView playerView = item.findViewById(R.id.item_mix_child_audio_player);
					playerView.setMix(child);
					playerView.setPlaylist(controller.getPlaylist());
					playerView.setState(controller);
					item.findViewById(R.id.item_mix_download).setVisibility(View.VISIBLE);
					item.findViewById(R.id.item_mix_author).setVisibility(View.VISIBLE);
				} else {
					item.findViewById(R.id.item_mix_download).setVisibility(View.GONE);
					item.findViewById(R.id.item_mix_author).setVisibility(View.GONE);
				}
			}
		});
		expandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With nothing visible, firstVisibleItem + visibleItemCount == totalItemCount holds as
				// 0 == 0, which would start a fetch on an empty list.
				if (visibleItemCount == 0) return;
				// load the next page once the last item becomes visible
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					Log.d("TOP100", "last");
					searchNext(20);
				}
			}
		});
		expandListView.addHeaderView(header);
		expandListView.setAdapter(controller.getAdapter());

		// Shows the list at construction only when the adapter already holds results. Otherwise
		// the layout's own visibility applies.
		if (controller.getAdapter().getCount() != 0) {
			emptyTextView.setVisibility(GONE);
			expandListView.setVisibility(VISIBLE);
		}

		view.findViewById(R.id.view_search_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		gifView = view.findViewById(R.id.view_search_gifView);
	}

	/**
	 * Changes the query on the current controller without resetting last or the adapter, so the
	 * request continues from the current offset.
	 */
	public void setSearchString(String searchString) {
		controller.searchString = searchString;
		searchEditText.setText(controller.searchString);
		searchNext(20);
	}

	public void goToItem(int position) {
		expandListView.setExpandedPosition(position);
		controller.getAdapter().notifyDataSetChanged();
		expandListView.setSelection(position);
	}

	public void back() {
		MainActivity.getInstance().getContent().popView();
	}

	/**
	 * Runs after each reply. It clears the expanded row and shows the list, or the empty text when
	 * no results exist, and hides the loading animation.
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
		gifView.setVisibility(GONE);
	}

	public void searchNext(int count) {
		// last counts items already requested. Suppose last is 20: while the reply is pending the
		// adapter holds 0 < 20, so nothing is sent. A full reply of 20 allows the next page at
		// offset 20. A short reply of 13 stops paging. Only "user" and "file" items count toward
		// the adapter size.
		if (controller.getAdapter().getCount() < controller.last)
			return;
		// A reply that comes after a new search replaced this controller is dropped.
		final SearchViewController requested = controller;
		JSONGetter jsonGetter = new JSONGetter(new JSONGetter.Callback() {
			@Override
			public void result(JSONObject result) {
				if (requested != controller) return;
				// Every reply also updates Server's cities, styles and prefixes before the results
				// are read.
				Server.getInstance().parseCities(result);
				Server.getInstance().parseStyles(result);
				Server.getInstance().parsePrefixes(result);
				JSONArray data = result.optJSONArray("data");
				if (data == null) return;

				for (int i = 0; i < data.length(); i++) {
					JSONObject object = data.optJSONObject(i);
					if (object.optString("kind").equals("user")) {
						controller.getAdapter().addObject(new DJShort(object));
					} else if (object.optString("kind").equals("file")) {
						Mix mix = new Mix(object);
						controller.getAdapter().addObject(mix);
						controller.getPlaylist().addMix(mix);
					}
				}
				// The indicator is on while the adapter is at least as long as last, that is,
				// while the last page came back full.
				controller.getAdapter().setIndicator(controller.getAdapter().getCount() >= controller.last);
				refresh();
			}
		});
		jsonGetter.setURL("http://promodj.com/api/top100/search.json");
		jsonGetter.addParameter("searchfor", controller.searchString);
		// The offset is last before the increase below, so successive pages ask for offsets 0, 20,
		// 40 and so on.
		jsonGetter.addParameter("offset", String.valueOf(controller.last));
		jsonGetter.addParameter("limit", String.valueOf(count));
		jsonGetter.execute();
		controller.last += count;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		// Only the search action is handled. A new controller starts from offset 0 with an empty
		// adapter. Only the loading animation shows until refresh runs, and the keyboard is
		// hidden. Returning true consumes the action.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			controller = new SearchViewController();
			controller.searchString = searchEditText.getText().toString();
			controller.last = 0;
			controller.setView(this);
			controller.getAdapter().setExpandListView(expandListView);
			expandListView.setAdapter(controller.getAdapter());
			emptyTextView.setVisibility(GONE);
			expandListView.setVisibility(GONE);
			gifView.setVisibility(VISIBLE);
			Log.d("TOP100", "onEditorAction " + controller.searchString);
			searchNext(20);
			InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
			return true;
		}
		return false;
	}

	@Override
	public Controller getController() {
		return controller;
	}

	@Override
	public void setController(Controller controller) {
		// Restores a saved controller, binding it to this view and its adapter to the list. The
		// cast fails for any other controller type.
		this.controller = (SearchViewController) controller;
		this.controller.setView(this);
		this.controller.getAdapter().setExpandListView(expandListView);
		expandListView.setAdapter(this.controller.getAdapter());

		searchEditText.setText(this.controller.searchString);
		// An empty adapter shows the empty text.
		refresh();
	}
}
