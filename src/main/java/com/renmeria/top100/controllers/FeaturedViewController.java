/*
 * Connects a FeaturedView to a FeaturedAdapter and a SimplePlaylist, both made in the constructor
 * with this controller. restoreView creates a new FeaturedView, sets this controller on it and
 * pushes it onto the main activity's content. Scroll requests become an item index for the view,
 * which is held weakly, so a cleared view turns the request into a no-op.
 */
package com.renmeria.top100.controllers;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.SimplePlaylist;
import com.renmeria.top100.adapters.FeaturedAdapter;
import com.renmeria.top100.views.FeaturedView;

import java.lang.ref.WeakReference;

public class FeaturedViewController implements Controller
{
	private WeakReference<FeaturedView> view = new WeakReference<FeaturedView>(null);
	private FeaturedAdapter adapter;
	private SimplePlaylist playlist;

	public int last = 0;

	public FeaturedViewController()
	{
		adapter = new FeaturedAdapter(this);
		playlist = new SimplePlaylist(this);
	}

	public FeaturedAdapter getAdapter()
	{
		return adapter;
	}

	public SimplePlaylist getPlaylist()
	{
		return playlist;
	}

	public void restoreView()
	{
		FeaturedView f = new FeaturedView(MainActivity.getInstance());
		f.setController(this);
		MainActivity.getInstance().getContent().pushView(f);
	}

	/**
	 * Looks up the index in the playlist passed in, not in this controller's own.
	 */
	public void scrollToMix(Mix mix, Playlist playlist, boolean animated)
	{
		// Example: a mix third in the passed playlist gives index 2, whatever its place in this
		// controller's own playlist.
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
		// A view that is not a FeaturedView throws ClassCastException here.
		this.view = new WeakReference<FeaturedView>((FeaturedView) view);
	}
}
