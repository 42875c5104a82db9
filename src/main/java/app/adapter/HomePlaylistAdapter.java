/*
 * Shows a row of playlist cover images in a RecyclerView, one image per Playlist in the list given
 * to the constructor. Each bind asks Picasso for the playlist's thumbnail and shows a placeholder
 * until it arrives; rows have no click handling here.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Playlist;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.R;

import java.util.ArrayList;

public class HomePlaylistAdapter extends RecyclerView.Adapter<HomePlaylistAdapter.HomePlaylistHolder> {

    /**
     * Held by reference, so changes the caller makes to this list show up only after the caller
     * notifies the adapter.
     */
    private ArrayList<Playlist> playlists;

    class HomePlaylistHolder extends RecyclerView.ViewHolder{

        RoundedImageView coverImage;

        HomePlaylistHolder(@NonNull View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.iv_playlist);
        }
    }

    public HomePlaylistAdapter(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not stay with a playlist when the list changes.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull final HomePlaylistHolder holder, int position) {

        RequestCreator builder = Picasso.get().load(playlists.get(position).getPlaylistImageThumb());
        builder.placeholder(R.drawable.placeholder_song);
        builder.into(holder.coverImage);
    }

    @NonNull
    @Override
    public HomePlaylistHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_home_playlist, parent, false);
        return new HomePlaylistHolder(view);
    }
}
