/*
 * Backs a SearchView with a SearchAdapter and a SimplePlaylist created together, plus public
 * search text and a paging offset that starts at 0. restoreView pushes a new SearchView, and
 * scroll requests become goToItem calls on the weakly held view.
 */
package com.renmeria.top100.controllers;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.SimplePlaylist;
import com.renmeria.top100.adapters.SearchAdapter;
import com.renmeria.top100.views.SearchView;

import java.lang.ref.WeakReference;

public class SearchViewController implements Controller
{
	private WeakReference<SearchView> view = new WeakReference<SearchView>(null);
	private SearchAdapter adapter;
	private SimplePlaylist playlist;

	public String searchString = "";
	public int last = 0;

	public SearchViewController()
	{
		adapter = new SearchAdapter(this);
		playlist = new SimplePlaylist(this);
	}

	public SearchAdapter getAdapter()
	{
		return adapter;
	}

	public SimplePlaylist getPlaylist()
	{
		return playlist;
	}

	public void restoreView()
	{
		SearchView f = new SearchView(MainActivity.getInstance());
		f.setController(this);
		MainActivity.getInstance().getContent().pushView(f);
	}

	public void scrollToMix(Mix mix, Playlist playlist, boolean animated)
	{
		// The index comes from the adapter's objects, not from the playlist argument or this
		// controller's playlist. Example: a mix fourth among those objects gives index 3.
		int index = adapter.getObjects().indexOf(mix);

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
		// A view that is not a SearchView throws ClassCastException here.
		this.view = new WeakReference<SearchView>((SearchView) view);
	}
}
