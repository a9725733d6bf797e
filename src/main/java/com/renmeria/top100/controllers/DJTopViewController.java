/*
 * Holds ranking data for a DJTopView in public arrays and forwards scroll requests to that view,
 * which it keeps through a weak reference. restoreView does nothing, so this controller gets its
 * view only through setView.
 */
package com.renmeria.top100.controllers;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.DJTopView;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.SimplePlaylist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DJTopViewController implements Controller
{
	private WeakReference<DJTopView> view = new WeakReference<DJTopView>(null);

	/**
	 * Each of these arrays has three slots, and every slot starts null; nothing in this class
	 * fills them.
	 */
	public ArrayList<DJTopView.DJTop> djs[] = new ArrayList[3];
	public ArrayList<DJTopView.DJTop> musicians[] = new ArrayList[3];
	public ArrayList<DJTopView.DJTop> radioshows[] = new ArrayList[3];
	public ArrayList<DJTopView.MixTop> mixes[] = new ArrayList[3];
	public ArrayList<DJTopView.MixTop> tracks[] = new ArrayList[3];
	public ArrayList<DJTopView.MixTop> remixes[] = new ArrayList[3];

	public SimplePlaylist mixesPlaylist[] = new SimplePlaylist[3];
	public SimplePlaylist tracksPlaylist[] = new SimplePlaylist[3];
	public SimplePlaylist remixesPlaylist[] = new SimplePlaylist[3];

	public void restoreView()
	{
	}

	public void scrollToMix(Mix mix, Playlist playlist, boolean animated)
	{
		// Read once into a local, so the null check and the call use the same view even if the
		// reference is cleared in between.
		DJTopView view = this.view.get();

		if (view == null)
			return;

		view.scrollToMix(mix, playlist, animated);
	}

	public ControllerView getView()
	{
		return view.get();
	}

	public void setView(ControllerView view)
	{
		// A view that is not a DJTopView throws ClassCastException here.
		this.view = new WeakReference<DJTopView>((DJTopView) view);
	}
}
