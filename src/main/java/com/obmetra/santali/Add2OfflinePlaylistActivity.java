/*
 * Lets the user pick where songs come from before adding them to the playlist whose id arrives as
 * the "pid" extra. The choices are all songs, recent songs, or another saved playlist, shown in a
 * two-column grid. Each choice opens SelectSongActivity with the same "pid" and a "type" label; a
 * playlist choice also sends that playlist's id. The list is loaded in onCreate and reloaded on
 * every later onResume. This way, changes made in SelectSongActivity show when the user returns.
 * An empty-state view replaces the grid when there are no playlists.
 */
package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistAdapter;
import app.api.PageListener;
import app.model.MediaGroup;

import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import java.util.ArrayList;

public class Add2OfflinePlaylistActivity extends AppCompatActivity {
    /**
     * Overwritten in onCreate by getStringExtra, which returns null if the "pid" extra is absent.
     * That null is then forwarded unchanged to SelectSongActivity.
     */
    String playlistId = "";
    PlaybackHelper themeHelper;
    SongDatabase dataManager;
    Toolbar toolbar;
    RecyclerView recyclerView;
    LinearLayout localButton, recentButton;
    FrameLayout emptyLayout;
    PlaylistAdapter adapter;
    /**
     * Marks that the first onResume has passed. That first onResume follows onCreate, which has
     * just loaded the list, so it skips reloading.
     */
    Boolean resumed = false;
    /**
     * The list given to the adapter. It is refilled in place (clear, then addAll) rather than
     * replaced, and the adapter is notified afterwards.
     */
    ArrayList<MediaGroup> playlists;


    /**
     * Called from onCreate and onResume. A fresh empty view is inflated each call; removeAllViews first
     * keeps only one inside emptyLayout.
     */
    private void refreshEmptyView() {
        // With at least one playlist, the grid shows and the empty view is hidden. Its old content
        // is left in place, since it stays invisible.
        if (this.playlists.size() > 0) {
            this.emptyLayout.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
            return;
        }
        this.emptyLayout.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);
        this.emptyLayout.removeAllViews();
        // Inflating with a null parent ignores the root's layout params from XML. addView below
        // then applies default ones.
        View emptyView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
        TextView emptyMessageView = emptyView.findViewById(R.id.tv_empty_msg);
        emptyMessageView.setText(getString(R.string.err_no_playlist_found));
        // The retry button is hidden because this screen offers no reload action from the empty
        // view.
        emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
        this.emptyLayout.addView(emptyView);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_2_off_playlist);

        this.playlistId = getIntent().getStringExtra("pid");

        this.dataManager = new SongDatabase(this);
        this.themeHelper = new PlaybackHelper(this);
        this.themeHelper.prepareWindow(getWindow());
        this.themeHelper.styleWindow(getWindow());
        this.toolbar = findViewById(R.id.toolbar_add_2_offplay);
        this.toolbar.setTitle(this.getString(R.string.add_songs));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.playlists = new ArrayList<>();
        // getPlaylists(false) is used identically here and in onResume, so both loads show the
        // same set of playlists.
        this.playlists.addAll(this.dataManager.getPlaylists(false));

        this.emptyLayout = findViewById(R.id.fl_empty);
        this.localButton = findViewById(R.id.ll_local);
        this.recentButton = findViewById(R.id.ll_recent);
        this.recyclerView = findViewById(R.id.rv_add_2_offplay);
        // Two columns, so playlists are laid out in pairs per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);

        this.recyclerView.setLayoutManager(gridLayoutManager);
        this.recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // Tells RecyclerView that changes to adapter content do not change its own size, which
        // lets it skip re-measuring on updates.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setNestedScrollingEnabled(false);

        // Both source buttons open the same picker and differ only in the "type" extra, which is a
        // localized string resource.
        this.localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectIntent = new Intent(Add2OfflinePlaylistActivity.this, SelectSongActivity.class);
                selectIntent.putExtra("pid", playlistId);
                selectIntent.putExtra("type", getString(R.string.songs));
                startActivity(selectIntent);
            }
        });
        this.recentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectIntent = new Intent(Add2OfflinePlaylistActivity.this, SelectSongActivity.class);
                selectIntent.putExtra("pid", playlistId);
                selectIntent.putExtra("type", getString(R.string.recent));
                startActivity(selectIntent);
            }
        });

        this.adapter = new PlaylistAdapter(this, playlists, new PageListener() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onPageChanged(int position) {
                Intent selectIntent = new Intent(Add2OfflinePlaylistActivity.this, SelectSongActivity.class);
                selectIntent.putExtra("pid", playlistId);
                selectIntent.putExtra("type", getString(R.string.playlist));
                // "play_id" carries the id of the tapped playlist.
                selectIntent.putExtra("play_id", playlists.get(position).getGroupId());

                startActivity(selectIntent);
            }
        }, false);
        this.recyclerView.setAdapter(this.adapter);
        refreshEmptyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Each return to this screen reloads playlists from the database. It then refreshes the
        // grid and re-checks whether the empty view is needed.
        if (this.resumed) {
            this.playlists.clear();
            this.playlists.addAll(this.dataManager.getPlaylists(false));
            this.adapter.notifyDataSetChanged();
            refreshEmptyView();
        } else {
            this.resumed = true;
        }
        super.onResume();
    }
}
