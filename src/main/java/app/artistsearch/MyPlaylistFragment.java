/*
 * Shows the user's saved playlists in a two-column grid and lets them add new ones through a
 * dialog. The playlists list is handed to PlaylistAdapter, and every refresh clears and refills
 * that same list from SongDatabase, notifies the adapter, then calls updateEmptyState to switch
 * between the grid and an empty-message view. Refreshes happen when the page becomes visible to
 * the user, on each resume after the first, and after a playlist is created. A submitted toolbar
 * search goes to the adapter's filter. onCreateView builds the repository, list and adapter; the
 * visibility and resume refreshes check the adapter for null, so they do nothing before it has
 * run.
 */
package app.artistsearch;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistAdapter;
import app.api.PageListener;
import app.api.PageLoader;
import app.model.MediaGroup;

import com.obmetra.santali.R;
import com.obmetra.santali.SongByOFFPlaylistActivity;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;

import java.util.ArrayList;

public class MyPlaylistFragment extends Fragment {

    private RecyclerView playlistRecycler;
    private Button addPlaylistButton;
    private PlaylistAdapter playlistAdapter;
    private PlaybackHelper clickHandler;
    private ArrayList<MediaGroup> playlists;
    private FrameLayout emptyContainer;
    private SearchView searchView;
    private SongDatabase playlistRepository;
    /**
     * Stays false until the first onResume, which skips reloading because onCreateView has just
     * loaded the list; every later resume reloads it.
     */
    private Boolean resumed = false;

    public static MyPlaylistFragment newInstance(int index) {
        return new MyPlaylistFragment();
    }

    /**
     * Builds a title-less dialog with a transparent background and a custom animation. A name is
     * accepted only if its trimmed text is non-blank, though the text passed to createPlaylist is
     * the untrimmed text as typed.
     */
    private void showAddPlaylistDialog() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText etPlaylistName = dialog.findViewById(R.id.et_dialog_addplay);
        ImageView ivClose = dialog.findViewById(R.id.iv_addplay_close);
        dialog.findViewById(R.id.button_addplay_add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!etPlaylistName.getText().toString().trim().isEmpty()) {
                    // The list is cleared and refilled with whatever createPlaylist returns rather
                    // than appended to, so the list handed to the adapter matches the repository
                    // after the insert.
                    playlists.clear();
                    playlists.addAll(playlistRepository.createPlaylist(etPlaylistName.getText().toString(), false));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    playlistAdapter.notifyDataSetChanged();
                    updateEmptyState();
                    // The dialog closes only on success; tapping add with a blank name leaves it
                    // open with no message.
                    dialog.dismiss();
                }
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // The window's width fills the screen while its height follows the dialog content; this is
        // set after show() on the now-showing window.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus and the soft keyboard are requested in a posted runnable, so they run after the
        // current main-thread work, once the dialog is on screen.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                etPlaylistName.requestFocus();
                imm.showSoftInput(etPlaylistName, 0);
            }
        });
    }

    /**
     * A non-empty list shows the grid. An empty one shows the container instead; its old children
     * are removed first so repeated calls do not stack several copies of the empty message, and
     * the retry button is hidden.
     */
    private void updateEmptyState() {
        if (playlists.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            playlistRecycler.setVisibility(View.VISIBLE);
            return;
        }
        emptyContainer.setVisibility(View.VISIBLE);
        playlistRecycler.setVisibility(View.GONE);
        emptyContainer.removeAllViews();
        View emptyView = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
        ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_playlist_found));
        emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
        emptyContainer.addView(emptyView);
    }

    QueryListener queryListener = new QueryListener();

    protected class QueryListener implements SearchView.OnQueryTextListener {

        /**
         * Filtering runs only on submit and only while the search view is expanded;
         * onQueryTextChange returns false, so typing alone leaves the list as it is.
         */
        public boolean onQueryTextSubmit(String query) {
            if (null != playlistAdapter && !searchView.isIconified()) {
                playlistAdapter.getPlaylistFilter().filter(query);
                playlistAdapter.notifyDataSetChanged();
            }
            return true;
        }

        public boolean onQueryTextChange(String newText) {
            return false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && playlistAdapter != null) {
            playlists.clear();
            playlists.addAll(playlistRepository.getPlaylists(false));
            playlistAdapter.notifyDataSetChanged();
            updateEmptyState();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        if (resumed && playlistAdapter != null) {
            playlists.clear();
            playlists.addAll(playlistRepository.getPlaylists(false));
            playlistAdapter.notifyDataSetChanged();
            updateEmptyState();
        } else {
            resumed = true;
        }
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items other fragments put in the shared menu, leaving only the
        // search action.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // The search item may collapse to an icon, which is why QueryListener checks isIconified
        // before filtering.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_playlist, container, false);

        playlistRepository = new SongDatabase(getActivity());
        // Opening a playlist sends the adapter's item at that position to the playlist activity.
        clickHandler = new PlaybackHelper(getActivity(), new PageLoader() {
            @Override
            public void loadPage(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByOFFPlaylistActivity.class);
                intent.putExtra("item", playlistAdapter.getPlaylist(position));
                startActivity(intent);
            }
        });

        playlists = new ArrayList<>();
        // Initial load; later reloads reuse this same list object.
        playlists.addAll(playlistRepository.getPlaylists(false));

        addPlaylistButton = view.findViewById(R.id.button_add_myplaylist);
        emptyContainer = view.findViewById(R.id.fl_empty);
        playlistRecycler = view.findViewById(R.id.rv_myplaylist);
        // Two columns per row.
        playlistRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        playlistRecycler.setItemAnimator(new DefaultItemAnimator());
        playlistRecycler.setHasFixedSize(true);
        playlistRecycler.setNestedScrollingEnabled(false);
        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlaylistDialog();
            }
        });
        // The adapter calls onLoaded to refresh the empty state and onPageChanged with a position,
        // which goes through clickHandler with an empty type to the PageLoader above.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, new PageListener() {
            @Override
            public void onLoaded() {
                updateEmptyState();
            }

            @Override
            public void onPageChanged(int position) {
                clickHandler.playSong(position, "");
            }
        }, false);
        playlistRecycler.setAdapter(playlistAdapter);
        // Sets the grid or empty view for the initial load, before any adapter callback fires.
        updateEmptyState();
        setHasOptionsMenu(true);
        return view;
    }
}
