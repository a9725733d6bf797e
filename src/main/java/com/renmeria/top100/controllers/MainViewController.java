/*
 * Binds the MainView singleton to one playlist and to public mode, period and title settings that
 * are read elsewhere. Unlike the other controllers, it keeps no view reference: getView always
 * returns the singleton, and setView ignores its argument.
 */
package com.renmeria.top100.controllers;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.SimplePlaylist;
import com.renmeria.top100.views.MainView;

public class MainViewController implements Controller
{
	private SimplePlaylist playlist;
	public String mode = "";
	public String period = "";
	public boolean weekEnabled = false;
	public boolean monthEnabled = false;
	public boolean yearEnabled = false;
	public String titleText;
	public String smallTitleText;
	public int styleId;

	public MainViewController()
	{
		playlist = new SimplePlaylist(this);
	}

	public SimplePlaylist getPlaylist()
	{
		return playlist;
	}

	public void restoreView()
	{
		// Reattaches this controller to the existing singleton instead of pushing a new view.
		MainView.getInstance().setController(this);
	}

	public void scrollToMix(Mix mix, Playlist playlist, boolean animated)
	{
		// Only this controller's playlist is searched, and the playlist argument is ignored.
		int index = this.playlist.getMixes().indexOf(mix);

		if (index == -1)
			return;

		MainView.getInstance().goToItem(index, true, animated);
	}

	public ControllerView getView()
	{
		return MainView.getInstance();
	}

	public void setView(ControllerView view)
	{
	}
}
