/*
 * Shows playlists as square covers with bold names and wires each item to listener and its option
 * button to a delete popup. A delete removes the playlist from the shown list. It also removes it
 * from the caller's list when the filter has split the two, and from SongDatabase with the online
 * flag, then animates the one removed row. The filter works like the category filter: it searches
 * allPlaylists on a worker thread and swaps the shown list on the UI thread.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.obmetra.santali.R;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import app.api.PageListener;
import app.model.MediaGroup;

import java.util.ArrayList;

/**
 * Two-column grid of the user's playlists (online or offline ones, as the flag says). A playlist
 * is a MediaGroup with its id and its name. A tap reports the
 * position to listener.onPageChanged; deleting the last shown playlist calls listener.onLoaded so
 * the screen can show its empty view. playlists is the list shown; allPlaylists is the caller's
 * list, which the filter searches.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistHolder> {
    private ArrayList<MediaGroup> playlists;
    private ArrayList<MediaGroup> allPlaylists;
    private PageListener listener;
    /**
     * Passed unchanged to deletePlaylist along with the playlist's id.
     */
    private Boolean online;
    /**
     * One database helper per adapter, built from the constructor's context.
     */
    private SongDatabase database;
    private int itemWidth = 0;
    private PlaylistFilter filter;

    public PlaylistAdapter(Context context, ArrayList<MediaGroup> playlists, PageListener listener, Boolean online) {
        this.playlists = playlists;
        this.allPlaylists = playlists;
        this.listener = listener;
        this.online = online;
        this.database = new SongDatabase(context);
        PlaybackHelper helper = new PlaybackHelper(context);
        // Square covers, sized like the album grid's.
        this.itemWidth = helper.getColumnWidth(2, 5);
    }

    public MediaGroup getPlaylist(int i) {
        return this.playlists.get(i);
    }

    @Override
    public int getItemCount() {
        return this.playlists.size();
    }

    @Override
    public long getItemId(int i) {
        // Position as id, so an id follows the position after a delete or a filter change.
        return i;
    }

    @NonNull
    @Override
    public PlaylistHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_playlist_item, viewGroup, false);
        return new PlaylistHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PlaylistHolder holder, int i) {
        // The cover is resized to an itemWidth square on every bind.
        holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
        holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD);
        holder.name.setText(this.playlists.get(i).getGroupName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time instead of using the bound i, because deletes
                // shift rows without rebinding them.
                listener.onPageChanged(holder.getAdapterPosition());
            }
        });
        holder.option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current position is passed to showPopupMenu for the same reason as the item
                // click.
                showPopupMenu(holder.option, holder.getAdapterPosition());
            }
        });
    }

    /**
     * position is fixed when the popup opens and is the index removed if Delete is chosen.
     */
    private void showPopupMenu(ImageView view, final int position) {
        final Context context = view.getContext();
        PopupMenu popup = new PopupMenu(context, view);
        // The menu has only this one item, so any click on the menu is a delete.
        popup.getMenu().add(context.getString(R.string.delete));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MediaGroup playlist = playlists.remove(position);
                // While a filter is active the shown list is a separate one, so the caller's list
                // loses the playlist too.
                if (allPlaylists != playlists) {
                    // Removes by equality, so only the first matching entry in the caller's list
                    // goes.
                    allPlaylists.remove(playlist);
                }
                database.deletePlaylist(playlist.getGroupId(), online);
                // Only this row is animated out; the later rows shift up and keep their click
                // handlers, which read their new positions at click time.
                notifyItemRemoved(position);
                // While a filter is active this fires when the filtered list empties, even if
                // allPlaylists still holds other playlists.
                if (playlists.size() == 0) {
                    listener.onLoaded();
                }
                return true;
            }
        });
        popup.show();
    }

    public Filter getPlaylistFilter() {
        if (filter == null) {
            filter = new PlaylistFilter();
        }
        return filter;
    }

    /**
     * Same filter as getPlaylistFilter, under the name the online playlists screen calls.
     */
    public Filter getFilter() {
        return getPlaylistFilter();
    }

    class PlaylistHolder extends RecyclerView.ViewHolder {
        TextView name;
        RoundedImageView cover;
        ImageView option;

        PlaylistHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_playlist_item_name);
            cover = view.findViewById(R.id.iv_playlist_item);
            option = view.findViewById(R.id.iv_playlist_item_option);
        }
    }

    private class PlaylistFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Lower-case substring match on the playlist name; an empty query restores the full
            // list.
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            if (filterString.length() > 0) {
                ArrayList<MediaGroup> filterList = new ArrayList<>();
                // Always scans allPlaylists, so every query starts from the caller's full list.
                for (int i = 0, l = allPlaylists.size(); i < l; i++) {
                    if (allPlaylists.get(i).getGroupName().toLowerCase().contains(filterString)) {
                        filterList.add(allPlaylists.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                synchronized (this) {
                    // Returns the caller's list object itself, so after clearing the query the
                    // identity check in the delete handler is false again.
                    results.values = allPlaylists;
                    results.count = allPlaylists.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread and replaces the shown list reference before redrawing every
            // row.
            playlists = (ArrayList<MediaGroup>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
