/*
 * Shows albums in a two-dimensional grid, in which a null entry is shown as a loading row instead
 * of an album tile. Rows come from albums, while the filter searches allAlbums; the constructor
 * stores the same list object in both. A query keeps albums whose names contain it, ignoring case,
 * and an empty query brings back the whole list. publishResults replaces albums and redraws every
 * row. The cover size is worked out once from PlaybackHelper and applied to each album row as it
 * is bound.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.R;
import com.obmetra.utils.PlaybackHelper;

import app.model.Album;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter {
    /**
     * albums is the list every position method reads; allAlbums is the list the filter searches.
     * The two stay the same object until a filter result with a new list is published.
     */
    private ArrayList<Album> albums;
    private ArrayList<Album> allAlbums;
    /**
     * Set once in the constructor and used as both the width and the height of each cover, so
     * covers are square.
     */
    private int itemWidth = 0;
    private AlbumFilter filter;

    private Boolean hideArtist;

    public AlbumAdapter(Context context, ArrayList<Album> albums, Boolean hideArtist) {
        this.albums = albums;
        this.hideArtist = hideArtist;
        this.allAlbums = albums;
        PlaybackHelper helper = new PlaybackHelper(context);

        itemWidth = helper.getColumnWidth(2,5);
    }

    /**
     * Reads the shown list, so after filtering an index follows the filtered order, not allAlbums.
     */
    public Album getAlbum(int i) {
        return this.albums.get(i);
    }

    /**
     * Acts on the static progressBar of ProgressHolder, which holds the bar of the progress row
     * created most recently.
     */
    public void hideProgressBar() {
        ProgressHolder.progressBar.setVisibility(View.GONE);
    }

    /**
     * True for a loading row, which getItemViewType maps to type 0.
     */
    public boolean isNullAt(int i) {
        return this.albums.get(i) == null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an album's id changes when rows shift or a filter is
        // applied.
        return i;
    }

    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    @Override
    public int getItemViewType(int i) {
        // 1 marks an album row and 0 a loading row; onCreateViewHolder chooses the layout by these
        // values.
        return this.albums.get(i) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_albums, viewGroup, false);
            return new AlbumHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new ProgressHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Progress rows show a fixed layout and need no binding.
        if(holder instanceof AlbumHolder) {
            AlbumHolder albumHolder = (AlbumHolder) holder;
            // The layout params are set again on every bind, because a recycled holder can come
            // from any row.
            albumHolder.cover.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth,itemWidth));
            albumHolder.albumName.setText(this.albums.get(i).getAlbumName());
            albumHolder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Picasso loads the thumbnail in the background and shows the placeholder until it
            // arrives.
            RequestCreator request = Picasso.get().load(this.albums.get(i).getAlbumImageThumb());
            request.placeholder(R.drawable.placeholder_song);
            request.into(albumHolder.cover);
            albumHolder.albumName.setTypeface(albumHolder.albumName.getTypeface(), Typeface.BOLD);

            // The artist line is filled only when hideArtist is false. When it is true, the
            // layout's own visibility for the artist line is left as it is.
            if(!hideArtist) {
                albumHolder.artistName.setVisibility(View.VISIBLE);
                // The artist is read at getAdapterPosition rather than at i, the position the rest
                // of this bind uses.
                albumHolder.artistName.setText(this.albums.get(holder.getAdapterPosition()).getAlbumArtist());
            }

        }
    }

    public Filter getAlbumFilter() {
        // Created on first use; later calls return the same filter.
        if(filter == null) {
            filter = new AlbumFilter();
        }
        return filter;
    }

    /**
     * Same filter as getAlbumFilter, under the name the album tab calls.
     */
    public Filter getFilter() {
        return getAlbumFilter();
    }

    class AlbumHolder extends RecyclerView.ViewHolder   {
        TextView artistName, albumName;
        RoundedImageView cover;
        AlbumHolder(View view) {
            super(view);
            artistName = view.findViewById(R.id.tv_album_artist);
            albumName = view.findViewById(R.id.tv_album_name);
            cover = view.findViewById(R.id.iv_albums);
        }
    }
    private static class ProgressHolder extends  RecyclerView.ViewHolder{
        /**
         * A static field is shared by every ProgressHolder, so each new holder overwrites the bar
         * the last one stored.
         */
        private static ProgressBar progressBar;
        private ProgressHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    private class AlbumFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Both the query and each name are lowercased, so "rock" matches "Classic ROCK Hits".
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            if(filterString.length() > 0) {
                ArrayList<Album> filterList = new ArrayList<>();
                for (int i = 0, l=allAlbums.size(); i < l; i++) {
                    // A null entry in allAlbums, such as a loading row, is passed over.
                    if (allAlbums.get(i) != null && allAlbums.get(i).getAlbumName().toLowerCase().contains(filterString)) {
                        filterList.add(allAlbums.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // An empty query returns allAlbums itself, not a copy, so albums becomes the same
                // object as allAlbums again.
                synchronized (this) {
                    results.values = allAlbums;
                    results.count = allAlbums.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread after performFiltering; both branches there store an
            // ArrayList<Album>, which this cast relies on.
            albums = (ArrayList<Album>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
