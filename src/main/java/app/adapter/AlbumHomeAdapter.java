/*
 * Binds a fixed list of albums to simple home-screen tiles, each showing a bolded album name and a
 * cover thumbnail loaded by Picasso. It has one view type, no filter and no loading rows.
 */
package app.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.R;

import app.model.Album;

import java.util.ArrayList;

public class AlbumHomeAdapter extends RecyclerView.Adapter<AlbumHomeAdapter.HomeAlbumHolder> {
    /**
     * Every entry is bound directly, so the list must not contain nulls.
     */
    private ArrayList<Album> albums;

    public AlbumHomeAdapter(ArrayList<Album> albums) {
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    @Override
    public void onBindViewHolder(HomeAlbumHolder homeAlbumHolder, int i) {
        // The bold style is applied on each bind, on top of whatever typeface the view holds.
        homeAlbumHolder.albumName.setTypeface(homeAlbumHolder.albumName.getTypeface(), Typeface.BOLD);
        homeAlbumHolder.albumName.setText(this.albums.get(i).getAlbumName());
        // The placeholder stays visible until Picasso finishes loading the thumbnail in the
        // background.
        RequestCreator request = Picasso.get().load(this.albums.get(i).getAlbumImageThumb());
        request.placeholder(R.drawable.placeholder_song);
        request.into(homeAlbumHolder.cover);
    }

    @Override
    public HomeAlbumHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_albums_home, viewGroup, false);
        return new HomeAlbumHolder(view);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    class HomeAlbumHolder extends RecyclerView.ViewHolder{
        TextView albumName;
        RoundedImageView cover;
        HomeAlbumHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.iv_albums);
            albumName = view.findViewById(R.id.tv_album_name);
        }
    }
}
