/*
 * Lists songs with one checkbox each and keeps the selection as a list of song ids plus a separate
 * running count. A tap on the row layout or on the checkbox toggles that song's id and then calls
 * the PageListener's onPageChanged(0), which tells the owner the selection changed. The owner can
 * then read getSelectedCount and getSelectedSongs. selectAll replaces the whole selection at once
 * and rebinds every row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.PageListener;
import app.model.Song;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.R;
import com.obmetra.utils.PlaybackHelper;

import java.util.ArrayList;

public class SelectableSongsAdapter extends RecyclerView.Adapter<SelectableSongsAdapter.SongViewHolder> {
    private ArrayList<Song> songs;
    /**
     * Ids in the order they were picked; getSelectedSongs keeps this order.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();
    private PlaybackHelper helper;
    private PageListener selectionListener;
    /**
     * Updated by each toggle and by selectAll next to selectedIds rather than read from
     * selectedIds.size().
     */
    private int selectedCount = 0;

    public SelectableSongsAdapter(Context context, ArrayList<Song> songs, PageListener listener) {
        this.songs = songs;
        this.selectionListener = listener;
        this.helper = new PlaybackHelper(context);
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Walks selectedIds in selection order and scans all songs for each id, so the result follows
     * selection order, not list order. With ids [b, a] and songs [a, b, c] it returns [b, a].
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> selected = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++) {
            for (int j = 0; j < songs.size(); j++) {
                if (selectedIds.get(i).equals(songs.get(j).getId())) {
                    selected.add(songs.get(j));
                }
            }
        }
        return selected;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public SelectableSongsAdapter.SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_selectable_songs, parent, false);
        return new SelectableSongsAdapter.SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, int position) {
        holder.nameText.setText(songs.get(position).getMp3Title());
        holder.durationText.setText(songs.get(position).getMp3Duration());
        // getMp3ThumbnailSmall() must hold an integer string, or Integer.parseInt throws
        // NumberFormatException; the helper turns that number into the image Uri.
        RequestCreator creator = Picasso.get().load(helper.getThumbnailUri(Integer.parseInt(songs.get(position).getMp3ThumbnailSmall())));
        creator.placeholder(R.drawable.placeholder_song);
        creator.into(holder.thumbnail);
        holder.categoryText.setText(songs.get(position).getMp3Artist());
        // The checked state is recomputed from selectedIds on every bind because the holder may be
        // recycled from another song.
        holder.checkBox.setChecked(selectedIds.contains(songs.get(holder.getAdapterPosition()).getId()));
        // Both listeners are replaced on each bind. They look the song up through holder.getAdapterPosition() at
        // click time instead of using the position given to this bind.
        holder.selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIds.contains(songs.get(holder.getAdapterPosition()).getId())) {
                    selectedCount--;
                    selectedIds.remove(songs.get(holder.getAdapterPosition()).getId());
                } else {
                    selectedCount++;
                    selectedIds.add(songs.get(holder.getAdapterPosition()).getId());
                }
                // A row tap does not touch the checkbox itself, so the row is rebound to make its
                // checkbox show the new state.
                notifyItemChanged(holder.getAdapterPosition());
                selectionListener.onPageChanged(0);
            }
        });
        // A tap on the checkbox already flips the box, so only the stored selection and the
        // listener are updated here.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIds.contains(songs.get(holder.getAdapterPosition()).getId())) {
                    selectedCount--;
                    selectedIds.remove(songs.get(holder.getAdapterPosition()).getId());
                } else {
                    selectedCount++;
                    selectedIds.add(songs.get(holder.getAdapterPosition()).getId());
                }
                selectionListener.onPageChanged(0);
            }
        });
    }

    /**
     * With true, the old ids are dropped, every song id is added in list order and the count
     * becomes songs.size(). With false, both are emptied. notifyDataSetChanged then rebinds the
     * visible rows so their checkboxes match.
     */
    public void selectAll(Boolean select) {
        if (select) {
            selectedIds.clear();
            selectedCount = songs.size();
            for (int i = 0; i < songs.size(); i++) {
                selectedIds.add(songs.get(i).getId());
            }
        } else {
            selectedIds.clear();
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, durationText, categoryText;
        CheckBox checkBox;
        ImageView thumbnail;
        RelativeLayout selectLayout;

        SongViewHolder(View view) {
            super(view);
            selectLayout = view.findViewById(R.id.ll_select);
            nameText = view.findViewById(R.id.tv_songlist_name);
            durationText = view.findViewById(R.id.tv_songlist_duration);
            categoryText = view.findViewById(R.id.tv_songlist_cat);
            checkBox = view.findViewById(R.id.cb_select);
            thumbnail = view.findViewById(R.id.iv_songlist);
        }
    }
}
