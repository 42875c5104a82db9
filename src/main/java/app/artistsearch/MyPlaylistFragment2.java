/*
 * Shows the user's playlists from SongDatabase in a two-column grid and lets the user create new
 * ones in a dialog. The playlists are read on the main thread in onCreateView into a list the
 * fragment owns, and the PlaylistAdapter is built on that list. After an add, the same list is
 * cleared, refilled from what addPlaylist returns and the adapter is notified. The PageListener
 * given to the adapter sends its position to PlaybackHelper.handleClick and refreshes the empty
 * state from onLoaded, while a search action view filters the adapter.
 */
package app.artistsearch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.MediaGroup;

import com.obmetra.santali.R;
import com.obmetra.santali.SongByMyPlaylistActivity;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import java.util.ArrayList;

public class MyPlaylistFragment2 extends Fragment {
    private SongDatabase playlistDatabase;
    private RecyclerView recyclerView;
    private ArrayList<MediaGroup> playlists;
    private PlaylistAdapter adapter;
    private SearchView searchView;
    private Button addButton;
    private FrameLayout emptyLayout;
    private PlaybackHelper helper;

    /**
     * Filtering waits until the adapter exists and is skipped while searchView.isIconified() is
     * true. onQueryTextChange always returns true and onQueryTextSubmit always returns false.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items already in the menu so only menu_search's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // The flags are joined with bitwise OR, so their order has no effect; the item can
        // collapse to an icon, which the query listener checks.
        androidx.core.view.MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_playlist, container, false);
        playlistDatabase = new SongDatabase(getActivity());
        helper = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String data) {
                Intent intent = new Intent(getActivity(), SongByMyPlaylistActivity.class);
                // The whole playlist object is sent, so MediaGroup must be Serializable or
                // Parcelable for putExtra to accept it.
                intent.putExtra("item", adapter.getPlaylist(position));
                startActivity(intent);
            }
        });
        playlists = new ArrayList<MediaGroup>();
        // Read once here on the main thread; the list is reloaded only after an add from the
        // dialog.
        playlists.addAll(playlistDatabase.getPlaylists(true));
        addButton = view.findViewById(R.id.button_add_myplaylist);
        emptyLayout = view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_myplaylist);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Turning off nested scrolling keeps the grid out of any parent's nested scroll handling.
        recyclerView.setNestedScrollingEnabled(false);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlaylistDialog();
            }
        });

        // onPageChanged forwards the position to the helper, whose callback opens
        // SongByMyPlaylistActivity; onLoaded lets the adapter ask for the empty state to be
        // refreshed.
        adapter = new PlaylistAdapter(getActivity(), playlists, new PageListener() {
            @Override
            public void onPageChanged(int position) {
                helper.handleClick(position,"");
            }

            @Override
            public void onLoaded() {
                updateEmptyState();
            }
        }, true);
        recyclerView.setAdapter(adapter);
        // Sets the first visibility before the view is returned, so an empty database shows the
        // message at once.
        updateEmptyState();
        setHasOptionsMenu(true);
        return view;
    }

    private void showAddPlaylistDialog() {
        // Held final so that the Runnable posted at the end of this method can use it.
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText playlistText = dialog.findViewById(R.id.et_dialog_addplay);
        ImageView closeImage = dialog.findViewById(R.id.iv_addplay_close);
        dialog.findViewById(R.id.button_addplay_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only names are ignored and the dialog stays open; a valid
                // name is stored untrimmed.
                if (!playlistText.getText().toString().trim().isEmpty()) {
                    // The list is cleared and refilled in place with the result of addPlaylist,
                    // keeping the same object that was passed to the adapter.
                    playlists.clear();
                    playlists.addAll(playlistDatabase.addPlaylist(playlistText.getText().toString(), true));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                    dialog.dismiss();
                }
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // A transparent window background lets the dialog layout's own shape show; the window
        // animation is set before show().
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // The width is set after show(), making the dialog span the screen width with height
        // wrapping its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams
                .WRAP_CONTENT);
        // Posting defers the keyboard request until the current main-thread work is done, by which
        // time the dialog is showing.
        new Handler().post(new Runnable() {
            public void run() {
                inputMethodManager.showSoftInput(playlistText, 0);
                playlistText.requestFocus();
            }
        });
    }

    /**
     * Switches between the grid and an inflated no-data message based on the size of the
     * fragment's own playlists list.
     */
    private void updateEmptyState() {
        if (playlists.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // The old message is removed before a new one is inflated, so repeated calls leave one
            // view.
            emptyLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_err_nodata, null);
            TextView msgText = view.findViewById(R.id.tv_empty_msg);
            msgText.setText(getString(R.string.err_no_playlist_found));
            // The retry button from the shared no-data layout is hidden here.
            View button = view.findViewById(R.id.btn_empty_try);
            button.setVisibility(View.GONE);
            emptyLayout.addView(view);
        }
    }
}
