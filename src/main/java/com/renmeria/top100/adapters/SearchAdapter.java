/*
 * Supplies the rows of a search result list that holds both mixes and DJs, optionally followed by
 * an indicator row. Callers fill it through addObject or the live list from getObjects and switch
 * the trailing row with setIndicator. setExpandListView must be called before rows are drawn,
 * because getView reads the weak reference without a null check. getView picks a layout by the
 * item's type: the indicator position gets the item_gif row, a Mix gets a row with download and
 * author buttons and an expandable audio player, and a DJShort gets a row with name, city and
 * avatar. The expanded mix row's player takes its playlist and state from the
 * SearchViewController.
 */
package com.renmeria.top100.adapters;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmeria.top100.AudioPlayerView;
import com.renmeria.top100.DJShort;
import com.renmeria.top100.ExpandListView;
import com.renmeria.top100.Helper;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.controllers.SearchViewController;
import com.renmeria.top100.views.DJView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
	/**
	 * Source of the playlist and state handed to the expanded mix row's audio player.
	 */
	private SearchViewController controller;

	private LayoutInflater layoutInflater;
	/**
	 * Holds mixes and DJs in one list; it is created in the constructor and never replaced, so it
	 * is not null here.
	 */
	private ArrayList<Object> objects;
	/**
	 * When true, one extra row after the results shows the indicator layout.
	 */
	private boolean indicator;

	private WeakReference<ExpandListView> expandListView;

	public SearchAdapter(SearchViewController controller) {
		this.controller = controller;

		layoutInflater = MainActivity.getInstance().getLayoutInflater();
		objects = new ArrayList<Object>();
	}

	public void setExpandListView(ExpandListView expandListView) {
		this.expandListView = new WeakReference<ExpandListView>(expandListView);
	}

	public void addObject(Object object) {
		// Does not notify the list, so callers must call notifyDataSetChanged after adding.
		objects.add(object);
	}

	public ArrayList<Object> getObjects() {
		// Returns the live list, so changes the caller makes alter the adapter's contents
		// directly.
		return objects;
	}

	public void setIndicator(boolean indicator) {
		this.indicator = indicator;
	}

	@Override
	public int getCount() {
		if (objects == null) {
			if (indicator) {
				return 1;
			}

			return 0;
		}

		// The indicator adds one row past the results, e.g. 5 results give 6 rows with the
		// indicator at position 5.
		if (indicator) {
			return objects.size() + 1;
		}

		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the results, which means the indicator row, have no item and yield null.
		if (position < objects.size()) {
			return objects.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		Object object = getItem(position);
		
		// The indicator row is inflated fresh each time and skips all binding below.
		if (position >= objects.size()) {
			view = layoutInflater.inflate(R.layout.item_gif, parent, false);
			return view;
		}

		// Only mixes and DJs have a row layout
		if (!(object instanceof Mix) && !(object instanceof DJShort)) {
			return null;
		}

		if (object instanceof Mix) {
			// A recycled view is kept only if its id is R.id.item_mix; otherwise, including when
			// it was a DJ row, item_mix_favorite is inflated.
			if (view == null || view.getId() != R.id.item_mix) {
				view = layoutInflater.inflate(R.layout.item_mix_favorite,
						parent, false);
			}
			final Mix mix = (Mix) object;

			// TextView
			TextView title = view.findViewById(R.id.item_mix_title);
			TextView style = view.findViewById(R.id.item_mix_style);
			title.setText(mix.title);
			style.setText(mix.style());
			Typeface heliosCond = MainActivity.getInstance().getHeliosCond();
			style.setTypeface(heliosCond);
			style.setPaintFlags(style.getPaintFlags()
					| Paint.SUBPIXEL_TEXT_FLAG);
			title.setTypeface(heliosCond);
			title.setPaintFlags(title.getPaintFlags()
					| Paint.SUBPIXEL_TEXT_FLAG);

			// ImageView
			ImageView preview = (ImageView) view
					.findViewById(R.id.item_mix_avatar);
			// Cleared so a recycled row shows no stale avatar while loading, or when this mix has
			// no avatar URL.
			preview.setImageResource(android.R.color.transparent);
			if (!mix.avatarURL.isEmpty()) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.displayer(
								new FadeInBitmapDisplayer(
										Helper.IMAGE_FADE_DURATION, true, false,
										false)).build();
				ImageLoader.getInstance().displayImage(mix.avatarURL, preview,
						options);
			}

			// Download Mix
			ImageView download = (ImageView) view
					.findViewById(R.id.item_mix_download);
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = mix.audioURL;
					Request request = new Request(Uri.parse(url));
					request.setTitle(mix.title);
					// Media scanning and the completion notification are requested only on API
					// level 11 and later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					}
					// Slashes in the title become underscores so it forms one file name in the
					// Music folder, e.g. "A/B" becomes "A_B.mp3".
					request.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_MUSIC, mix.title.replace('/', '_') + ".mp3");
					DownloadManager manager = (DownloadManager) MainActivity
							.getInstance().getSystemService(
									Context.DOWNLOAD_SERVICE);
					manager.enqueue(request);
				}
			});

			// Display author
			ImageView author = (ImageView) view
					.findViewById(R.id.item_mix_author);
			author.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DJView djView = new DJView(MainActivity.getInstance());
					// Opens the author's DJ screen by pushing it onto the main content stack.
					djView.setDJ(mix.author.id);
					MainActivity.getInstance().getContent().pushView(djView);
				}
			});

			final View child = view.findViewById(R.id.item_mix_child);
			// Null once the list view is collected; then the row keeps whatever expand state the
			// recycled view had.
			final ExpandListView exListView = expandListView.get();
			if (exListView != null) {
				// Only the mix at the expanded position is opened; this layout has no favorite
				// button, so only download and author are toggled.
				if (exListView.getExpandedPosition() == position) {
					// Set button visible
					download.setVisibility(View.VISIBLE);
					author.setVisibility(View.VISIBLE);

					// Expand item to display audio player
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child
							.getLayoutParams();
					params.bottomMargin = 0;
					child.setVisibility(View.VISIBLE);

					// Set Mix into audio player
					AudioPlayerView audioPlayer = (AudioPlayerView) view
							.findViewById(R.id.item_mix_child_audio_player);
					audioPlayer.setMix(mix);
					audioPlayer.setPlaylist(controller.getPlaylist());
					audioPlayer.setState(controller);
				} else {
					// Set button gone
					download.setVisibility(View.GONE);
					author.setVisibility(View.GONE);

					// Collapse item to hide audio player
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child
							.getLayoutParams();
					// This negative margin pairs with GONE, and the expanded branch resets it to
					// 0; both branches must set it because rows are recycled.
					params.bottomMargin = -61;
					child.setVisibility(View.GONE);
				}
			}
		}

		if (object instanceof DJShort) {
			// DJ rows use the same reuse rule, keyed on R.id.item_dj, and inflate item_dj_favorite
			// otherwise.
			if (view == null || view.getId() != R.id.item_dj) {
				view = layoutInflater.inflate(R.layout.item_dj_favorite,
						parent, false);
			}
			DJShort dj = (DJShort) object;

			// Display DJ
			TextView title = view.findViewById(R.id.item_dj_title);
			TextView city = view.findViewById(R.id.item_dj_city);
			title.setText(dj.title);
			city.setText(dj.city);
			Typeface heliosCond = MainActivity.getInstance().getHeliosCond();
			title.setTypeface(heliosCond);
			title.setPaintFlags(title.getPaintFlags()
					| Paint.SUBPIXEL_TEXT_FLAG);
			city.setTypeface(heliosCond);
			city.setPaintFlags(city.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

			ImageView avatar = (ImageView) view
					.findViewById(R.id.item_dj_avatar);
			// Cleared so a reused row shows no stale avatar while loading, or when this DJ has no
			// avatar URL.
			avatar.setImageResource(android.R.color.transparent);
			if (!dj.avatarURL.isEmpty()) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.displayer(
								new FadeInBitmapDisplayer(
										Helper.IMAGE_FADE_DURATION, true, false,
										false)).build();
				ImageLoader.getInstance().displayImage(dj.avatarURL, avatar,
						options);
			}
		}

		// This is the mix row or the DJ row bound above, depending on the item's type.
		return view;
	}
}
