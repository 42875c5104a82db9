/*
 * Shows artists as round tiles whose size comes from PlaybackHelper.getColumnWidth(3,20), which is
 * computed once in the constructor. getItemViewType tells tiles apart from loading rows, and
 * onCreateViewHolder picks the layout by that type. Only tiles are bound. ArtistGridFilter keeps
 * artists whose names contain the query, ignoring case. An empty query puts the whole allArtists
 * list back. publishResults swaps the shown list and redraws every row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.R;
import com.obmetra.utils.PlaybackHelper;

import app.model.Artist;

import java.util.ArrayList;

/**
 * Backs a grid of artists in which a null entry is a loading row. artists is the list currently
 * shown; allArtists is the list the filter searches.
 */
public class CategoryAdapter extends RecyclerView.Adapter {
    private ArrayList<Artist> artists;
    private ArrayList<Artist> allArtists;
    /**
     * Used as the width and the height of the tile's card, image and overlay; half of it becomes
     * the corner radius.
     */
    private int itemWidth = 0;
    private ArtistGridFilter filter;

    public CategoryAdapter(Context context, ArrayList<Artist> artists) {
        // Both fields start as the same list object, so until a filter publishes a new list,
        // changes to one are visible in the other.
        this.artists = artists;
        this.allArtists = artists;
        PlaybackHelper helper = new PlaybackHelper(context);
        this.itemWidth = helper.getColumnWidth(3,20);
    }
    /**
     * Reads the shown list, so after filtering the index follows the filtered order.
     */
    public Artist getArtistAt(int i) {
        return this.artists.get(i);
    }

    /**
     * True for a loading row, which getItemViewType maps to type 0.
     */
    public boolean isNullAt(int i) {
        return this.artists.get(i) == null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when rows shift or are filtered.
        return i;
    }

    @Override
    public int getItemCount() {
        return this.artists.size();
    }

    @Override
    public int getItemViewType(int i) {
        // The values returned here are the ones onCreateViewHolder compares against.
        return this.artists.get(i) != null ? 1 : 0;
    }

    /**
     * Type 1 gets an artist tile; any other type gets a progress row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_cat, viewGroup, false);
            return new ArtistTileHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new ArtistLoadingHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Loading rows carry nothing to bind, so only artist tiles are filled here.
        if(holder instanceof ArtistTileHolder) {
            ArtistTileHolder tile = (ArtistTileHolder) holder;

            // The icon is hidden on every bind, so a recycled tile never shows it.
            tile.icon.setVisibility(View.GONE);
            // Card, image and overlay all get the same itemWidth square, so the overlay covers
            // exactly the image.
            tile.overlay.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemWidth));
            tile.image.setLayoutParams(new FrameLayout.LayoutParams(itemWidth,itemWidth));
            tile.card.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,itemWidth));
            // A radius of half the side makes the tile a circle; with itemWidth 300 the radius is
            // 150.
            tile.card.setRadius(itemWidth/2);
            tile.image.setCornerRadius(itemWidth/2);
            tile.name.setText(this.artists.get(i).getArtistName());
            tile.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder stays visible until Picasso finishes loading the artist image in the
            // background.
            RequestCreator request = Picasso.get().load(this.artists.get(i).getArtistImage());
            request.placeholder(R.drawable.placeholder_artist);

            request.into(tile.image);
        }
    }

    public Filter getArtistFilter() {
        // Created on first use and then reused, so every caller shares one filter.
        if(this.filter == null) {
            filter = new ArtistGridFilter();
        }
        return filter;
    }

    /**
     * Same filter as getArtistFilter, under the name the artist tab calls.
     */
    public Filter getFilter() {
        return getArtistFilter();
    }

    class ArtistTileHolder extends RecyclerView.ViewHolder {
        TextView name;
        RoundedImageView image;
        ImageView icon;
        CardView card;
        View overlay;
        ArtistTileHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_cat);
            image = view.findViewById(R.id.iv_cat);
            icon = view.findViewById(R.id.iv);
            card = view.findViewById(R.id.cv_cat);
            overlay = view.findViewById(R.id.view_cat);
        }
    }

    private static class ArtistLoadingHolder extends RecyclerView.ViewHolder {

        /**
         * The progress layout needs no view lookups, so this holder only wraps the view.
         */
        private ArtistLoadingHolder(View itemView) {
            super(itemView);
        }
    }

    private class ArtistGridFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // The query and each artist name are lowercased before comparing, so "ali" matches
            // "Ali Khan" and "Kalia".
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            if(filterString.length() > 0) {
                ArrayList<Artist> filterList = new ArrayList<>();
                for (int i = 0, l=allArtists.size(); i < l; i++) {
                    // A null entry in allArtists, such as a loading row, is passed over.
                    if (allArtists.get(i) != null && allArtists.get(i).getArtistName().toLowerCase().contains(filterString)) {
                        filterList.add(allArtists.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // An empty query returns allArtists itself, so no copy is made and artists becomes
                // that same object again.
                synchronized (this) {
                    results.values = allArtists;
                    results.count = allArtists.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // This can set artists to the same list object as allArtists or to a new list.
            artists = (ArrayList<Artist>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
