/*
 * Serves a HistoryView. The constructor builds a HistoryAdapter and a SimplePlaylist, and copies
 * the mixes History holds at that moment into the playlist. restoreView pushes a new view, which
 * is kept only weakly, so each use checks that it is still there. Scroll requests become goToItem
 * calls on that view.
 */
package com.renmeria.top100.controllers;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.History;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.SimplePlaylist;
import com.renmeria.top100.adapters.HistoryAdapter;
import com.renmeria.top100.views.HistoryView;

import java.lang.ref.WeakReference;

public class HistoryViewController implements Controller
{
	private WeakReference<HistoryView> view = new WeakReference<HistoryView>(null);
	private HistoryAdapter adapter;
	private SimplePlaylist playlist;

	public HistoryViewController()
	{
		adapter = new HistoryAdapter(this);
		playlist = new SimplePlaylist(this);
		// Only the constructor adds mixes in this class, so the playlist reflects History as it
		// stood when the controller was built.
		playlist.addAllMixes(History.getInstance().getMixes());
	}

	public HistoryAdapter getAdapter()
	{
		return adapter;
	}

	public SimplePlaylist getPlaylist()
	{
		return playlist;
	}

	public void restoreView()
	{
		HistoryView f = new HistoryView(MainActivity.getInstance());
		f.setController(this);
		MainActivity.getInstance().getContent().pushView(f);
	}

	/**
	 * The index comes from the given playlist. Mixes not found, or a missing view, are ignored.
	 */
	public void scrollToMix(Mix mix, Playlist playlist, boolean animated)
	{
		int index = playlist.getMixes().indexOf(mix);

		if (index == -1)
			return;

		if (view.get() != null)
			view.get().goToItem(index);
	}

	public ControllerView getView()
	{
		return this.view.get();
	}

	public void setView(ControllerView view)
	{
		// A view that is not a HistoryView throws ClassCastException here.
		this.view = new WeakReference<HistoryView>((HistoryView) view);
	}
}
