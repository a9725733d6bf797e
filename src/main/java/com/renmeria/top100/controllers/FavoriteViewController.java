/*
 * Locates a favorite mix in a FavoriteView's expandable list, then expands its row and jumps to
 * it. The playlist and adapter fields are public and filled from outside. adapter is not created
 * here, so it must be set before scrollToMix finds a mix.
 */
package com.renmeria.top100.controllers;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.SimplePlaylist;
import com.renmeria.top100.SwipeExpandListView;
import com.renmeria.top100.adapters.FavoriteAdapter;
import com.renmeria.top100.views.FavoriteView;

import java.lang.ref.WeakReference;

public class FavoriteViewController implements Controller
{
	private WeakReference<FavoriteView> view = new WeakReference<FavoriteView>(null);

	public SimplePlaylist playlist = new SimplePlaylist(this);
	public FavoriteAdapter adapter;

	public void restoreView()
	{
		FavoriteView v = new FavoriteView(MainActivity.getInstance());
		v.setController(this);
		MainActivity.getInstance().getContent().pushView(v);
	}

	public void scrollToMix(Mix mix, Playlist playlist, boolean animated)
	{
		// Searches this controller's playlist and ignores the playlist argument.
		int index = this.playlist.getMixes().indexOf(mix);

		if (index == -1)
			return;

		if (view.get() == null)
			return;

		final SwipeExpandListView listView = view.get().getExpandListView();
		// Rows before the mix are the headers, then one row plus one per favorite DJ when any
		// exist, then the index; the +1 and -1 cancel. Example: 1 header, 2 DJs and index 0 give 1
		// + 3 + 0 = 4, and with no DJs the result is 1.
		final int position = listView.getHeaderViewsCount()
			+ (Favorite.getInstance().getFavoriteDJs().size() == 0 ? 0 : 1
				+ Favorite.getInstance().getFavoriteDJs().size()) + 1 + index - 1;

		// The expanded position is set before the adapter refresh, so the redrawn rows already
		// carry it.
		listView.setExpandedPosition(position);
		adapter.notifyDataSetChanged();
		listView.setSelection(position);
	}

	public ControllerView getView()
	{
		return view.get();
	}

	public void setView(ControllerView view)
	{
		this.view = new WeakReference<FavoriteView>((FavoriteView) view);
	}
}
