/*
 * Adapts the featured playlist held by a FeaturedViewController to an ExpandListView: one row per
 * mix, plus one trailing indicator row (item_gif) while indicator is true. The playlist is read
 * from the controller on every call, so count, items and rows follow it without a refresh method.
 * Mix rows offer a download, started through a storage permission request, a favorite toggle and a
 * button that opens the author's DJ view. Only the row at the list's expanded position shows these
 * buttons and binds its player to the mix. setExpandListView must be called before a mix row is
 * bound, since getView dereferences that field.
 */
package com.renmeria.top100.adapters;

import android.Manifest;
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
import com.renmeria.top100.PermissionManager;
import com.renmeria.top100.R;
import com.renmeria.top100.controllers.FeaturedViewController;
import com.renmeria.top100.views.DJView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;

public class FeaturedAdapter extends BaseAdapter {

  private LayoutInflater layoutInflater;

  private FeaturedViewController controller;
  private WeakReference<ExpandListView> expandListView;
  /**
   * When true, adds one extra row after the mixes, drawn by getView as the item_gif layout.
   */
  private boolean indicator;

  public FeaturedAdapter(FeaturedViewController controller) {
    this.controller = controller;
    layoutInflater = MainActivity.getInstance().getLayoutInflater();
  }

  public void setExpandListView(ExpandListView listView) {
    expandListView = new WeakReference<>(listView);
  }

  public void setIndicator(boolean indicator) {
    this.indicator = indicator;
  }

  @Override
  public int getCount() {
    // Example: 20 mixes with indicator on give 21 rows; no playlist with indicator on gives 1 row,
    // which getView renders as the indicator.
    return (controller.getPlaylist() == null ? 0 : controller.getPlaylist().getMixes().size()) + (indicator ? 1 : 0);
  }

  @Override
  public Object getItem(int position) {
    // Positions past the last mix, such as the indicator row, return null; a playlist must exist
    // when this is called.
    return position < controller.getPlaylist().getMixes().size() ? controller.getPlaylist().getMixes().get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // Any position past the last mix, or any row without a playlist, is the indicator row, which
    // is inflated fresh each time.
    if (controller.getPlaylist() == null || position >= controller.getPlaylist().getMixes().size()) {
      return layoutInflater.inflate(R.layout.item_gif, parent, false);
    }
    if (view == null || view.getId() != R.layout.item_mix_history) {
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
    // Cleared first because a reused row may still show the previous mix's avatar; an empty
    // avatarURL leaves it transparent.
    avatar.setImageResource(android.R.color.transparent);
    if (!mix.avatarURL.isEmpty()) {
      DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .displayer(new FadeInBitmapDisplayer(Helper.IMAGE_FADE_DURATION, true, false, false))
        .build();
      ImageLoader.getInstance().displayImage(mix.avatarURL, avatar, options);
    }
    final ImageView download = view.findViewById(R.id.item_mix_download);
    download.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The enqueue runs inside the callback handed to PermissionManager.request together with
        // WRITE_EXTERNAL_STORAGE, and the icon turns download_red after the request is queued.
        PermissionManager.getInstance(MainActivity.getInstance()).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, () -> {
          String mp3URL = mix.audioURL;
          DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mp3URL));
          request.setTitle(mix.title);
          // Media scanning and the completion notification are only requested on Honeycomb and
          // later.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          }
          // Saved in the public Music directory, with '/' in the title replaced so it is not read
          // as a folder, e.g. "A/B" becomes "A_B.mp3".
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, mix.title.replace('/', '_') + ".mp3");
          DownloadManager downloadManger = (DownloadManager) MainActivity.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
          downloadManger.enqueue(request);
          download.setImageResource(R.drawable.download_red);
        });
      }
    });
    final ImageView favorite = view.findViewById(R.id.item_mix_favorite);
    favorite.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Toggles on the current Favorite state rather than on the icon, then sets the star to
        // match the new state.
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
    // The star is set on every bind because rows are reused and would otherwise keep the previous
    // mix's star.
    if (Favorite.getInstance().isFavorite(mix)) {
      favorite.setImageResource(R.drawable.star_red);
    } else {
      favorite.setImageResource(R.drawable.star_grey);
    }
    ImageView djButton = view.findViewById(R.id.item_mix_author);
    djButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the author's page by pushing a DJView onto the main activity's content stack.
        DJView djView = new DJView(MainActivity.getInstance());
        djView.setDJ(mix.author.id);
        MainActivity.getInstance().getContent().pushView(djView);
      }
    });
    View child = view.findViewById(R.id.item_mix_child);
    // May be null once the list view is collected; the expansion state is then left as the row
    // already had it.
    ExpandListView expandListView = this.expandListView.get();
    AudioPlayerView audioPlayerView = view.findViewById(R.id.item_mix_child_audio_player);
    audioPlayerView.setPlaylist(controller.getPlaylist());
    audioPlayerView.setState(controller);
    if (expandListView != null) {
      // The expanded row shows download, favorite and DJ buttons, sets the child's bottom margin
      // to 0 and binds the mix to the player; other rows hide all of these and set a negative
      // bottom margin instead.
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
