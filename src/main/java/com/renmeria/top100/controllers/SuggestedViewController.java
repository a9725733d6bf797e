/*
 * Supplies a SuggestedView with a SuggestedAdapter and a SimplePlaylist created in the
 * constructor, plus public last and retry counters that start at 0. restoreView builds a new
 * SuggestedView, attaches this controller and pushes it onto the main activity's content. Scroll
 * requests go through the weakly held view, which may already be gone.
 */
package com.renmeria.top100.controllers;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.SimplePlaylist;
import com.renmeria.top100.adapters.SuggestedAdapter;
import com.renmeria.top100.views.SuggestedView;

import java.lang.ref.WeakReference;

public class SuggestedViewController implements Controller
{
	/**
	 * Weak, so a dismissed view can be collected; get() is null until setView is called and after
	 * collection.
	 */
	private WeakReference<SuggestedView> view = new WeakReference<SuggestedView>(null);
	private SuggestedAdapter adapter;
	private SimplePlaylist playlist;

	public int last = 0;
	public int retry = 0;

	public SuggestedViewController()
	{
		adapter = new SuggestedAdapter(this);
		playlist = new SimplePlaylist(this);
	}

	public SuggestedAdapter getAdapter()
	{
		return adapter;
	}

	public SimplePlaylist getPlaylist()
	{
		return playlist;
	}

	public void restoreView()
	{
		SuggestedView f = new SuggestedView(MainActivity.getInstance());
		f.setController(this);
		MainActivity.getInstance().getContent().pushView(f);
	}

	/**
	 * Uses the given playlist. Nothing happens if the mix is absent or no view is attached.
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
		// A view that is not a SuggestedView throws ClassCastException here.
		this.view = new WeakReference<SuggestedView>((SuggestedView) view);
	}
}
