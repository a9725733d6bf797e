/*
 * Shows one user's positions in ranked charts, in six sections: three of ranked users and three of
 * ranked files, each split into three periods. setId empties the controller's per-period lists and
 * requests the profile JSON. Its callback sorts entries by kind and period into those lists,
 * builds one playlist per file section and period, shows only the period buttons that have data,
 * and checks the first of them. Checking a button rebuilds the rows through setPeriod and may
 * collapse the content behind a "show all" bar. All parsed data lives in the shared controller, so
 * setController can hand a filled controller to a new view.
 */
package com.renmeria.top100;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmeria.top100.controllers.DJTopViewController;
import com.renmeria.top100.views.AllMixesView;
import com.renmeria.top100.views.DJView;
import com.renmeria.top100.views.MainView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DJTopView extends LinearLayout implements RadioGroup.OnCheckedChangeListener, ControllerView
{
	/**
	 * Holds every per-period array read below: index 0 is the year, 1 the month and 2 the week,
	 * matching parseCategory and setPeriod.
	 */
	private DJTopViewController controller;
	/**
	 * Row containers, one per section; setPeriod empties and refills them on every period change.
	 */
	private LinearLayout djsLayout;
	private LinearLayout musiciansLayout;
	private LinearLayout radioshowsLayout;
	private LinearLayout mixesLayout;
	private LinearLayout tracksLayout;
	private LinearLayout remixesLayout;
	/**
	 * Section wrappers; fillLayout hides each one whose list for the chosen period is empty.
	 */
	private LinearLayout djsSection;
	private LinearLayout musiciansSection;
	private LinearLayout radioshowsSection;
	private LinearLayout mixesSection;
	private LinearLayout tracksSection;
	private LinearLayout remixesSection;
	/**
	 * Its height is fixed while the view is collapsed and set back to wrap content by showAll.
	 */
	private LinearLayout contentLayout;
	private RelativeLayout showAllLayout;
	/**
	 * "All" buttons of the three file sections, shown only once a section has two rows.
	 */
	private RelativeLayout mixesAll;
	private RelativeLayout tracksAll;
	private RelativeLayout remixesAll;
	private SegmentedGroup periodGroup;
	private RadioButton periodWeek;
	private RadioButton periodMonth;
	private RadioButton periodYear;
	
	/**
	 * Index of the checked period, read by the "all" click handlers to pick the full list.
	 */
	private int periodId;
	private String periodTitle;
	
	/**
	 * Chains to the two-argument constructor with no attributes.
	 */
	public DJTopView(Context context)
	{
		this(context, null);
	}

	public DJTopView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// The controller is created and bound before inflation so its arrays exist for any later
		// call.
		controller = new DJTopViewController();
		controller.setView(this);

		LayoutInflater.from(context).inflate(R.layout.dj_top_view, this, true);
		setWillNotDraw(false);

		djsLayout = findViewById(R.id.dj_top_view_top_djs);
		musiciansLayout = findViewById(R.id.dj_top_view_top_musicians);
		radioshowsLayout = findViewById(R.id.dj_top_view_top_radioshows);
		mixesLayout = findViewById(R.id.dj_top_view_top_mixes);
		tracksLayout = findViewById(R.id.dj_top_view_top_tracks);
		remixesLayout = findViewById(R.id.dj_top_view_top_remixes);
		djsSection = findViewById(R.id.dj_top_view_top_djs_section);
		musiciansSection = findViewById(R.id.dj_top_view_top_musicians_section);
		radioshowsSection = findViewById(R.id.dj_top_view_top_radioshows_section);
		mixesSection = findViewById(R.id.dj_top_view_top_mixes_section);
		tracksSection = findViewById(R.id.dj_top_view_top_tracks_section);
		remixesSection = findViewById(R.id.dj_top_view_top_remixes_section);
		contentLayout = findViewById(R.id.dj_top_view_content_layout);
		showAllLayout = findViewById(R.id.dj_top_view_show_all_layout);
		
		// Needs MainActivity.getInstance() to be set already, since the fonts come from it.
		Typeface heliosCondBold = MainActivity.getInstance().getHeliosCondBold();
		TextView djsTitle = findViewById(R.id.dj_top_view_top_djs_title);
		TextView musiciansTitle = findViewById(R.id.dj_top_view_top_musicians_title);
		TextView radioshowsTitle = findViewById(R.id.dj_top_view_top_radioshows_title);
		TextView mixesTitle = findViewById(R.id.dj_top_view_top_mixes_title);
		TextView tracksTitle = findViewById(R.id.dj_top_view_top_tracks_title);
		TextView remixesTitle = findViewById(R.id.dj_top_view_top_remixes_title);
		djsTitle.setTypeface(heliosCondBold);
		djsTitle.setPaintFlags(djsTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		musiciansTitle.setTypeface(heliosCondBold);
		musiciansTitle.setPaintFlags(musiciansTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		radioshowsTitle.setTypeface(heliosCondBold);
		radioshowsTitle.setPaintFlags(radioshowsTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		mixesTitle.setTypeface(heliosCondBold);
		mixesTitle.setPaintFlags(mixesTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		tracksTitle.setTypeface(heliosCondBold);
		tracksTitle.setPaintFlags(tracksTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		remixesTitle.setTypeface(heliosCondBold);
		remixesTitle.setPaintFlags(remixesTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		mixesAll = findViewById(R.id.dj_top_view_top_mixes_all_layout);
		tracksAll = findViewById(R.id.dj_top_view_top_tracks_all_layout);
		remixesAll = findViewById(R.id.dj_top_view_top_remixes_all_layout);
		
		periodGroup = findViewById(R.id.dj_top_view_segmented);
		periodWeek = findViewById(R.id.dj_top_view_week);
		periodMonth = findViewById(R.id.dj_top_view_month);
		periodYear = findViewById(R.id.dj_top_view_year);
		
		// The three period buttons are drawn in software from API 11 up; older versions keep the
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			periodWeek.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			periodMonth.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			periodYear.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		periodGroup.setTintColor(Color.parseColor("#c6190e"), Color.parseColor("#ffffff"));
		// Selections made in setFirstPeriodSelected and scrollToMix arrive here and then reach
		// setPeriod.
		periodGroup.setOnCheckedChangeListener(this);
		
		findViewById(R.id.dj_top_view_show_all_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showAll();
			}
		});
		
		// The section shows at most two rows, so this opens a separate view with the whole list
		// for the current period, titled with periodTitle.
		findViewById(R.id.dj_top_view_top_mixes_all_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AllMixesView view = new AllMixesView(getContext());
				view.setTitleText("Миксы в TOP 100 за " + periodTitle);
				view.setMixes(controller.mixes[periodId]);
				
				MainActivity.getInstance().getContent().pushView(view);
			}
		});
		
		findViewById(R.id.dj_top_view_top_tracks_all_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AllMixesView view = new AllMixesView(getContext());
				view.setTitleText("Треки в TOP 100 за " + periodTitle);
				view.setMixes(controller.tracks[periodId]);
				
				MainActivity.getInstance().getContent().pushView(view);
			}
		});
		
		findViewById(R.id.dj_top_view_top_remixes_all_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AllMixesView view = new AllMixesView(getContext());
				view.setTitleText("Ремиксы в TOP 100 за " + periodTitle);
				view.setMixes(controller.remixes[periodId]);
				
				MainActivity.getInstance().getContent().pushView(view);
			}
		});
	}

	/**
	 * Maps the checked button to its period code. An id that matches no case, such as the one sent
	 * when the check is cleared, changes nothing.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch (checkedId)
		{
		case R.id.dj_top_view_week:
			setPeriod("1w");
			break;
		case R.id.dj_top_view_month:
			setPeriod("1m");
			break;
		case R.id.dj_top_view_year:
			setPeriod("1y");
			break;
		}		
	}
	
	/**
	 * A period is enabled when any of its six lists is non-empty; each if stops the OR once a list
	 * is found. For example, if only controller.tracks[1] has entries, only the month button
	 * stays. Every controller list must be set, as clear does, or isEmpty throws.
	 */
	private void refreshPeriodsEnabled()
	{
		boolean weekEnabled;
		boolean monthEnabled;
		boolean yearEnabled;
		
		weekEnabled = !controller.djs[2].isEmpty();
		if (!weekEnabled) weekEnabled |= !controller.musicians[2].isEmpty();
		if (!weekEnabled) weekEnabled |= !controller.radioshows[2].isEmpty();
		if (!weekEnabled) weekEnabled |= !controller.mixes[2].isEmpty();
		if (!weekEnabled) weekEnabled |= !controller.tracks[2].isEmpty();
		if (!weekEnabled) weekEnabled |= !controller.remixes[2].isEmpty();
		
		monthEnabled = !controller.djs[1].isEmpty();
		if (!monthEnabled) monthEnabled |= !controller.musicians[1].isEmpty();
		if (!monthEnabled) monthEnabled |= !controller.radioshows[1].isEmpty();
		if (!monthEnabled) monthEnabled |= !controller.mixes[1].isEmpty();
		if (!monthEnabled) monthEnabled |= !controller.tracks[1].isEmpty();
		if (!monthEnabled) monthEnabled |= !controller.remixes[1].isEmpty();
		
		yearEnabled = !controller.djs[0].isEmpty();
		if (!yearEnabled) yearEnabled |= !controller.musicians[0].isEmpty();
		if (!yearEnabled) yearEnabled |= !controller.radioshows[0].isEmpty();
		if (!yearEnabled) yearEnabled |= !controller.mixes[0].isEmpty();
		if (!yearEnabled) yearEnabled |= !controller.tracks[0].isEmpty();
		if (!yearEnabled) yearEnabled |= !controller.remixes[0].isEmpty();
		
		setPeriodsEnabled(weekEnabled, monthEnabled, yearEnabled);
		
		// The whole view is hidden when no period has any entry.
		setVisibility(weekEnabled || monthEnabled || yearEnabled ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Order of preference is year, then month, then week, and only visible buttons are tried. If
	 * none is visible, nothing is checked. Checking a button that is already checked raises no
	 * change event.
	 */
	public void setFirstPeriodSelected()
	{
		if (periodYear.getVisibility() == View.VISIBLE) periodYear.setChecked(true);
		else if (periodMonth.getVisibility() == View.VISIBLE) periodMonth.setChecked(true);
		else if (periodWeek.getVisibility() == View.VISIBLE) periodWeek.setChecked(true);
	}
	
	private void setPeriodsEnabled(boolean week, boolean month, boolean year)
	{
		periodWeek.setVisibility(week ? View.VISIBLE : View.GONE);
		periodMonth.setVisibility(month ? View.VISIBLE : View.GONE);
		periodYear.setVisibility(year ? View.VISIBLE : View.GONE);
		
		// Lets the segmented group restyle itself for the buttons that are now visible.
		periodGroup.updateBackground();
	}
	
	/**
	 * Takes the id as the user whose tops are fetched. clear runs before the request, so the rows
	 * and lists from the previous user never mix with the new ones.
	 */
	@Override
	public void setId(int id)
	{
		clear();
		
		JSONGetter getter = new JSONGetter(new JSONGetter.Callback()
		{
			@Override
			public void result(JSONObject object)
			{
				// These shared tables are parsed before the "tops" check, so they are stored even
				// when the response has no tops.
				Server.getInstance().parseCities(object);
				Server.getInstance().parseStyles(object);
				Server.getInstance().parsePrefixes(object);
				
				object = object.optJSONObject("tops");
				// Without "tops" the callback ends before the period buttons are refreshed.
				if (object == null) return;
			
				JSONArray djsArray = object.optJSONArray("djs");
				if (djsArray != null) parseCategory(djsArray, controller.djs);
				JSONArray musiciansArray = object.optJSONArray("musicians");
				if (musiciansArray != null) parseCategory(musiciansArray, controller.musicians);
				JSONArray radioshowsArray = object.optJSONArray("radioshows");
				if (radioshowsArray != null) parseCategory(radioshowsArray, controller.radioshows);
				JSONArray mixesArray = object.optJSONArray("mixes");
				if (mixesArray != null) parseCategory(mixesArray, controller.mixes);
				JSONArray tracksArray = object.optJSONArray("tracks");
				if (tracksArray != null) parseCategory(tracksArray, controller.tracks);
				JSONArray remixesArray = object.optJSONArray("remixes");
				if (remixesArray != null) parseCategory(remixesArray, controller.remixes);
				
				// Runs after every category is parsed and appends to the fresh playlists made by
				// clear; a second run without clear would add each mix twice.
				parsePlaylists(controller.mixes, controller.mixesPlaylist);
				parsePlaylists(controller.tracks, controller.tracksPlaylist);
				parsePlaylists(controller.remixes, controller.remixesPlaylist);

				// The buttons' visibility is updated before one is checked, since
				// setFirstPeriodSelected only picks visible buttons. The check is cleared first,
				// so a button that the previous user left checked fills the sections again.
				refreshPeriodsEnabled();
				periodGroup.clearCheck();
				setFirstPeriodSelected();
			}
		});
		getter.setURL("http://promodj.com/api/top100/profiletop.json");
		getter.addParameter("userID", String.valueOf(id));
		getter.execute();
	}
	
	/**
	 * Finds the first period whose mixes, tracks or remixes playlist is the very object passed in,
	 * comparing by reference; if none matches the call does nothing. It checks that period's
	 * button and expands the content, then scrolls the list on DJView to the mix's row.
	 */
	public void scrollToMix(Mix mix, Playlist list, boolean animate)
	{
		int period = 0;
		while (period < 3 && 
				(controller.mixesPlaylist[period] != list && controller.tracksPlaylist[period] != list && controller.remixesPlaylist[period] != list))
		{
			period++;
		}
		if (period == 3) return;
		final int matchedPeriod = period;
		
		// Checking the button rebuilds the rows and may collapse them, so showAll must come after
		// it to expand them again.
		DJView.getInstance().post(new Runnable() 
		{
	        @Override
	        public void run() 
	        {
	        	if (matchedPeriod == 0) periodYear.setChecked(true);
	        	else if (matchedPeriod == 1) periodMonth.setChecked(true);
	        	else if (matchedPeriod == 2) periodWeek.setChecked(true);
	        	
	        	showAll();
	        	DJView.getInstance().requestLayout();
	        }
	    });
		
		// The mix's index equals the row position in the section, because parsePlaylists copies
		// each period list in order.
		final int index = list.getMixes().indexOf(mix);
		if (index == -1) return;
		
		// Posted to the same view after the runnable above, so it runs later and reads the section
		// tops and height of the expanded layout.
		DJView.getInstance().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Row height of a file item, the same sum addMixItem and setPeriod use. Example:
				// with getHeight 1000, a section top of 400, a row height of 150, dp_50 at 50 and
				// index 2, the offset is 50 + 1000 - (400 + 300) = 350.
				int top = (int) (getResources().getDimension(R.dimen.item_height) + getResources().getDimension(R.dimen.dp_60));
				
				if (controller.mixesPlaylist[matchedPeriod] == list)
				{
					Log.d("TOP100", getHeight() + " " + mixesSection.getTop() + " " + mixesSection.getBottom());
					top = (int) getResources().getDimension(R.dimen.dp_50) + getHeight() - (mixesSection.getTop() + top * index);
				}
				else if (controller.tracksPlaylist[matchedPeriod] == list)
				{
					Log.d("TOP100", getHeight() + " " + tracksSection.getTop() + " " + tracksSection.getBottom());
					top = (int) getResources().getDimension(R.dimen.dp_50) + getHeight() - (tracksSection.getTop() + top * index);
				}
				else if (controller.remixesPlaylist[matchedPeriod] == list)
				{
					Log.d("TOP100", getHeight() + " " + remixesSection.getTop() + " " + remixesSection.getBottom());
					top = (int) getResources().getDimension(R.dimen.dp_50) + getHeight() - (remixesSection.getTop() + top * index);
				}
				else
				{
					top = 0;
				}
				
				Log.d("TOP100", "top " + top);
				// Places list position 1 with its top edge that many pixels below the list's top.
				DJView.getInstance().getListView().setSelectionFromTop(1, top);
			}
		}, 750);
	}
	
	/**
	 * Each element must be an object holding a "top" object. A missing or unknown period falls
	 * into index 0, the year. Kind "user" adds a DJTop, kind "file" adds a MixTop, and any other
	 * kind is skipped. The casts are unchecked, so an entry whose kind does not match the array's
	 * element type is still stored and fails only when it is later read as that type.
	 */
	private void parseCategory(JSONArray array, ArrayList<?>[] periods)
	{
		for (int index = 0; index < array.length(); index++)
		{
			JSONObject object = array.optJSONObject(index);
			JSONObject top = object.optJSONObject("top");
			String period = top.optString("period");
			String kind = object.optString("kind");
			
			int periodNumber = 0;
			if (period.equals("1y")) periodNumber = 0;
			else if (period.equals("1m")) periodNumber = 1;
			else if (period.equals("1w")) periodNumber = 2;
			
			if (kind.equals("user"))
			{
				DJTop dj = new DJTop(object);
				((ArrayList<DJTop>)periods[periodNumber]).add(dj);
			}
			else if (kind.equals("file"))
			{
				MixTop mix = new MixTop(object);
				((ArrayList<MixTop>)periods[periodNumber]).add(mix);
			}
		}
	}
	
	/**
	 * Copies each period's mixes into its playlist in list order, so a mix's playlist index equals
	 * its row index. Both arrays need all three periods set.
	 */
	private void parsePlaylists(ArrayList<MixTop>[] top, SimplePlaylist[] list)
	{
		for (int period = 0; period < 3; period++)
		{
			for (int index = 0; index < top[period].size(); index++)
			{
				list[period].addMix(top[period].get(index).mix);
			}
		}
	}
	
	/**
	 * Replaces every list and playlist with new empty ones for the three periods. The playlists
	 * are tied to DJView's controller, so DJView.getInstance() must already exist.
	 */
	private void clear()
	{
		for (int period = 0; period < 3; period++)
		{
			controller.djs[period] = new ArrayList<DJTop>();
			controller.musicians[period] = new ArrayList<DJTop>();
			controller.radioshows[period] = new ArrayList<DJTop>();
			controller.mixes[period] = new ArrayList<MixTop>();
			controller.tracks[period] = new ArrayList<MixTop>();
			controller.remixes[period] = new ArrayList<MixTop>();
			controller.mixesPlaylist[period] = new SimplePlaylist(DJView.getInstance().getController());
			controller.tracksPlaylist[period] = new SimplePlaylist(DJView.getInstance().getController());
			controller.remixesPlaylist[period] = new SimplePlaylist(DJView.getInstance().getController());
		}
	}
	
	/**
	 * Removes rows only; section visibility and the "all" buttons are reset by fillLayout
	 * afterwards.
	 */
	private void clearLayouts()
	{
		djsLayout.removeAllViews();
		musiciansLayout.removeAllViews();
		radioshowsLayout.removeAllViews();
		mixesLayout.removeAllViews();
		tracksLayout.removeAllViews();
		remixesLayout.removeAllViews();
	}
	
	/**
	 * An unknown period code is ignored and leaves the rows as they are.
	 */
	private void setPeriod(String period)
	{
		if (period.equals("1y")) setPeriod(0);
		else if (period.equals("1m")) setPeriod(1);
		else if (period.equals("1w")) setPeriod(2);
	}
	
	/**
	 * Rebuilds all six sections for one period, then decides whether to collapse them. File
	 * sections report at most two rows, so a count above 1 there means two or more entries.
	 * Examples: one user section with 5 entries is cut to two user rows; one file section with 3
	 * entries is cut to one file row; a single user section with 2 entries and nothing else stays
	 * expanded.
	 */
	private void setPeriod(int period)
	{
		clearLayouts();
		
		periodId = period;
		
		if (period == 0) periodTitle = "Год";
		else if (period == 1) periodTitle = "Месяц";
		else if (period == 2) periodTitle = "Неделя";
		
		int djsCount = fillLayout(djsSection, djsLayout, controller.djs[period], null, null);
		int musiciansCount = fillLayout(musiciansSection, musiciansLayout, controller.musicians[period], null, null);
		int radioshowsCount = fillLayout(radioshowsSection, radioshowsLayout, controller.radioshows[period], null, null);
		int mixesCount = fillLayout(mixesSection, mixesLayout, controller.mixes[period], mixesAll, controller.mixesPlaylist[period]);
		int tracksCount = fillLayout(tracksSection, tracksLayout, controller.tracks[period], tracksAll, controller.tracksPlaylist[period]);
		int remixesCount = fillLayout(remixesSection, remixesLayout, controller.remixes[period], remixesAll, controller.remixesPlaylist[period]);
		
		int visibleSections = 0;
		visibleSections += djsCount == 0 ? 0 : 1;
		visibleSections += musiciansCount == 0 ? 0 : 1;
		visibleSections += radioshowsCount == 0 ? 0 : 1;
		visibleSections += mixesCount == 0 ? 0 : 1;
		visibleSections += tracksCount == 0 ? 0 : 1;
		visibleSections += remixesCount == 0 ? 0 : 1;
	
		boolean showAll;
		int height;
		
		// Both heights must match the row heights set in addDJItem and addMixItem, or the
		// collapsed view cuts rows at the wrong place.
		int djHeight = (int) getResources().getDimension(R.dimen.top_view_item_dj_height);
		int mixHeight = (int) (getResources().getDimension(R.dimen.item_height) + getResources().getDimension(R.dimen.dp_60));
		
		if (visibleSections <= 1)
		{
			showAll = djsCount > 2 || musiciansCount > 2 || radioshowsCount > 2;
			if (showAll)
			{
				height = 2 * djHeight;
			}
			else
			{
				showAll = mixesCount > 1 || tracksCount > 1 || remixesCount > 1;
				if (showAll)
				{
					height = mixHeight;
				}
				else
				{
					height = 0;
				}
			}
		}
		else
		{
			// With several sections the list is always collapsed to the items of the first non-empty section
			showAll = true;
			// Example: no users, one musician row and two mix rows give height djHeight, so only
			// the musician row shows until the bar is tapped.
			if (djsCount > 1) height = 2 * djHeight;
			else if (djsCount == 1) height = djHeight;
			else if (musiciansCount > 1) height = 2 * djHeight;
			else if (musiciansCount == 1) height = djHeight;
			else if (radioshowsCount > 1) height = 2 * djHeight;
			else if (radioshowsCount == 1) height = djHeight;
			else if (mixesCount > 0 || tracksCount > 0 || remixesCount > 0) height = mixHeight;
			else height = 0;
		}
		
		if (showAll)
		{
			// The extra dimension is added on top of the rows' height to size the collapsed area.
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height + (int)getResources().getDimension(R.dimen.dp_50_25_21)));
			showAllLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			showAllLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Adds one row per entry and returns the number added. User sections pass no "all" button and
	 * get every entry. File sections stop after two rows and show their button only when two were
	 * added. An entry of neither type is still counted, though no row is made for it.
	 */
	private int fillLayout(LinearLayout section, LinearLayout layout, ArrayList<?> list, RelativeLayout all, Playlist playlist)
	{
		section.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
		
		int count = 0;
		for (Object obj : list)
		{
			if (obj instanceof DJTop)
			{
				addDJItem(layout, (DJTop)obj);
			}
			else if (obj instanceof MixTop)
			{
				addMixItem(layout, (MixTop)obj, playlist);
			}
			
			count++;
			if (count >= 2 && all != null)
			{
				break;
			}
		}
		
		if (all != null)
		{
			all.setVisibility(count >= 2 ? View.VISIBLE : View.GONE);
		}
		
		return count;
	}
	
	/**
	 * Builds a fixed-height user rank row whose height matches djHeight in setPeriod.
	 */
	private void addDJItem(LinearLayout layout, DJTop dj)
	{
		final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.top_view_item_dj, null);
		// A tap reloads the chart this entry belongs to, pops every pushed view, and moves to the
		// entry's position, treating number as one-based.
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Server.getInstance().refresh(dj.mode, dj.period, dj.styleId);
				MainActivity.getInstance().getContent().popAll();
				MainView.getInstance().goToItem(dj.number - 1);
			}
		});
		
		TextView number = itemView.findViewById(R.id.item_dj_number);
		TextView difference = itemView.findViewById(R.id.item_dj_difference);
		TextView title = itemView.findViewById(R.id.item_dj_title);
		number.setText(String.valueOf(dj.number));
		if (dj.difference != 0)
		{
			// Signed form: 3 is shown as "+3" and -2 as "-2"; a zero change shows nothing.
			difference.setText(String.format("%+d", dj.difference));
		}
		else
		{
			difference.setText("");
		}
		// Style id 0 gets a fixed label instead of a name looked up from Server.
		if (dj.styleId == 0)
		{
			title.setText("Сводный");
		}
		else
		{
			title.setText(Server.getInstance().getStyle(dj.styleId));
		}
		
		Typeface heliosCond = MainActivity.getInstance().getHeliosCond();
		number.setTypeface(heliosCond);
		number.setPaintFlags(number.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		difference.setTypeface(heliosCond);
		difference.setPaintFlags(difference.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		title.setTypeface(heliosCond);
		title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		int itemHeight = (int) getResources().getDimension(R.dimen.top_view_item_dj_height);
		layout.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
	}
	
	/**
	 * Builds a file rank row with an audio player bound to the section's playlist for the current
	 * period. Its height equals the row height used in setPeriod and scrollToMix.
	 */
	private void addMixItem(LinearLayout layout, MixTop mix, Playlist playlist)
	{
		final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.top_view_item_mix, null);
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Server.getInstance().refresh(mix.mode, mix.period, mix.styleId);
				MainActivity.getInstance().getContent().popAll();
				MainView.getInstance().goToItem(mix.number - 1);
			}
		});
		
		TextView number = itemView.findViewById(R.id.item_mix_number);
		TextView difference = itemView.findViewById(R.id.item_mix_difference);
		TextView title = itemView.findViewById(R.id.item_mix_title);
		TextView style = itemView.findViewById(R.id.item_mix_style);
		number.setText(String.valueOf(mix.number));
		if (mix.difference != 0)
		{
			difference.setText(String.format("%+d", mix.difference));
		}
		else
		{
			difference.setText("");
		}
		title.setText(mix.mix.title);
		// Unlike addDJItem, there is no special case for style id 0 here.
		style.setText(Server.getInstance().getStyle(mix.styleId));
		
		Typeface heliosCond = MainActivity.getInstance().getHeliosCond();
		number.setTypeface(heliosCond);
		number.setPaintFlags(number.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		difference.setTypeface(heliosCond);
		difference.setPaintFlags(difference.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		title.setTypeface(heliosCond);
		title.setPaintFlags(title.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		style.setTypeface(heliosCond);
		style.setPaintFlags(style.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		AudioPlayerView audioPlayer = itemView.findViewById(R.id.item_mix_child_audio_player);
		audioPlayer.setMix(mix.mix);
		audioPlayer.setPlaylist(playlist);
		// The player reads its state from DJView's controller, the same one clear passes to the
		// playlists.
		audioPlayer.setState(DJView.getInstance().getController());
		
		int itemHeight = (int) (getResources().getDimension(R.dimen.item_height) + getResources().getDimension(R.dimen.dp_60));
		layout.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
	}
	
	/**
	 * Undoes the collapse made by setPeriod; called from the bar's click handler and from
	 * scrollToMix.
	 */
	public void showAll()
	{
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		showAllLayout.setVisibility(View.GONE);
	}
	
	@Override
	public Controller getController()
	{
		return controller;
	}

	/**
	 * Accepts only a DJTopViewController, since the cast throws otherwise. It refreshes which
	 * period buttons are shown from that controller's lists, but rebuilds no rows and checks no
	 * period.
	 */
	@Override
	public void setController(Controller controller)
	{
		this.controller = (DJTopViewController)controller;
		this.controller.setView(this);
		
		refreshPeriodsEnabled();
	}
	
	/**
	 * One ranked user entry. Missing numbers read as 0 through optInt, but a missing "top" object
	 * throws. The mode comes from the inner "top" kind, while the entry's own kind chose this
	 * class.
	 */
	public class DJTop
	{
		public int id;
		public int number;
		public int difference;
		public int styleId;
		public String mode;
		public String period;
		
		public DJTop(JSONObject object)
		{
			id = object.optInt("kindID");
			number = object.optInt("no");
			difference = object.optInt("delta");
			
			JSONObject top = object.optJSONObject("top");
			styleId = top.optInt("styleID");
			period = top.optString("period");
			mode = top.optString("kind");
		}
	}
	
	/**
	 * One ranked file entry, parsed like DJTop, plus the Mix built from its "file" object;
	 * parsePlaylists and the rows use that Mix.
	 */
	public class MixTop
	{
		public int id;
		public int number;
		public int difference;
		public int styleId;
		public String mode;
		public String period;
		public Mix mix;
		
		public MixTop(JSONObject object)
		{
			id = object.optInt("kindID");
			number = object.optInt("no");
			difference = object.optInt("delta");
			
			JSONObject top = object.optJSONObject("top");
			styleId = top.optInt("styleID");
			period = top.optString("period");
			mode = top.optString("kind");
			
			mix = new Mix(object.optJSONObject("file"));
		}
	}
}
