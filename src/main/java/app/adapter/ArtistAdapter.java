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

import app.model.Artist;

import java.util.ArrayList;

/**
 * Horizontal row of artists (picture and name) with one view type, and no loading rows or
 * filtering; clicks are taken by an ItemClickListener on the RecyclerView.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistHolder> {
    private ArrayList<Artist> artists;

    public ArtistAdapter(ArrayList<Artist> artists) {
        this.artists = artists;
    }

    @Override
    public int getItemCount() {
        return this.artists.size();
    }

    @Override
    public void onBindViewHolder(ArtistHolder artistHolder, int i) {
        artistHolder.artistName.setTypeface(artistHolder.artistName.getTypeface(), Typeface.BOLD);
        artistHolder.artistName.setText(this.artists.get(i).getArtistName());
        RequestCreator request = Picasso.get().load(this.artists.get(i).getArtistImageThumb());
        request.placeholder(R.drawable.placeholder_artist);
        request.into(artistHolder.picture);
    }

    @Override
    public ArtistHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The home album row's item (picture above a name) fits an artist too.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_albums_home, viewGroup, false);
        return new ArtistHolder(view);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class ArtistHolder extends RecyclerView.ViewHolder {
        TextView artistName;
        RoundedImageView picture;

        ArtistHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.iv_albums);
            artistName = view.findViewById(R.id.tv_album_name);
        }
    }
}
