/*
 * Shows on-device songs in a RecyclerView with title, duration, artist and art, and marks the song
 * currently playing with an animated equalizer. The adapter keeps two lists: allSongs, the full
 * set, and songs, what is shown; SongFilter narrows songs by title, and an empty query puts
 * allSongs back. Row taps map the visible row to its index in allSongs and hand that index to the
 * PageListener. The options menu leads to deleting the file, removing it from a playlist,
 * queueing, sharing, a YouTube search, or a bottom sheet that makes the file the ringtone,
 * notification or alarm sound. listType changes the thumbnails, the menu entries and the database
 * updates.
 */
package app.adapter;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PageListener;
import app.model.MediaGroup;
import app.model.Song;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.santali.PlayerService;
import com.obmetra.santali.R;
import com.obmetra.utils.AppState;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.File;
import java.util.ArrayList;

public class OfflineSongAdapter extends RecyclerView.Adapter<OfflineSongAdapter.OfflineSongHolder> {

    /**
     * Used for dialogs, toasts, the content resolver, the system settings check and starting
     * activities.
     */
    private Context context;
    /**
     * songs is what the RecyclerView shows and may be a filtered list; allSongs is the full list.
     * Both start as the same list object. Positions used inside the adapter index songs, while
     * positions given to the listener index allSongs.
     */
    private ArrayList<Song> songs, allSongs;
    /**
     * Compared with "downloads" and with the playlist string resource; any other value gets the
     * default thumbnails and menu.
     */
    private String listType;
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private SongFilter filter;
    private PageListener listener;
    private PlaybackHelper songActions;
    private SongDatabase database;

    class OfflineSongHolder extends RecyclerView.ViewHolder {

        RelativeLayout songLayout;
        TextView nameText, durationText, artistText;
        ImageView artImage, optionsButton;
        EqualizerView equalizer;

        OfflineSongHolder(@NonNull View itemView) {
            super(itemView);
            songLayout     = itemView.findViewById(R.id.ll_off_songlist);
            nameText    = itemView.findViewById(R.id.tv_off_songlist_name);
            durationText   = itemView.findViewById(R.id.tv_off_songlist_duration);
            equalizer = itemView.findViewById(R.id.equalizer_view_off);
            artistText = itemView.findViewById(R.id.tv_off_songlist_art);
            artImage  = itemView.findViewById(R.id.iv_off_songlist);
            optionsButton = itemView.findViewById(R.id.iv_off_songlist_option);
        }
    }

    public OfflineSongAdapter(Context context, ArrayList<Song> songs, PageListener listener, String listType) {
        this.songs     = songs;
        this.allSongs  = songs;
        this.context   = context;
        this.listType  = listType;
        this.listener  = listener;
        this.songActions  = new PlaybackHelper(context);
        this.database     = new SongDatabase(context);
    }

    /**
     * Linear search of allSongs for the first song with this id. When no song matches, it returns
     * 0, the same result as a match at the first entry.
     */
    private int findPosition(String id) {

        int position = 0;
        for (int i = 0; i < allSongs.size(); i++) {
            if (id.equals(allSongs.get(i).getId())) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Dispatches on the type strings sent from the set-as sheet; an unknown type does nothing.
     */
    private void applyAsType(int position, String type) {

        switch (type) {
            case "noti":
                setAsNotification(songs.get(position));
                break;
            case "alarm":
                setAsAlarm(songs.get(position));
                break;
            case "ring":
                setAsRingtone(songs.get(position));
                break;
        }
    }

    /**
     * Asks for confirmation before deleting the song file and its big thumbnail file. The position
     * is the one fixed when the menu was opened, and it is used again inside the click handler.
     */
    private void deleteSong(final int position) {

        // Both File objects are made before the dialog shows, so the paths deleted are those of
        // the song that was tapped.
        final File file = new File(songs.get(position).getMp3Url());
        final File thumbnail = new File(songs.get(position).getMp3ThumbnailBig());


        AlertDialog.Builder builder;
        // From Lollipop on, the dialog uses the app's ThemeDialog style; older versions get the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(context.getString(R.string.delete));

        builder.setMessage(context.getString(R.string.sure_delete));

        builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // If the file is already gone, nothing is removed from the database or the lists,
                // and no toast is shown.
                if (file.exists()) {

                    // Only the downloads list keeps a database record to drop; other lists just
                    // lose the file.
                    if (listType.equals("downloads")) {
                        database.removeDownload(songs.get(position).getId());
                    }
                    // The results of both deletes are ignored, so the row is removed even if a
                    // delete fails.
                    file.delete();
                    thumbnail.delete();
                    // Removes from songs; while a filter is active this is a separate list, so
                    // the entry is removed from allSongs too.
                    allSongs.remove(songs.remove(position));

                    // notifyItemRemoved shifts the following rows without rebinding the whole
                    // list.
                    notifyItemRemoved(position);
                    Toast.makeText(context, context.getString(R.string.file_deleted), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Builds the options menu for one row, hiding or renaming entries by list type and AppState
     * flags before showing it. position is the adapter position read when the options button was
     * tapped.
     */
    private void showPopupMenu(final ImageView view, final int position) {

        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_song_off, popup.getMenu());

        // Downloaded files offer no set-as, playlist or queue entries.
        if (listType.equals("downloads")) {
            popup.getMenu().findItem(R.id.popup_off_setas).setVisible(false);
            popup.getMenu().findItem(R.id.popup_off_add_song).setVisible(false);
            popup.getMenu().findItem(R.id.popup_off_add_queue).setVisible(false);
        }
        // Inside a playlist, the add-to-playlist entry becomes a remove entry, and its click is
        // handled by the same case below.
        if (listType.equals(context.getString(R.string.playlist))) {
            popup.getMenu().findItem(R.id.popup_off_add_song).setTitle(context.getString(R.string.remove));
        }
        // Adding to the queue is hidden while either queue flag is set, the reverse of the recent
        // songs list.
        if (AppState.onlineQueue || AppState.downloadsQueue) {
            popup.getMenu().findItem(R.id.popup_off_add_queue).setVisible(false);
        }
        // The YouTube entry appears only when the helper reports the app as installed, so the
        // search intent below has no try around it.
        if (!songActions.isYoutubeInstalled()) {
            popup.getMenu().findItem(R.id.popup_off_youtube).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_off_setas:
                        showSetAsSheet(position);
                        break;
                    case R.id.popup_off_add_song:
                        if (listType.equals(context.getString(R.string.playlist))) {
                            // Removes the playlist entry in the database, then the row from both
                            // lists; when the last row goes, the listener's onLoaded is called.
                            database.removeFromPlaylist(songs.get(position).getId(), false);
                            allSongs.remove(songs.remove(position));
                            notifyItemRemoved(position);
                            Toast.makeText(context, context.getString(R.string.remove_from_playlist), Toast.LENGTH_SHORT).show();
                            if (songs.size() == 0) {
                                listener.onLoaded();
                            }
                        } else {
                            songActions.addToPlaylist(songs.get(position), false);
                        }
                        break;
                    case R.id.popup_off_add_queue:
                        // Appends the song to the end of the shared queue, then posts a MediaGroup
                        // event with empty fields and a null list.
                        AppState.songList.add(songs.get(position));
                        com.obmetra.utils.EventBus.getBus().postSticky(new MediaGroup("", "", null));
                        break;
                    case R.id.popup_off_share:
                        songActions.shareSong(songs.get(position), false);
                        break;
                    case R.id.popup_off_youtube:
                        // Searches YouTube by the song title; NEW_TASK allows starting the
                        // activity from a context that is not an Activity.
                        Intent intent = new Intent(Intent.ACTION_SEARCH);
                        intent.setPackage("com.google.android.youtube");
                        intent.putExtra(SearchManager.QUERY, songs.get(position).getMp3Title());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    case R.id.popup_off_delete:
                        deleteSong(position);
                        break;
                    default:
                        break;
                }
                // Every item, handled or not, is reported as consumed.
                return true;
            }
        });
        popup.show();

    }

    /**
     * Registers the file in MediaStore and makes it the default alarm sound. The file name becomes
     * the title, and the duration and artist come from the file's own metadata. Any existing row
     * for the same path is deleted first, so the insert leaves one fresh entry. All four flags
     * (ringtone, notification, alarm and music) are set true, as in the other two set-as methods.
     */
    private void setAsAlarm(Song song) {

        String sourcePath     = song.getMp3Url();
        File source           = new File(sourcePath);
        MediaMetadataRetriever data = new MediaMetadataRetriever();
        // setDataSource throws IllegalArgumentException if the file cannot be opened, so a missing
        // file stops here before MediaStore is touched.
        data.setDataSource(source.getAbsolutePath());
        String name           = source.getName();
        String duration       = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist         = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sourcePath);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, source.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

        // Chooses the internal or external audio content URI from the file's path.
        final Uri uri = MediaStore.Audio.Media.getContentUriForPath(source.getAbsolutePath());

        this.context.getContentResolver().delete(uri,
                MediaStore.MediaColumns.DATA + "=?", new String[]{source.getAbsolutePath()});

        final Uri newUri  = this.context.getContentResolver().insert(uri, values);

        // Writing the default sound needs the WRITE_SETTINGS grant on Android 6 and later, which
        // setAsWithPermission checks before this method runs.
        RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM, newUri);

        Toast.makeText(this.context, this.context.getString(R.string.alarm_set), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as setAsAlarm; only the ringtone type that is set and the toast text differ.
     */
    private void setAsRingtone(Song song) {

        String sourcePath     = song.getMp3Url();
        File source           = new File(sourcePath);
        MediaMetadataRetriever data = new MediaMetadataRetriever();
        data.setDataSource(source.getAbsolutePath());
        String name           = source.getName();
        String duration       = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist         = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sourcePath);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, source.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

        final Uri uri = MediaStore.Audio.Media.getContentUriForPath(source.getAbsolutePath());

        this.context.getContentResolver().delete(uri,
                MediaStore.MediaColumns.DATA + "=?", new String[]{source.getAbsolutePath()});

        final Uri ringUri  = this.context.getContentResolver().insert(uri, values);

        RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE, ringUri);

        Toast.makeText(this.context, this.context.getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as setAsAlarm, but sets the default notification sound.
     */
    private void setAsNotification(Song song) {

        String sourcePath     = song.getMp3Url();
        File source           = new File(sourcePath);
        MediaMetadataRetriever data = new MediaMetadataRetriever();
        data.setDataSource(source.getAbsolutePath());
        String name           = source.getName();
        String duration       = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist         = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sourcePath);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, source.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

        final Uri uri = MediaStore.Audio.Media.getContentUriForPath(source.getAbsolutePath());

        this.context.getContentResolver().delete(uri,
                MediaStore.MediaColumns.DATA + "=?", new String[]{source.getAbsolutePath()});

        final Uri newUri  = this.context.getContentResolver().insert(uri, values);

        RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION, newUri);

        Toast.makeText(this.context, this.context.getString(R.string.noti_set), Toast.LENGTH_SHORT).show();

    }

    /**
     * Runs the set-as action only when the app may write system settings. On Android 6 and later
     * without that grant, it opens the system screen for granting it and returns without applying,
     * so the user must pick the type again afterwards. Earlier versions need no runtime check.
     */
    private void setAsWithPermission(int position, String type) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this.context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                this.context.startActivity(intent);
            } else {
                applyAsType(position, type);
            }
        } else {
            applyAsType(position, type);
        }
    }

    /**
     * Shows a bottom sheet with three choices for the song at position; each tap goes through
     * setAsWithPermission with the matching type string. The sheet is not dismissed after a
     * choice.
     */
    private void showSetAsSheet(final int position) {

        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sheetView = layoutInflater.inflate(R.layout.layout_audio_setas, null);
        BottomSheetDialog sheet = new BottomSheetDialog(this.context);
        sheet.setContentView(sheetView);
        // Clears the background of the library's sheet container so the layout's own background
        // shows through.
        sheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        sheet.show();

        LinearLayout ringLayout  = sheet.findViewById(R.id.ll_set_ring);
        LinearLayout notiLayout  = sheet.findViewById(R.id.ll_set_noti);
        LinearLayout alarmLayout = sheet.findViewById(R.id.ll_set_alarm);

        ringLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsWithPermission(position, "ring");
            }
        });

        notiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsWithPermission(position, "noti");
            }
        });

        alarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsWithPermission(position, "alarm");
            }
        });

    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new SongFilter();
        }
        return filter;
    }

    /**
     * Same filter as getFilter, under the name the downloads list calls.
     */
    public Filter getSearchFilter() {
        return getFilter();
    }

    @Override
    public void onBindViewHolder(@NonNull final OfflineSongHolder holder, final int position) {

        holder.nameText.setText(songs.get(position).getMp3Title());
        holder.durationText.setText(songs.get(position).getMp3Duration());

        Uri imageUri;
        // Downloads use the small thumbnail as a file path. Other lists store an album id in the
        // big thumbnail field, which must parse as an int, or parseInt throws
        // NumberFormatException.
        if (listType.equals("downloads")) {
            imageUri = Uri.fromFile(new File(songs.get(holder.getAdapterPosition()).getMp3ThumbnailSmall()));
        } else {
            imageUri = songActions.getAlbumArtUri(Integer.parseInt(songs.get(holder.getAdapterPosition()).getMp3ThumbnailBig()));
        }

        RequestCreator builder = Picasso.get().load(imageUri);
        builder.placeholder(R.drawable.placeholder_song);
        builder.into(holder.artImage);

        // The playing row is found by comparing this song's id with the queue entry at
        // AppState.currentIndex; that row swaps its art for an animated equalizer. Both branches
        // set both views because holders are reused for other songs.
        if (PlayerService.isPlaying() && AppState.songList.get(AppState.currentIndex).getId().equals(songs.get(position).getId())) {
            holder.artImage.setVisibility(View.GONE);
            holder.equalizer.setVisibility(View.VISIBLE);
            holder.equalizer.animateBars();
        } else {
            holder.artImage.setVisibility(View.VISIBLE);
            holder.equalizer.setVisibility(View.GONE);
            holder.equalizer.stopBars();
        }

        holder.artistText.setText(songs.get(position).getMp3Artist());

        holder.songLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remembers whether playback was started from the downloads list
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                AppState.downloadsQueue = listType.equals("downloads");
                // Sends the index into allSongs, not the visible row, so a filtered list still
                // starts the right song. Example: with songs filtered to [C] out of allSongs [A,
                // B, C], tapping row 0 sends 2.
                listener.onPageChanged(findPosition(songs.get(holder.getAdapterPosition()).getId()));
            }
        });

        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps on a row that is being removed or not yet laid out, when its
                // adapter position is NO_POSITION.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                showPopupMenu(holder.optionsButton, holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public OfflineSongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_offline_songs, parent, false);
        return new OfflineSongHolder(view);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and don't follow a song when the list is filtered or changed.
        return position;
    }

    /**
     * As with any Filter, performFiltering runs on a background thread and publishResults swaps
     * the shown list on the UI thread.
     */
    private class SongFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both the query and the titles makes the match case-insensitive; a title
            // matches when it contains the query anywhere, and matches keep their order from
            // allSongs.
            constraint = constraint.toString().toLowerCase();
            final FilterResults results = new FilterResults();

            if (constraint.toString().length() > 0) {
                final ArrayList<Song> tempList = new ArrayList<>();

                for (int i = 0, l = allSongs.size(); i < l; i++) {
                    if (allSongs.get(i).getMp3Title().toLowerCase().contains(constraint)) {
                        tempList.add(allSongs.get(i));
                    }
                }
                results.count = tempList.size();
                results.values = tempList;
            } else {
                // An empty query returns allSongs itself, so afterwards songs and allSongs are
                // again the same list object.
                synchronized (this) {
                    results.values = allSongs;
                    results.count = allSongs.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list and redraws every row, since the rows may differ entirely.
            songs = (ArrayList<Song>) results.values;
            notifyDataSetChanged();
        }
    }
}
