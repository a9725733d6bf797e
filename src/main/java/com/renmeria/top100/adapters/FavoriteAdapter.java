/*
 * Feeds a SwipeExpandListView with the user's favorite DJs followed by the favorite mixes, and
 * puts a spacer row before each non-empty section. Both lists are read from the Favorite singleton
 * at construction and again in refresh(), which then notifies the list. isSpace, getCount and
 * getItem share one position layout: spacer, DJs, spacer, mixes. getView inflates a new row on
 * every call. For mix rows it passes the playlist and controller, as they stand, to the row's
 * AudioPlayerView, so set them before rows render, and it reads the weakly held list view's
 * expanded position to show or hide the player and buttons.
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
import com.renmeria.top100.Controller;
import com.renmeria.top100.DJ;
import com.renmeria.top100.Favorite;
import com.renmeria.top100.Helper;
import com.renmeria.top100.MainActivity;
import com.renmeria.top100.Mix;
import com.renmeria.top100.Playlist;
import com.renmeria.top100.R;
import com.renmeria.top100.SwipeExpandListView;
import com.renmeria.top100.views.DJView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FavoriteAdapter extends BaseAdapter {

  private LayoutInflater layoutInflater;
  /**
   * Held weakly so the adapter does not keep the list alive; when get() returns null, getView
   * leaves mix rows in their layout's default expanded/collapsed look.
   */
  private WeakReference<SwipeExpandListView> expandListView;
  /**
   * Lists are kept as returned by Favorite and are only re-fetched by refresh(), so the row layout
   * reflects them as of the last fetch.
   */
  private ArrayList<DJ> favoriteDJs;
  private ArrayList<Mix> favoriteMixes;

  private Controller controller;
  private Playlist playlist;

  public FavoriteAdapter(SwipeExpandListView listView) {
    layoutInflater = MainActivity.getInstance().getLayoutInflater();
    favoriteDJs = Favorite.getInstance().getFavoriteDJs();
    favoriteMixes = Favorite.getInstance().getFavoriteMixes();
    expandListView = new WeakReference<>(listView);
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setController(Controller controller) {
    this.controller = controller;
  }

  public void setExpandListView(SwipeExpandListView listView) {
    expandListView = new WeakReference<>(listView);
  }

  /**
   * Re-read both lists before notifyDataSetChanged so getCount and getItem see the new sizes when
   * the list re-queries.
   */
  public void refresh() {
    favoriteDJs = Favorite.getInstance().getFavoriteDJs();
    favoriteMixes = Favorite.getInstance().getFavoriteMixes();
    notifyDataSetChanged();
  }

  // Each non-empty section (DJs, then mixes) starts with a spacer row.
  public boolean isSpace(int position) {
    // Example with 2 DJs and 3 mixes: spacers at 0 and 3, DJs at 1-2, mixes at 4-6; with no DJs
    // the mix spacer moves to 0.
    return (favoriteDJs.size() != 0 && position == 0) ||
      (favoriteMixes.size() != 0 && position == (favoriteDJs.size() == 0 ? 0 : (favoriteDJs.size() + 1)));
  }

  @Override
  public int getCount() {
    // A section adds its size plus one spacer only when non-empty, e.g. 2 DJs and 3 mixes give 3 +
    // 4 = 7 rows; both empty give 0.
    int djCount = favoriteDJs.size() == 0 ? 0 : (favoriteDJs.size() + 1);
    int mixCount = favoriteMixes.size() == 0 ? 0 : (favoriteMixes.size() + 1);
    return djCount + mixCount;
  }

  @Override
  public Object getItem(int position) {
    // Positions 1..size map to DJs; otherwise the DJ block (size + 1 rows) is subtracted so the
    // mix block is indexed the same way, e.g. 2 DJs, position 4 becomes 1 and returns
    // mixes.get(0), while spacer position 3 becomes 0 and falls through to null.
    if (favoriteDJs.size() != 0 && (position - 1 >= 0 && position - 1 < favoriteDJs.size() )) {
      return favoriteDJs.get(position - 1);
    } else {
      if (favoriteDJs.size() != 0) {
        position -= favoriteDJs.size() + 1;
      }
    }
    if (favoriteMixes.size() != 0 && (position - 1 >= 0 && position - 1 < favoriteMixes.size() )) {
      return favoriteMixes.get(position - 1);
    } else {
      if (favoriteMixes.size() != 0) {
        position -= favoriteMixes.size();
      }
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    // Ids are plain positions, so they shift whenever either favorites list changes size.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Spacer rows and content rows are all inflated new; convertView is never reused here.
    if (isSpace(position)) {
      return layoutInflater.inflate(R.layout.item_space_favorite, parent, false);
    }
    // Stays null if getItem returns something that is neither a Mix nor a DJ.
    View view = null;
    Object item = getItem(position);
    if (item instanceof Mix) {
      view = layoutInflater.inflate(R.layout.item_mix_favorite, parent, false);
      final Mix mix = (Mix) item;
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
      // The avatar starts transparent and stays so when avatarURL is empty; otherwise the image
      // loader fills it in asynchronously.
      avatar.setImageResource(android.R.color.transparent);
      if (!mix.avatarURL.isEmpty()) {
        // Loaded avatars are cached in memory and on disk and faded in over
        // Helper.IMAGE_FADE_DURATION.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .cacheOnDisc(true)
          .displayer(new FadeInBitmapDisplayer(Helper.IMAGE_FADE_DURATION, true, false, false))
          .build();
        ImageLoader.getInstance().displayImage(mix.avatarURL, avatar, options);
      }
      ImageView download = view.findViewById(R.id.item_mix_download);
      download.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          String mp3URL = mix.audioURL;
          // Hands the mix audio to the system DownloadManager, titled with the mix title.
          DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mp3URL));
          request.setTitle(mix.title);
          // Media scanning and the completion notification are only requested on Honeycomb and
          // later.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          }
          // Saves into the public Music directory; '/' in the title is replaced because it would
          // act as a path separator, e.g. "A/B" becomes "A_B.mp3".
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, mix.title.replace('/', '_') + ".mp3");
          DownloadManager downloadManger = (DownloadManager) MainActivity.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
          downloadManger.enqueue(request);
        }
      });
      ImageView djButton = view.findViewById(R.id.item_mix_author);
      djButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Opens the mix author's page by pushing a DJView onto the main activity's content
          // stack.
          DJView djView = new DJView(MainActivity.getInstance());
          djView.setDJ(mix.author.id);
          MainActivity.getInstance().getContent().pushView(djView);
        }
      });
      View child = view.findViewById(R.id.item_mix_child);
      SwipeExpandListView expandListView = this.expandListView.get();
      AudioPlayerView audioPlayerView = view.findViewById(R.id.item_mix_child_audio_player);
      audioPlayerView.setPlaylist(playlist);
      audioPlayerView.setState(controller);
      if (expandListView != null) {
        // Only the expanded row gets the mix bound to its player and its download and DJ buttons
        // shown; every other row hides them, hides the child and sets a negative bottom margin,
        // which the expanded branch resets to 0.
        if (expandListView.getExpandedPosition() == position) {
          download.setVisibility(View.VISIBLE);
          djButton.setVisibility(View.VISIBLE);
          LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
          layoutParams.bottomMargin = 0;
          child.setVisibility(View.VISIBLE);
          audioPlayerView.setMix(mix);
        } else {
          download.setVisibility(View.GONE);
          djButton.setVisibility(View.GONE);
          LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
          layoutParams.bottomMargin = -61;
          child.setVisibility(View.GONE);
        }
      }
    }
    // DJ rows show title, city and avatar only, with no click handlers set here.
    if (item instanceof DJ) {
      view = layoutInflater.inflate(R.layout.item_dj_favorite, parent, false);
      DJ dj = (DJ) item;
      TextView djTitle = view.findViewById(R.id.item_dj_title);
      TextView djCity = view.findViewById(R.id.item_dj_city);
      djTitle.setText(dj.title);
      djCity.setText(dj.city);
      Typeface helios = MainActivity.getInstance().getHeliosCond();
      djTitle.setTypeface(helios);
      djTitle.setPaintFlags(djTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
      djCity.setTypeface(helios);
      djCity.setPaintFlags(djCity.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
      ImageView djAvatar = view.findViewById(R.id.item_dj_avatar);
      djAvatar.setImageResource(android.R.color.transparent);
      if (!dj.avatarURL.isEmpty()) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .cacheOnDisc(true)
          .displayer(new FadeInBitmapDisplayer(Helper.IMAGE_FADE_DURATION, true, false, false))
          .build();
        ImageLoader.getInstance().displayImage(dj.avatarURL, djAvatar, options);
      }
    }
    return view;
  }

}
