/*
 * Shows an offline music library as four swipeable tabs inside the screen inherited from
 * BaseActivity, with the inherited drawer locked shut and this screen's own toolbar used instead
 * of the inherited one. The pager and the tab bar are linked only once storage write permission is
 * held. onCreate links them at once if the permission is granted; otherwise the permission is
 * requested, and onRequestPermissionsResult links them or shows a toast. Back, including the
 * toolbar's up arrow, first collapses an expanded sliding panel before leaving the screen.
 */
package com.obmetra.santali;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.artistsearch.AlbumsFragment;
import app.artistsearch.ArtistsFragment;
import app.artistsearch.MyPlaylistFragment;
import app.artistsearch.SongsFragment;

import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class OfflineMusicActivity extends BaseActivity {
    private TabLayout tabLayout;

    private TabPagerAdapter adapter;
    private ViewPager tabPager;


    /**
     * Builds one fragment per page position, 0 to 3, and passes each fragment its own position;
     * the default branch returns another albums fragment for any position outside that range.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return SongsFragment.newInstance(position);
                case 1:
                    return MyPlaylistFragment.newInstance(position);
                case 2:
                    return ArtistsFragment.newInstance(position);
                case 3:
                    return AlbumsFragment.newInstance(position);

                default:
                    return AlbumsFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            // Must stay in step with the cases in getItem; raising it without adding a case would
            // make the extra pages albums fragments through the default branch.
            return 4;
        }
    }


    /**
     * Sets the adapter and links both directions, so swiping moves the tab indicator and tapping a
     * tab moves the pager; until this runs the pager has no adapter and shows nothing.
     */
    private void setupViewPager() {

        tabPager.setAdapter(adapter);
        tabPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(tabPager));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrame = findViewById(R.id.content_frame);
        // Inflates into the inherited content frame rather than replacing the content view, so the
        // base activity's drawer and sliding panel stay in place around this screen.
        getLayoutInflater().inflate(R.layout.activity_offline_music, contentFrame);
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.playbackHelper.setupWindow(getWindow());
        this.toolbar.setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.toolbar_offline);
        toolbar.setTitle(getString(R.string.music_library));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

        adapter = new TabPagerAdapter(getSupportFragmentManager());
        tabPager = findViewById(R.id.container);
        // A limit of 5 is above the 4 pages, so every fragment stays alive once created instead of
        // being rebuilt when swiped out of view.
        tabPager.setOffscreenPageLimit(5);
        tabLayout = findViewById(R.id.tabs);

        // When this is false, a request may already be in flight, and setup is left to
        // onRequestPermissionsResult.
        if (checkStoragePermission()) {
            setupViewPager();
        }

    }
    @Override
    public void onBackPressed() {
        // An expanded panel collapses and consumes the back press; in any other panel state normal
        // back handling runs.
        if (this.slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            this.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public Boolean checkStoragePermission() {
        // Below Android M nothing is requested, so false is returned and no permission callback
        // follows. The request code 1 is the case handled in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
            }
            return false;
        }
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed, so it also collapses an expanded panel before
        // leaving.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                boolean granted;
                // Only the first result, which is write storage, decides the outcome; the phone
                // state result is ignored. An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                }
                if (granted) {
                    setupViewPager();
                    return;
                } else {
                    Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                return;
        }
    }

}
