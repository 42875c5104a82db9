/*
 * Lists recently played songs with cover, title and artist, and a menu on each row for download,
 * playlist, share, queue and a YouTube search. Taps on the cover go to the PageListener as the
 * row's adapter position, while menu actions go to PlaybackHelper or to the shared queue in
 * AppState. Which menu entries show depends on AppState flags read each time a menu is opened.
 */
package app.adapter;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PageListener;
import app.model.MediaGroup;
import app.model.Song;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.R;
import com.obmetra.utils.AppState;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;

import java.util.ArrayList;

public class RecentSongsAdapter extends RecyclerView.Adapter<RecentSongsAdapter.RecentSongHolder> {

    private Context context;
    /**
     * The list to display; the adapter only reads it and never adds or removes songs.
     */
    private ArrayList<Song> songs;
    private PageListener listener;
    /**
     * Created once per adapter and shared by the menus of all rows.
     */
    private PlaybackHelper songActions;

    class RecentSongHolder extends RecyclerView.ViewHolder{

        RoundedImageView coverImage;
        TextView titleText, artistText;
        ImageView moreButton;

        RecentSongHolder(@NonNull View itemView) {
            super(itemView);
            coverImage  = itemView.findViewById(R.id.iv_recent);
            moreButton  = itemView.findViewById(R.id.iv_recent_more);
            titleText   = itemView.findViewById(R.id.tv_recent_song);
            artistText  = itemView.findViewById(R.id.tv_recent_cat);
        }
    }

    public RecentSongsAdapter(Context context, ArrayList<Song> songs, PageListener listener) {
        this.context    = context;
        this.songs      = songs;
        this.listener   = listener;
        this.songActions  = new PlaybackHelper(context);
    }

    /**
     * Builds the menu for one row; position is the adapter position taken when the button was
     * tapped, and every action chosen from this menu uses it.
     */
    private void showPopupMenu (final ImageView view, final int position) {

        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_song, popup.getMenu());
        // Queueing is offered only while the queue holds streamed songs, the opposite of the offline
        // list, where that flag hides it.
        if (!AppState.onlineQueue) {
            popup.getMenu().findItem(R.id.popup_add_queue).setVisible(false);
        }
        // The download entry is shown only while song downloads are on.
        if (!AppState.songDownloadOn) {
            popup.getMenu().findItem(R.id.popup_download).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every case returns true so the click counts as consumed; the queue case breaks
                // out and reaches the same return below.
                switch (item.getItemId()) {
                    case R.id.popup_download:
                        songActions.downloadSong(songs.get(position));
                        return true;
                    case R.id.popup_add_song:
                        songActions.addToPlaylist(songs.get(position), true);
                        return true;
                    case R.id.popup_share:
                        songActions.shareSong(songs.get(position), true);
                        return true;
                    case R.id.popup_add_queue:
                        // Appends to the end of the shared queue, then posts a MediaGroup event
                        // with empty fields and a null list.
                        AppState.songList.add(songs.get(position));
                        EventBus.getBus().postSticky(new MediaGroup("", "", null));
                        Toast.makeText(context, context.getString(R.string.add_to_queue ), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.popup_youtube:
                        // Unlike in the offline list, this entry is always shown: when no activity
                        // can take the search, startActivity throws ActivityNotFoundException and
                        // a toast is shown instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEARCH);
                            intent.setPackage("com.google.android.youtube");
                            intent.putExtra(SearchManager.QUERY, songs.get(position).getMp3Title());
                            // NEW_TASK allows starting the activity from a context that is not an
                            // Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException anf) {
                            Toast.makeText(context, context.getString(R.string.youtube_not_installed), Toast.LENGTH_SHORT).show();
                        }
                        return true;
                }
                return true;
            }
        });
        popup.show();

    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions and are not stable across list changes.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecentSongHolder holder, int position) {

        holder.titleText.setText(songs.get(position).getMp3Title());
        holder.artistText.setText(songs.get(position).getMp3Artist());

        // The big thumbnail string is given to Picasso as it is, unlike in the offline list, which
        // turns it into an album art Uri.
        RequestCreator builder = Picasso.get().load(songs.get(position).getMp3ThumbnailBig());
        builder.placeholder(R.drawable.placeholder_song);
        builder.into(holder.coverImage);

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the holder at click time, not captured at bind, so it
                // follows moves made after binding.
                showPopupMenu(holder.moreButton, holder.getAdapterPosition());
            }
        });

        holder.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the cover image starts playback; the listener receives the index into this
                // adapter's songs list.
                listener.onPageChanged(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public RecentSongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_recent, parent, false);
        return new RecentSongHolder(view);
    }
}
