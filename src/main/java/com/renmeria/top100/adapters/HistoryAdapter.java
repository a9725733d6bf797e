/*
 * Adapts the playlist held by a HistoryViewController to an ExpandListView, one row per mix with
 * no extra rows. The playlist is read from the controller on every call, and convertView is
 * reused, so getView rebinds the title, style, avatar, favorite star and all click handlers each
 * time. Rows offer a download, a favorite toggle and a button that opens the author's DJ view.
 * Only the row at the list's expanded position shows these buttons and binds its player to the
 * mix. setExpandListView must be called before rows are bound, since getView dereferences that
 * field.
 */
package com.renmeria.top100.adapters;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmeria.top100.AudioPlayerView;
import com.renmeria.top100.ExpandListView;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.Helper;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.R;
import com.renmeria.top100.controllers.HistoryViewController;
import com.renmeria.top100.views.DJView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;

public class HistoryAdapter extends BaseAdapter {

  private LayoutInflater layoutInflater;

  private HistoryViewController controller;
  private WeakReference<ExpandListView> expandListView;

  public HistoryAdapter(HistoryViewController controller) {
    this.controller = controller;
    layoutInflater = MainActivity.getInstance().getLayoutInflater();
  }

  public void setExpandListView(ExpandListView listView) {
    expandListView = new WeakReference<>(listView);
  }

  @Override
  public int getCount() {
    // Reports 0 rows with no playlist, so the list never asks getItem or getView for a position
    // then.
    return controller.getPlaylist() == null ? 0 : controller.getPlaylist().getMixes().size();
  }

  @Override
  public Object getItem(int position) {
    // No bounds or null check: position must lie in 0..size-1 of an existing playlist.
    return controller.getPlaylist().getMixes().get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // There is only one row layout, so any convertView can be rebound as is.
    if (view == null) {
      view = layoutInflater.inflate(R.layout.item_mix_history, parent, false);
    }
    final Mix mix = (Mix) getItem(position);
    TextView mixTitle = view.findViewById(R.id.item_mix_title);
    TextView mixStyle = view.findViewById(R.id.item_mix_style);
    mixTitle.setText(mix.title);
    mixStyle.setText(mix.style());
    Typeface heliosCond = MainActivity.getInstance().getHeliosCond();
    mixStyle.setTypeface(heliosCond);
    mixStyle.setPaintFlags(mixStyle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    mixTitle.setTypeface(heliosCond);
    mixTitle.setPaintFlags(mixTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    ImageView avatar = view.findViewById(R.id.item_mix_avatar);
    // Cleared first so a reused row does not keep the previous mix's avatar; an empty avatarURL
    // leaves it transparent.
    avatar.setImageResource(android.R.color.transparent);
    if (!mix.avatarURL.isEmpty()) {
      DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .displayer(new FadeInBitmapDisplayer(Helper.IMAGE_FADE_DURATION, true, false, false))
        .build();
      ImageLoader.getInstance().displayImage(mix.avatarURL, avatar, options);
    }
    ImageView download = view.findViewById(R.id.item_mix_download);
    // Queues the mix audio with the system DownloadManager, titled with the mix title.
    download.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String mp3URL = mix.audioURL;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mp3URL));
        request.setTitle(mix.title);
        // Media scanning and the completion notification are only requested on Honeycomb and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          request.allowScanningByMediaScanner();
          request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // Saved in the public Music directory with '/' replaced, e.g. "A/B" becomes "A_B.mp3".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, mix.title.replace('/', '_') + ".mp3");
        DownloadManager downloadManger = (DownloadManager) MainActivity.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManger.enqueue(request);
      }
    });
    ImageView favorite = view.findViewById(R.id.item_mix_favorite);
    // Toggles on the current Favorite state, not the icon, then shows the matching star.
    favorite.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ImageView favorite = (ImageView) view;
        if (Favorite.getInstance().isFavorite(mix)) {
          Favorite.getInstance().removeFavorite(mix);
          favorite.setImageResource(R.drawable.star_grey);
        } else {
          Favorite.getInstance().addFavorite(mix);
          favorite.setImageResource(R.drawable.star_red);
        }
      }
    });
    // Set on every bind so a reused row shows this mix's favorite state.
    if (Favorite.getInstance().isFavorite(mix)) {
      favorite.setImageResource(R.drawable.star_red);
    } else {
      favorite.setImageResource(R.drawable.star_grey);
    }
    ImageView djButton = view.findViewById(R.id.item_mix_author);
    // Opens the author's page by pushing a DJView onto the main activity's content stack.
    djButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DJView djView = new DJView(MainActivity.getInstance());
        djView.setDJ(mix.author.id);
        MainActivity.getInstance().getContent().pushView(djView);
      }
    });
    View child = view.findViewById(R.id.item_mix_child);
    // May be null once the list view is collected; expansion state is then left as the row already
    // had it.
    ExpandListView expandListView = this.expandListView.get();
    AudioPlayerView audioPlayerView = view.findViewById(R.id.item_mix_child_audio_player);
    audioPlayerView.setPlaylist(controller.getPlaylist());
    audioPlayerView.setState(controller);
    if (expandListView != null) {
      // The expanded row shows its buttons, sets the child's bottom margin to 0 and binds the mix
      // to the player; all other rows hide them and set a negative bottom margin.
      if (expandListView.getExpandedPosition() == position) {
        download.setVisibility(View.VISIBLE);
        favorite.setVisibility(View.VISIBLE);
        djButton.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
        layoutParams.bottomMargin = 0;
        child.setVisibility(View.VISIBLE);
        audioPlayerView.setMix(mix);
      } else {
        download.setVisibility(View.GONE);
        favorite.setVisibility(View.GONE);
        djButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
        layoutParams.bottomMargin = -61;
        child.setVisibility(View.GONE);
      }
    }
    return view;
  }

}
