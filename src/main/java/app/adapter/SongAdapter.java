/*
 * Shows a song list that can include null loading rows and, when native ads are on, an ad row
 * after every 19 songs. songIndex converts a list position into an index in songs, and
 * getItemCount, getItemViewType and both click handlers depend on that conversion. Each song row's
 * option button opens a popup menu for sharing, downloading, playlist changes, a YouTube search
 * and adding to the queue. A tap on a row passes the song's index in allSongs to the PageListener.
 * SongFilter narrows songs by title and leaves allSongs untouched.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import app.api.PageListener;
import app.model.MediaGroup;
import app.model.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SongAdapter extends RecyclerView.Adapter {
    /**
     * songs is what the rows show; allSongs is the full list that the filter searches and that
     * indexOfSong looks in. The constructor stores the same list object in both.
     */
    private ArrayList<Song> songs;
    private ArrayList<Song> allSongs;
    private Context context;
    private PageListener listener;
    private NativeAdsManager adsManager;
    /**
     * Cache of ads already taken from adsManager; it is null until an ads manager is set, and
     * while it is null no ad rows appear.
     */
    private List<NativeAd> ads;
    private PlaybackHelper helper;

    private SongDatabase database;
    private SongFilter filter;

    /**
     * The value "playlist" turns the popup's add item into a remove item; any other value means
     * the song is added to a playlist.
     */
    private String sourceType;

    public SongAdapter(Context context, ArrayList<Song> songs, PageListener listener,String sourceType) {
        this.songs = songs;
        this.allSongs = songs;
        this.context = context;
        this.sourceType = sourceType;
        this.listener = listener;
        helper = new PlaybackHelper(context);
        database = new SongDatabase(context);
    }

    /**
     * Linear search for the first song in allSongs with this id; it returns 0 when no song
     * matches, the same value as a match at the first entry.
     */
    private int indexOfSong(String id) {
        int index=0;
        for (int i=0; i<allSongs.size();i++){
            if(id.equals(allSongs.get(i).getId())){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The position in songs of the row at that list position: with ad slots active, the ad rows
     * before it are not counted.
     */
    private int songIndex(int position) {
        // One ad row ends each block of 20 positions, so (position + 1) / 20 counts the ads before
        // this position: position 25 gives 25 - 1 = 24, and position 18 gives 18 - 0 = 18.
        return adRows() ? position - (position + 1) / 20 : position;
    }

    /** Whether ad rows stand between the songs: a native ads manager set and native ads on. */
    private boolean adRows() {
        return ads != null & AppState.nativeAdOn;
    }

    /**
     * The native ad layout is inflated into the container of the outline layout, and the outer
     * view becomes the holder's root.
     */
    private RecyclerView.ViewHolder createAdHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View nativeView = inflater.inflate(R.layout.item_facebook_native_ad_outline, parent, false);
        ViewGroup adView = nativeView.findViewById(R.id.ad_container);
        adView.addView(inflater.inflate(R.layout.item_facebook_native_ad, parent, false));
        return new AdHolder(nativeView);
    }

    /**
     * position is an index into songs, already converted from a list position by the caller. The
     * menu items are hidden or renamed from the flags before the menu is shown.
     */
    private void showPopupMenu(ImageView view, final int position) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_song, popup.getMenu());
        if(sourceType.equals("playlist")) {
            popup.getMenu().findItem(R.id.popup_add_song).setTitle(context.getString(R.string.remove));
        }
        if(!AppState.onlineQueue) {
            popup.getMenu().findItem(R.id.popup_add_queue).setVisible(false);
        }
        if(!helper.isYoutubeAvailable()) {
            popup.getMenu().findItem(R.id.popup_youtube).setVisible(false);
        }
        if(!AppState.songDownloadOn) {
            popup.getMenu().findItem(R.id.popup_download).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_share :

                        helper.shareSong(songs.get(position), true);

                        break;
                    case R.id.popup_download:

                        helper.download(songs.get(position));

                        break;
                    case R.id.popup_add_song:
                        switch (sourceType) {
                            case "playlist" :
                                // The song leaves the database playlist first, then the object
                                // removed from songs is removed from allSongs as well.
                                database.removeFromPlaylist(songs.get(position).getId(), true);
                                allSongs.remove(songs.remove(position));
                                // position here is an index in songs; with ad rows that index
                                // differs from the list position, so a full refresh follows.
                                notifyItemRemoved(position);
                                if (adRows()) { notifyDataSetChanged(); }
                                Toast.makeText(context, context.getString(R.string.remove_from_playlist),Toast.LENGTH_SHORT).show();
                                // When no songs remain, the listener is called through onLoaded.
                                if(songs.size() == 0) {
                                    listener.onLoaded();
                                }
                                break;
                                default:
                                    helper.addToPlaylist(songs.get(position), true);
                        }
                        break;
                    case R.id.popup_youtube:
                        Intent intent = new Intent(Intent.ACTION_SEARCH);
                        intent.setPackage("com.google.android.youtube");
                        intent.putExtra("query", songs.get(position).getMp3Title());
                        // FLAG_ACTIVITY_NEW_TASK lets the search start from a context that is not
                        // an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    case R.id.popup_add_queue:
                        // The song is appended to the shared queue, and a MediaGroup with empty
                        // strings and no list is posted on the event bus.
                        AppState.songList.add(songs.get(position));
                        EventBus.getBus().post(new MediaGroup("", "", null));
                        Toast.makeText(context, context.getString(R.string.add_to_queue), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                }
                return true;
            }
        });
        popup.show();
    }

    public Filter getSongFilter() {
        if(this.filter == null) {
            this.filter = new SongFilter();
        }
        return this.filter;
    }

    /**
     * Same filter as getSongFilter, under the names other screens call.
     */
    public Filter getSearchFilter() {
        return getSongFilter();
    }

    public Filter getFilter() {
        return getSongFilter();
    }

    public void setAdsManager(NativeAdsManager adsManager) {
        // A fresh ad cache is made each time, so ads cached from an earlier manager are dropped.
        this.adsManager = adsManager;
        this.ads = new ArrayList<>();
    }

    public void setNativeAdsManager(NativeAdsManager adsManager) {
        setAdsManager(adsManager);
    }

    @Override
    public int getItemCount() {
        // One ad row is added for every full 19 songs: 38 songs give 38 + 2 = 40 rows, with ads at
        // positions 19 and 39.
        return this.songs.size() + (adRows() ? songs.size() / 19 : 0);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ad rows and song rows share one id space.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // With ad rows on (adRows), each position p where (p+1) % 20 == 0 is an ad,
        // for example positions 19 and 39, rows added between the songs. All other positions are
        // song rows, or loading rows for null entries, at songIndex in songs.
        if(adRows()) {
            // every 20th row is a native ad slot
            if ((position + 1) % 20 == 0) {
                return 900;
            }

            if (songs.get(songIndex(position)) != null) {
                return 1;
            } else {
                return 0;
            }
        }else {
            // Without ad rows, positions map one-to-one onto songs.
            return this.songs.get(position) != null ? 1 : 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_recent_songs, viewGroup, false);
            return new SongHolder(view);
        } else if (viewType != 900) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new LoadingHolder(view);
        } else {
            return createAdHolder(viewGroup);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int i) {
        if (holder.getItemViewType() == 1) {
            final SongHolder songHolder = (SongHolder) holder;
            // From here on i indexes songs, not the list position.
            i = songIndex(i);
            // The view and download totals are parsed as doubles, so they must hold numeric
            // strings.
            songHolder.viewCount.setText(helper.formatCount(Double.parseDouble(songs.get(i).getTotalViews())));
            songHolder.downloadCount.setText(helper.formatCount(Double.parseDouble(songs.get(i).getTotalDownload())));
            if(database.isDownloaded(songs.get(i).getId())) {
                songHolder.downloadIcon.setImageResource(R.mipmap.download_arrow_white);
            }else  {
                songHolder.downloadIcon.setImageResource(R.mipmap.download_arrow);
            }
            songHolder.songName.setText(songs.get(i).getMp3Title());
            songHolder.duration.setText(this.songs.get(i).getMp3Duration());
            RequestCreator request = Picasso.get().load(this.songs.get(i).getMp3ThumbnailSmall());
            request.placeholder(R.drawable.placeholder_song);
            request.into(songHolder.cover);
            songHolder.avgRate.setTypeface(songHolder.avgRate.getTypeface(), Typeface.BOLD);
            songHolder.avgRate.setText(this.songs.get(i).getRateAvg());

            // The text is set from getRateAvg even when it is null; the rating bar falls back to 0
            // in that case.
            if(songs.get(i).getRateAvg() != null) {
                songHolder.ratingBar.setRating(Float.parseFloat(songs.get(i).getRateAvg()));
            } else {
                songHolder.ratingBar.setRating(0);
            }
            // The equalizer replaces the cover only while the player is playing and the queue's
            // current song has this song's id.
            if (PlayerService.isPlaying() && AppState.songList.get(AppState.currentIndex).getId().equals(this.songs.get(i).getId())) {
                songHolder.cover.setVisibility(View.GONE);
                songHolder.equalizer.setVisibility(View.VISIBLE);
                songHolder.equalizer.animateBars();
            } else {
                songHolder.cover.setVisibility(View.VISIBLE);
                songHolder.equalizer.setVisibility(View.GONE);
                songHolder.equalizer.stopBars();
            }
            if(this.songs.get(i).getMp3Artist() != null ) {
                songHolder.category.setText(this.songs.get(i).getMp3Artist());
            } else {
                songHolder.category.setText(this.songs.get(i).getCategoryName());
            }

            songHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, because rows can move after binding; the
                    // bounds check skips NO_POSITION and stale positions.
                    int position = songIndex(holder.getAdapterPosition());
                    if(position >= 0 && songs.size() > position) {
                        // The listener receives the index in allSongs, so a tap in a filtered list
                        // still points to the right song in the full list.
                        listener.onPageChanged(indexOfSong(songs.get(position).getId()));
                    }
                }
            });

            songHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                    showPopupMenu(songHolder.optionButton, songIndex(holder.getAdapterPosition()));
                }
            });
        } else if(holder.getItemViewType() == 900){
            NativeAd ad;
            // Up to 20 ads are taken from the manager and cached, including any null ones; after
            // that a cached ad is picked at random from the first 20.
            if(ads.size() >= 20) {
                ad = ads.get(new Random().nextInt(20));
            } else {
                ad = adsManager.nextNativeAd();
                ads.add(ad);
            }
            // When the manager returns null, the row is left as it was inflated or last bound.
            if(ad != null) {
                AdHolder adHolder = (AdHolder) holder;
                adHolder.adContainer.setVisibility(View.VISIBLE);
                // Create native UI using the ad metadata.
                adHolder.adTitle.setText(ad.getAdvertiserName());

                adHolder.adSocialContext.setText(ad.getAdSocialContext());
                adHolder.adBody.setText(ad.getAdBodyText());
                adHolder.adCallToAction.setText(ad.getAdCallToAction());
                adHolder.adCallToAction.setVisibility(
                        ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

                // Add the Ad Choices icon
                AdOptionsView adOptionsView =
                        new AdOptionsView(adHolder.getContext(), ad, null);

                // Old choice icons are removed first, because a recycled holder can still hold one
                // from an earlier ad.
                adHolder.adChoicesContainer.removeAllViews();
                adHolder.adChoicesContainer.addView(adOptionsView);

                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(adHolder.adTitle);
                clickableViews.add(adHolder.adCallToAction);

                // Only the title and call-to-action views are passed as clickable; the container,
                // media view and icon view are registered with the ad as well.
                ad.registerViewForInteraction(
                        adHolder.adContainer,
                        adHolder.adMedia,
                        adHolder.adIcon, clickableViews);
                adHolder.adLoaded = true;
            }
        }
    }

    private class SongFilter extends  Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            String filterString = charSequence.toString().toLowerCase();

            FilterResults results = new FilterResults();
            if(filterString.length() > 0) {
                ArrayList<Song> filterList = new ArrayList<>();
                for (int i = 0, l=allSongs.size(); i < l; i++) {
                    // Each entry of allSongs has its title read, so this path expects no null
                    // loading rows in allSongs.
                    if (allSongs.get(i).getMp3Title().toLowerCase().contains(filterString)) {
                        filterList.add(allSongs.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // An empty query returns allSongs itself, so songs becomes the same object as
                // allSongs again.
                synchronized (this) {
                    results.values = allSongs;
                    results.count = allSongs.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            songs = (ArrayList<Song>) filterResults.values;
            // The global song list is left alone: a tap passes the song's index in allSongs, and
            // the screens fill the queue from their whole list.
            notifyDataSetChanged();
        }
    }
    private static class LoadingHolder extends RecyclerView.ViewHolder {
        private LoadingHolder(View itemView) {
            super(itemView);
        }
    }

    private class SongHolder extends RecyclerView.ViewHolder {
        TextView category, avgRate, songName, duration, viewCount, downloadCount;
        ImageView optionButton, cover, downloadIcon;
        RelativeLayout itemLayout;
        EqualizerView equalizer;
        RatingBar ratingBar;
        SongHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.ll_songlist);
            viewCount = view.findViewById(R.id.tv_songlist_views);
            downloadCount = view.findViewById(R.id.tv_songlist_downloads);
            songName = view.findViewById(R.id.tv_songlist_name);
            duration = view.findViewById(R.id.tv_songlist_duration);
            avgRate = view.findViewById(R.id.tv_songlist_avg_rate);
            equalizer = view.findViewById(R.id.equalizer_view);
            category = view.findViewById(R.id.tv_songlist_cat);
            cover = view.findViewById(R.id.iv_songlist);
            optionButton = view.findViewById(R.id.iv_songlist_option);
            ratingBar = view.findViewById(R.id.rb_songlist);
            downloadIcon = view.findViewById(R.id.iv_downlaod_icon);

            // This flag is checked only when the holder is created, so recycled holders keep the
            // visibility set then.
            if(!AppState.songDownloadOn) {
                downloadCount.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
            }
        }
    }
    private static class AdHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;
        MediaView adIcon;
        TextView adTitle;
        MediaView adMedia;
        TextView adSocialContext;
        TextView adBody;
        Button adCallToAction;
        LinearLayout adChoicesContainer;
        /**
         * Set after the ad is registered for interaction in onBindViewHolder.
         */
        boolean adLoaded;
        AdHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.fb_native_ad_container);
            adIcon = view.findViewById(R.id.native_ad_icon);
            adTitle = view.findViewById(R.id.native_ad_title);
            adMedia = view.findViewById(R.id.native_ad_media);
            adSocialContext = view.findViewById(R.id.native_ad_social_context);
            adBody = view.findViewById(R.id.native_ad_body);
            adCallToAction = view.findViewById(R.id.native_ad_call_to_action);
            adChoicesContainer = view.findViewById(R.id.ad_choices_container);
        }
        Context getContext() {
            // The AdOptionsView is created from this context.
            return adContainer.getContext();
        }
    }
}
