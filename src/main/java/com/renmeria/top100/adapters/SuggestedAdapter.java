/*
 * Supplies the rows of a suggested-mixes list read live from the SuggestedViewController's
 * playlist, with an optional trailing indicator row. Nothing is copied: each count, item lookup
 * and player setup asks the controller for its current playlist, so replacing that playlist and
 * notifying the list is enough to refresh it. Each mix row shows title, style and avatar with
 * download, favorite and author buttons. Only the row at the list's expanded position shows those
 * buttons and its audio player. setExpandListView must be called before rows are drawn, because
 * getView reads the weak reference without a null check.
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
import com.renmeria.top100.ExpandListView;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.Helper;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.controllers.SuggestedViewController;
import com.renmeria.top100.views.DJView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;

public class SuggestedAdapter extends BaseAdapter {
	/**
	 * Owns the playlist shown here and is passed to every row's audio player as its state.
	 */
	private SuggestedViewController controller;

	private LayoutInflater layoutInflater;
	/**
	 * Adds one trailing indicator row when true.
	 */
	private boolean indicator;

	private WeakReference<ExpandListView> expandListView;

	public SuggestedAdapter(SuggestedViewController controller) {
		this.controller = controller;
		layoutInflater = MainActivity.getInstance().getLayoutInflater();
	}

	public void setExpandListView(ExpandListView expandListView) {
		this.expandListView = new WeakReference<ExpandListView>(expandListView);
	}

	public void setIndicator(boolean indicator) {
		this.indicator = indicator;
	}

	@Override
	public int getCount() {
		// With no playlist yet, the list shows only the indicator if it is on (1 row), and
		// otherwise nothing.
		if (controller.getPlaylist() == null) {
			if (indicator) {
				return 1;
			}

			return 0;
		}

		if (indicator) {
			// E.g. 10 mixes with the indicator give 11 rows, with the indicator at position 10.
			return controller.getPlaylist().getMixes().size() + 1;
		}

		return controller.getPlaylist().getMixes().size();
	}

	@Override
	public Object getItem(int position) {
		// Requires a playlist, which getView checks before calling this; positions past the mixes
		// yield null.
		if (position < controller.getPlaylist().getMixes().size()) {
			return controller.getPlaylist().getMixes().get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		// The indicator row, the only one without a playlist, is always inflated fresh and never
		// reuses the given view.
		if (controller.getPlaylist() == null || position >= controller.getPlaylist().getMixes().size()) {
			view = layoutInflater.inflate(R.layout.item_gif, parent, false);
			return view;
		}

		// A recycled view is kept only when its id equals R.layout.item_mix_history; otherwise a
		// new item_mix_history row is inflated.
		if (view == null || view.getId() != R.layout.item_mix_history) {
			view = layoutInflater.inflate(R.layout.item_mix_history, parent,
					false);
		}
		final Mix mix = (Mix) getItem(position);

		// TextViews
		TextView title = view.findViewById(R.id.item_mix_title);
		TextView style = view.findViewById(R.id.item_mix_style);

		// TextViews text
		title.setText(mix.title);
		style.setText(mix.style());

		// TextViews font
		Typeface heliosCond = MainActivity.getInstance().getHeliosCond();
		style.setTypeface(heliosCond);
		style.setPaintFlags(style.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		title.setTypeface(heliosCond);
		title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		// Avatar of Mix
		ImageView preview = view.findViewById(R.id.item_mix_avatar);
		// Cleared so a recycled row shows no stale avatar while loading, or when this mix has no
		// avatar URL.
		preview.setImageResource(android.R.color.transparent);
		if (!mix.avatarURL.isEmpty()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisc(true)
					.displayer(new FadeInBitmapDisplayer(
							Helper.IMAGE_FADE_DURATION, true, false, false))
					.build();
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
				// Media scanning and the completion notification are requested only on API level
				// 11 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				}
				// Slashes in the title become underscores so it is one file name in the Music
				// folder, e.g. "A/B" becomes "A_B.mp3".
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_MUSIC, mix.title.replace('/', '_') + ".mp3");
				DownloadManager manager = (DownloadManager) MainActivity.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
				manager.enqueue(request);
			}
		});

		// Favorite the Mix
		ImageView favorite = (ImageView) view
				.findViewById(R.id.item_mix_favorite);
		favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView image = (ImageView) v;

				// Toggles against the Favorite state at click time and swaps the star icon to
				// match.
				if (Favorite.getInstance().isFavorite(mix)) {
					Favorite.getInstance().removeFavorite(mix);
					image.setImageResource(R.drawable.star_grey);
				} else {
					Favorite.getInstance().addFavorite(mix);
					image.setImageResource(R.drawable.star_red);
				}
			}
		});

		// Setup favorite current state
		if (Favorite.getInstance().isFavorite(mix)) {
			favorite.setImageResource(R.drawable.star_red);
		} else {
			favorite.setImageResource(R.drawable.star_grey);
		}

		// Display author
		ImageView author = view.findViewById(R.id.item_mix_author);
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
		// Null once the list view is collected; then buttons, margin and visibility keep the
		// recycled row's state.
		final ExpandListView exListView = expandListView.get();
		final AudioPlayerView audioPlayer = (AudioPlayerView) view
				.findViewById(R.id.item_mix_child_audio_player);
		// Every row's player gets the controller's playlist and state, but only the expanded row
		// is given its mix.
		audioPlayer.setPlaylist(controller.getPlaylist());
		audioPlayer.setState(controller);
		if (exListView != null) {
			// Both branches set buttons, margin and visibility, because a recycled row may arrive
			// expanded or collapsed.
			if (exListView.getExpandedPosition() == position) {
				// Set button visible
				download.setVisibility(View.VISIBLE);
				favorite.setVisibility(View.VISIBLE);
				author.setVisibility(View.VISIBLE);

				// Expand item to display audio player
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child
						.getLayoutParams();
				params.bottomMargin = 0;
				child.setVisibility(View.VISIBLE);

				audioPlayer.setMix(mix);
			} else {
				// Set button gone
				download.setVisibility(View.GONE);
				favorite.setVisibility(View.GONE);
				author.setVisibility(View.GONE);

				// Collapse item to hide audio player
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child
						.getLayoutParams();
				// Collapsed rows get this negative bottom margin with GONE, and the expanded
				// branch resets it to 0, so the two must stay paired.
				params.bottomMargin = -61;
				child.setVisibility(View.GONE);
			}
		}

		return view;
	}
}
