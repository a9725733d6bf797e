/*
 * Backs a pushed AllMixesView with a SimplePlaylist and an AllMixesAdapter that the constructor
 * wires together, and scrolls that view's list to a mix on request. The view is held only weakly,
 * so each use of it first checks that it is still there. restoreView builds a fresh view, sets
 * this controller on it and pushes it onto the main activity's content.
 */
package com.renmeria.top100.controllers;

import android.widget.ListView;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.Helper;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.SimplePlaylist;
import com.renmeria.top100.adapters.AllMixesAdapter;
import com.renmeria.top100.views.AllMixesView;

import java.lang.ref.WeakReference;

public class AllMixesController implements Controller
{
	/**
	 * Weak, so the controller never keeps a popped view alive; get() is null before setView is
	 * called and after the view is collected.
	 */
	private WeakReference<AllMixesView> view = new WeakReference<AllMixesView>(null);

	private SimplePlaylist playlist;
	private AllMixesAdapter adapter;

	public String title;

	public AllMixesController()
	{
		playlist = new SimplePlaylist(this);
		adapter = new AllMixesAdapter();
		adapter.setPlaylist(playlist);
		adapter.setState(this);
	}

	public SimplePlaylist getPlaylist()
	{
		return playlist;
	}

	public AllMixesAdapter getAdapter()
	{
		return adapter;
	}

	public void restoreView()
	{
		AllMixesView m = new AllMixesView(MainActivity.getInstance());
		m.setController(this);
		MainActivity.getInstance().getContent().pushView(m);
	}

	public void scrollToMix(Mix mix, Playlist playlist, boolean animated)
	{
		// Only this controller's own playlist is searched; the playlist and animated arguments are
		// ignored.
		int index = this.playlist.getMixes().indexOf(mix);

		if (index == -1)
			return;

		if (view.get() == null)
			return;

		final ListView listView = view.get().getListView();
		// With 2 header rows and index 3, position is 4 and the runnable selects row 5, which is
		// headers plus index, the mix's own row.
		final int position = listView.getHeaderViewsCount() + index - 1;

		// Runs 750 ms later and places the row 60 dp below the top of the list.
		listView.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				listView.setSelectionFromTop(position + 1, Helper.dpToPx(60));
			}
		}, 750);
	}

	public ControllerView getView()
	{
		return view.get();
	}

	public void setView(ControllerView view)
	{
		this.view = new WeakReference<AllMixesView>((AllMixesView) view);
	}
}
