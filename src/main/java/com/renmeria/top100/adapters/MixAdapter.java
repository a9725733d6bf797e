/*
 * Supplies the rows of a chart list from a SimplePlaylist, one row per mix. Each row shows rank,
 * rank change, title, style and avatar, plus buttons to download the mix, favorite it or open its
 * author's DJ view. setPlaylist refreshes the list. setController and setExpandListView must be
 * called before rows are drawn, because getView hands the controller to each row's audio player
 * and reads the weak list reference without a null check. The list's expanded position decides
 * which single row shows its buttons and audio player, and every other row is collapsed.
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
import com.renmeria.top100.Controller;
import com.renmeria.top100.ExpandListView;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.Helper;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.SimplePlaylist;
import com.renmeria.top100.views.DJView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;

public class MixAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	/**
	 * Held weakly so the adapter does not keep the list view alive; once it is collected, getView
	 * stops changing expand state.
	 */
	private WeakReference<ExpandListView> expandListView;
	private SimplePlaylist playlist;
	private Controller controller;

	public MixAdapter() {
		layoutInflater = MainActivity.getInstance().getLayoutInflater();
	}

	public void setPlaylist(SimplePlaylist playlist) {
		this.playlist = playlist;
		// Redraws the list at once so the rows reflect the new playlist.
		notifyDataSetChanged();
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

	public void setExpandListView(ExpandListView expandListView) {
		this.expandListView = new WeakReference<ExpandListView>(expandListView);
	}

	@Override
	public int getCount() {
		// With no playlist the count is 0, so getItem and getView are not reached while the
		// playlist is null.
		if (playlist == null) {
			return 0;
		} else {
			return playlist.getMixes().size();
		}
	}

	@Override
	public Object getItem(int position) {
		return playlist.getMixes().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the playlist order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		// A recycled row is reused as is; every widget below is rebound so nothing from its
		// previous mix stays visible.
		if (view == null) {
			view = layoutInflater.inflate(R.layout.item_mix, parent, false);
		}
		
		final Mix mix = (Mix) getItem(position);

		// TextViews
		TextView number = view.findViewById(R.id.item_mix_number);
		TextView difference = (TextView) view
				.findViewById(R.id.item_mix_difference);
		TextView title = view.findViewById(R.id.item_mix_title);
		TextView style = view.findViewById(R.id.item_mix_style);

		// TextView text
		number.setText(String.valueOf(mix.number));
		// The signed format keeps the direction visible, e.g. 3 becomes "+3" and -2 stays "-2";
		// zero gives an empty label instead of "+0".
		if (mix.difference != 0) {
			difference.setText(String.format("%+d", mix.difference));
		} else {
			difference.setText("");
		}
		title.setText(mix.title);
		style.setText(mix.style());

		// TextView font
		Typeface heliosCond = MainActivity.getInstance().getHeliosCond();
		number.setTypeface(heliosCond);
		number.setPaintFlags(number.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		difference.setTypeface(heliosCond);
		difference.setPaintFlags(difference.getPaintFlags()
				| Paint.SUBPIXEL_TEXT_FLAG);
		style.setTypeface(heliosCond);
		style.setPaintFlags(style.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		title.setTypeface(heliosCond);
		title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		ImageView preview = view.findViewById(R.id.item_mix_avatar);
		// Cleared first so a recycled row does not show the previous mix's avatar while loading,
		// or at all when this mix has no avatar URL.
		preview.setImageResource(android.R.color.transparent);
		if (!mix.avatarURL.isEmpty()) {
			// Loaded images are cached in memory and on disc and faded in over
			// Helper.IMAGE_FADE_DURATION.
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
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				}
				// Slashes in the title are replaced so it forms one file name in the public Music
				// folder, e.g. "A/B" is saved as "A_B.mp3".
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_MUSIC, mix.title.replace('/', '_') + ".mp3");
				DownloadManager manager = (DownloadManager) MainActivity
						.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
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
				// Checks the Favorite state at click time, not the state seen when the row was
				// drawn, and swaps the star icon to match.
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
				// Opens the DJ screen for this mix's author by pushing it onto the main content
				// stack.
				djView.setDJ(mix.author.id);
				MainActivity.getInstance().getContent().pushView(djView);
			}
		});

		final View child = view.findViewById(R.id.item_mix_child);
		// Null once the list view is collected; then buttons, margin and visibility keep whatever
		// the recycled row had.
		final ExpandListView exListView = expandListView.get();
		final AudioPlayerView audioPlayer = (AudioPlayerView) view
				.findViewById(R.id.item_mix_child_audio_player);
		// Every row's player gets the playlist and controller, but only the expanded row's player
		// is given its mix.
		audioPlayer.setPlaylist(playlist);
		audioPlayer.setState(controller);
		if (exListView != null) {
			// Only the row at the list's expanded position is opened; both branches set buttons,
			// margin and visibility because a recycled row may come from either state.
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

				// Set mix into audio player
				audioPlayer.setMix(mix);
			} else {
				// Set button gone
				download.setVisibility(View.GONE);
				favorite.setVisibility(View.GONE);
				author.setVisibility(View.GONE);

				// Collapse item to hide audio player
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child
						.getLayoutParams();
				// Collapsed rows get this negative bottom margin together with GONE, and the
				// expanded branch resets the margin to 0, so the two branches must stay paired.
				params.bottomMargin = -61;
				child.setVisibility(View.GONE);
			}
		}

		return view;
	}
}
