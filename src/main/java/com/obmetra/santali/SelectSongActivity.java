/*
 * Lets the user tick songs from a list and then, in one pass, either adds them to the playlist
 * given by the "pid" extra or removes them. The "type" extra chooses both the song source and
 * which of these actions the button takes. The adapter reports selection changes through its
 * listener, and the menu's select-all checkbox changes selection too. Both paths rebuild the
 * toolbar title from the adapter's selected count. When the list is empty, a no-data layout
 * replaces the RecyclerView.
 */
package com.obmetra.santali;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SelectableSongsAdapter;
import app.api.PageListener;
import app.model.Song;

import com.obmetra.utils.AppState;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import java.util.ArrayList;

public class SelectSongActivity extends AppCompatActivity {


    /**
     * These start empty but are overwritten from intent extras in onCreate, which can yield null.
     * selectType is used with equals() right away, so the "type" extra must be present.
     */
    String playlistId = "", selectType = "", selectedPlaylistId = "";
    RecyclerView songList;
    TextView actionButton;
    FrameLayout emptyContainer;
    ArrayList<Song> songs;
    SongDatabase songRepository;
    SelectableSongsAdapter songAdapter;
    Toolbar toolbar;
    CheckBox selectAllCheckBox;
    PlaybackHelper uiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_song);
        playlistId = getIntent().getStringExtra("pid");
        selectType = getIntent().getStringExtra("type");
        if (selectType.equals(getString(R.string.playlist))) {
           // "play_id" names the playlist to read songs from. It is separate from "pid", the
           // playlist that selected songs are added to.
           selectedPlaylistId= getIntent().getStringExtra("play_id");
        }
        songRepository = new SongDatabase(this);
        uiHelper = new PlaybackHelper(this);
        uiHelper.applyStatusBarStyle(getWindow());
        uiHelper.applyWindowStyle(getWindow());
        toolbar = findViewById(R.id.toolbar_select);
        // The title starts at zero because nothing is selected until the user ticks a row or the
        // select-all box.
        toolbar.setTitle("0 " + getString(R.string.selected));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionButton = findViewById(R.id.tv_select_add);
        actionButton.setTypeface(actionButton.getTypeface(),
                Typeface.BOLD);
        emptyContainer = findViewById(R.id.fl_empty);
        songs = new ArrayList<>();
        // The song source depends on "type": recent songs, another playlist's songs, the
        // serialized "array" extra in edit mode, or else AppState.deviceSongs.
        if (selectType.equals(getString(R.string.recent))) {
            songs.addAll(songRepository.getRecentSongs(false, AppState.recentLimit));
        } else if (selectType.equals(getString(R.string.playlist))) {
            songs.addAll(songRepository.getPlaylistSongs(selectedPlaylistId,false));
        } else {
            if (selectType.equals(getString(R.string.edit))) {
                // This is an unchecked cast, so the "array" extra must be an ArrayList of Song.
                // Edit mode also changes the button label, and the click handler below turns the
                // action into removal.
                songs.addAll((ArrayList<Song>) getIntent().getSerializableExtra("array"));
                actionButton.setText(getString(R.string.remove));
            } else {
                // This copies the current entries into a new list, so later changes to
                // AppState.deviceSongs do not show here.
                songs.addAll(AppState.deviceSongs);
            }
        }
        songList = findViewById(R.id.rv_select);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        songList.setLayoutManager(manager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.setNestedScrollingEnabled(false);
        songAdapter = new SelectableSongsAdapter(this, songs, new PageListener() {
            @Override
            public void onLoaded() {}

            @Override
            public void onPageChanged(int songPosition) {
                // The adapter calls onPageChanged here to signal a selection change, and the title
                // is recomputed from getSelectedCount each time.
                getSupportActionBar().setTitle(songAdapter.getSelectedCount() + " " + getString(R.string.selected));
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<Song> selectedSongs = songAdapter.getSelectedSongs();
                // With no selection, only a toast is shown and the screen stays open.
                if (selectedSongs.size() > 0) {
                   for (int i = 0; i < selectedSongs.size(); i++) {
                    // The mode is checked for each song. With three songs ticked in edit mode,
                    // this makes three removeSong calls by song id; in any other mode it makes
                    // three addToPlaylist calls into playlistId.
                    if (!selectType.equals(getString(R.string.edit))) {
                        songRepository.addToPlaylist(selectedSongs.get(i), playlistId,false);
                    }
                    else {
                        songRepository.removeSong(selectedSongs.get(i).getId(),false);
                    }
                }
                // finish() runs once, after the loop has handled every selected song.
                finish();
                }
                else {
                    Toast.makeText(SelectSongActivity.this, getString(R.string.select_song), Toast.LENGTH_SHORT).show();
                }
            }
        });
        songList.setAdapter(songAdapter);
        updateEmptyState();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checkbox, menu);
        final MenuItem item = menu.findItem(R.id.menu_cb);
        // The menu item's action view must be a CheckBox in menu_checkbox, or this cast fails.
        selectAllCheckBox = (CheckBox) item.getActionView();
        selectAllCheckBox .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Ticking selects every row and unticking clears them all, and the title is then
                // rebuilt from the new count.
                songAdapter.selectAll(isChecked);
                getSupportActionBar().setTitle(songAdapter.getSelectedCount()+" "+getString(R.string.selected));
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is called once, at the end of onCreate, so it reflects the initial list only.
     */
    private void updateEmptyState() {
        if (songs.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            songList.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            songList.setVisibility(View.GONE);
            // Clearing first keeps only one no-data view in the container.
            emptyContainer.removeAllViews();
            @SuppressLint("InflateParams")
            final View container = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
            final TextView message = container.findViewById(R.id.tv_empty_msg);
            message.setText(getString(R.string.err_no_songs_found));
            // The retry button of the shared error layout is hidden here.
            container.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(container);
        }
    }
}
