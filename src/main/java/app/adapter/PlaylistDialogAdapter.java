/*
 * Lists playlist names in a dialog and reports the position of the tapped row to the PageListener;
 * the adapter does nothing else with the choice.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PageListener;
import app.model.MediaGroup;

import com.obmetra.santali.R;

import java.util.ArrayList;

public class PlaylistDialogAdapter extends RecyclerView.Adapter<PlaylistDialogAdapter.PlaylistDialogHolder> {

    /**
     * Playlists are shown in list order; the index passed to the listener refers to this list.
     */
    private ArrayList<MediaGroup> playlists;
    private PageListener listener;

    class PlaylistDialogHolder extends RecyclerView.ViewHolder{

        TextView nameText;

        PlaylistDialogHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.textView_playlist_dialog);
        }
    }

    public PlaylistDialogAdapter(ArrayList<MediaGroup> playlists, PageListener listener) {
        this.playlists = playlists;
        this.listener  = listener;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and are not tied to a playlist.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull final PlaylistDialogHolder holder, int position) {

        // The row label comes from the MediaGroup field read by getGroupName.
        holder.nameText.setText(playlists.get(position).getGroupName());
        // The click listener is set on the name text only.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when tapped rather than at bind time, so it is still
                // correct if rows have moved since binding.
                listener.onPageChanged(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public PlaylistDialogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_playlist_dialog, parent, false);
        return new PlaylistDialogHolder(view);
    }
}
