/*
 * Drives a DJView for one DJ: it fetches the DJ's profile, then pages the DJ's music into a
 * SimplePlaylist shown by a DJViewAdapter. setDJ(int) starts the profile request, and its callback
 * stores the DJ; the first stored DJ triggers loadNext(10), and later calls extend the list from
 * the offset kept in last. Scroll requests for the music playlist are handled here, and any other
 * playlist is passed to the controller set through setDJTopViewController.
 */
package com.renmeria.top100.controllers;

import android.os.Build;
import android.widget.ListView;

import com.renmeria.top100.Controller;
import com.renmeria.top100.ControllerView;
import com.renmeria.top100.DJ;
import com.renmeria.top100.Helper;
import com.renmeria.top100.JSONGetter;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.Server;
import com.renmeria.top100.SimplePlaylist;
import com.renmeria.top100.adapters.DJViewAdapter;
import com.renmeria.top100.views.DJView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class DJViewController implements Controller
{
	private WeakReference<DJView> view = new WeakReference<DJView>(null);

	private DJ dj;
	private SimplePlaylist newMusic;
	private DJViewAdapter adapter;
	private Controller djTopViewController;
	/**
	 * Offset of the next page to request; it grows as soon as a request is sent, not when the
	 * reply arrives.
	 */
	private int last = 0;

	public DJViewController()
	{
		newMusic = new SimplePlaylist(this);
		adapter = new DJViewAdapter();
		adapter.setPlaylist(newMusic);
		adapter.setState(this);
	}

	public DJ getDJ()
	{
		return dj;
	}

	private void setDJ(DJ dj)
	{
		this.dj = dj;

		// Only the first DJ starts paging, because last is still 0; dj is assigned before this
		// because loadNext returns while dj is null.
		if (last == 0)
		{
			loadNext(10);
		}

		DJView v = view.get();
		if (v != null)
			v.setDJ(dj);
	}

	public void setDJ(int id)
	{
		// The profile reply is handled asynchronously, and its "user" object becomes the DJ
		// through the private setDJ.
		JSONGetter getter = new JSONGetter(new JSONGetter.Callback()
		{
			@Override public void result(JSONObject object)
			{
				JSONObject user = object.optJSONObject("user");
				setDJ(new DJ(user));
			}
		});

		getter.setURL("http://promodj.com/api/top100/profile.json");
		getter.addParameter("userID", String.valueOf(id));
		getter.execute();

		// Runs right after the request is sent, so the top view gets the id before the profile
		// arrives.
		view.get().getDJTopView().setId(id);
	}

	public DJViewAdapter getAdapter()
	{
		return adapter;
	}

	public Controller getDJTopViewController()
	{
		return djTopViewController;
	}

	public void setDJTopViewController(Controller djTopViewController)
	{
		this.djTopViewController = djTopViewController;
	}

	public void loadNext(int count)
	{
		if (dj == null)
			return;

		// While a page is outstanding, last is already past the adapter's count, so repeated calls
		// return here instead of asking for the same offset again. Example: after loadNext(10),
		// last is 10, and no further page is requested until the count reaches 10.
		if (adapter.getCount() < last)
			return;

		JSONGetter getter = new JSONGetter(new JSONGetter.Callback()
		{
			@Override public void result(JSONObject object)
			{
				// Cities, styles and prefixes in each reply go to the shared Server before the
				// mixes are built.
				Server.getInstance().parseCities(object);
				Server.getInstance().parseStyles(object);
				Server.getInstance().parsePrefixes(object);

				JSONArray tracks = object.optJSONArray("music");

				if (tracks == null)
					return;

				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject mixJSON = tracks.optJSONObject(i);
					newMusic.addMix(new Mix(mixJSON));
				}

				// The indicator is on only when the page came back full. If 10 are requested and
				// 10 arrive, the count of 10 is at least last. If only 7 arrive, the indicator
				// stays off, and later loadNext calls stop at the count check because 7 is less
				// than 10.
				adapter.setIndicator(adapter.getCount() >= last);
				adapter.notifyDataSetChanged();

				if (view.get() != null)
					view.get().refreshNewMusic();
			}
		});

		getter.setURL("http://promodj.com/api/top100/profilemusic.json");
		getter.addParameter("userID", String.valueOf(dj.id));
		getter.addParameter("offset", String.valueOf(last));
		getter.addParameter("limit", String.valueOf(count));
		getter.execute();

		last += count;
	}

	public void restoreView()
	{
		DJView v = new DJView(MainActivity.getInstance());
		v.setController(this);
		MainActivity.getInstance().getContent().pushView(v);
	}

	public void scrollToMix(Mix mix, Playlist playlist, boolean animated)
	{
		// Identity comparison: only this controller's own music playlist is scrolled here, and
		// every other playlist goes to the DJ top controller.
		if (newMusic == playlist)
		{
			int index = newMusic.getMixes().indexOf(mix);

			if (index == -1)
				return;

			if (view.get() == null)
				return;

			final ListView listView = view.get().getListView();
			// Headers plus index minus one, then plus one in the runnable, lands on the mix's own
			// row.
			final int position = listView.getHeaderViewsCount() + index - 1;

			DJView.getInstance().postDelayed(new Runnable()
			{
				@Override public void run()
				{
					// Smooth scrolling with a 60 dp top offset needs Honeycomb or later; older
					// releases scroll smoothly without the offset.
					if (animated)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							listView.smoothScrollToPositionFromTop(position + 1, Helper.dpToPx(60));
						else
							listView.smoothScrollToPosition(position + 1);
					}
					else
						listView.setSelectionFromTop(position + 1, Helper.dpToPx(60));
				}
			}, 750);

			// Called at once rather than after the 750 ms delay.
			view.get().getDJTopView().setFirstPeriodSelected();
		}
		else
			djTopViewController.scrollToMix(mix, playlist, animated);
	}

	public ControllerView getView()
	{
		return view.get();
	}

	public void setView(ControllerView view)
	{
		this.view = new WeakReference<DJView>((DJView) view);
	}
}
