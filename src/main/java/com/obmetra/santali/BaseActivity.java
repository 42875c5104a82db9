/*
 * Runs the app's main player screen. It is a full-screen layout with a navigation drawer, a
 * sliding panel that cross-fades a mini header into a full player header, a ViewPager with one
 * cover page per queued song, and the transport, rating, favourite, share, download and volume
 * controls. Playback is driven only by sending action intents to PlayerService, while the screen
 * is refreshed through sticky EventBus events (Song, ToggleOption, MediaGroup) received between
 * onStart and onStop. The queue, the current index and the mode flags are static AppState fields
 * shared with the service, so nearly every method reads AppState.songList and
 * AppState.currentIndex rather than keeping its own copy. Server calls for the opened song,
 * ratings and favourites return through Retrofit callbacks that write back into AppState and the
 * views. Progress is polled by a Handler runnable that reposts itself every second while the
 * player is set to play.
 */
package com.obmetra.santali;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import app.model.MediaGroup;
import app.model.Song;
import app.model.ToggleOption;
import app.model2.SingleSongResult;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.labo.kaji.relativepopupwindow.RelativePopupWindow;
import com.makeramen.roundedimageview.RoundedImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.RequestCreator;
import com.obmetra.utils.AppState;
import com.obmetra.utils.ApiClient;
import com.obmetra.utils.EventBus;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.SongDatabase;
import com.obmetra.utils.SpinAnimation;
import com.obmetra.utils.UserSession;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for every player button in onCreate, so the single onClick
 * below dispatches on the view id.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    TextView pro_email, pro_name;
    RoundedImageView pro_image, minSongImage, currentCover;

    NavigationView nav_view;
    View nav_header;
    LinearLayout sing_in_details, sing_in_request, maxHeader, bannerContainer;
    RelativeLayout minHeader, loadingLayout;
    ImageView headerImage, musicBg, musicPlay, musicNext, musicPrevious, musicShuffle, downloadButton,
            musicRepeat, musicAdd2Playlist, musicShare, musicVolume, musicRate, minPlay, minNext,
            maxFav, maxFav2, maxOption;
    TextView musicTime, totalTime, songCount, musicTitle, musicArtist, minTitle, minArtist, maxTitle, maxArtist;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    RatingBar ratingBar;
    SeekBar minSeekBar, musicSeekBar;
    SlidingUpPanelLayout slidingPanel;
    /**
     * panelExpanded is only written by the slide listener. coverSpinning false tells
     * updateSpinState(true) to rebuild and restart both spin animations on the current page
     * instead of resuming the paused ones.
     */
    Boolean panelExpanded, coverSpinning = false;
    public ViewPager viewPager;
    /**
     * Created while the activity is constructed on the main thread, so seekUpdater runs on the UI
     * looper and may touch views directly.
     */
    private Handler handler = new Handler();
    SongDatabase songDb;
    PlaybackHelper playbackHelper;
    BottomSheetDialog descDialog;
    UserSession userSession;
    SpinAnimation coverAnimation, miniCoverAnimation;
    /**
     * Last rating for this device that createRatingDialog fetched from the server; stays 0 until a
     * fetch succeeds.
     */
    int userRate = 0;
    String deviceId;
    /**
     * message holds the reply text from the rating and favourite callbacks before it is toasted;
     * avgRate keeps the latest rate_avg string returned by submitRating.
     */
    private String message, avgRate, lastRate;
    /**
     * Last "fav" value returned by the favourite call: 0 means the song was removed, any other
     * value means it was added.
     */
    int favFlag;
    SongPagerAdapter myPagerAdapter;

    /**
     * Kept as a field so the submitRating callback can dismiss the rating dialog once the server
     * answers.
     */
    Dialog dialog;
    private AdView adView;

    /**
     * Posted by updateProgress and removed in onPause, so no polling runs after the activity
     * leaves the foreground.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Starts with zero or empty defaults so the rating and favourite fields hold values before any
     * server reply.
     */
    public BaseActivity() {
        favFlag = 0;
        avgRate = "0";
        lastRate = "0";
        message = "";
        panelExpanded = false;
    }

    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the window rejects feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_base);

        userSession = new UserSession(this);
        // The banner uses the ad unit id kept in AppState and the fixed 50dp banner height, and is
        // added to banner_container before its load is requested.
        adView = new AdView(BaseActivity.this, AppState.bannerAdUnit, AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        bannerContainer = (LinearLayout) findViewById(R.id.banner_container);

        // Add the ad view to your activity layout
        bannerContainer.addView(adView);

        // Request an ad
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // On a load error the message is toasted and also reported to the server together
                // with the error code.
                Toast.makeText(BaseActivity.this, "Error: " + error.getErrorMessage(), Toast.LENGTH_LONG).show();

                String url="https://fagunkoyel.santaliworld.com/newapi.php?method_name=ad_error&error="+error.getErrorMessage()+"&code="+error.getErrorCode();
                // Fire-and-forget report: both callbacks are empty, so the result of the report
                // never reaches the user.
                ApiClient.getClient().reportAdError(url).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {

                    }
                });
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        }) .build());

        // Other code reaches the visible screen through this static field; onSongChange sets it
        // again whenever a song event arrives.
        AppState.currentActivity = this;
        // The device id identifies this install in the single_song and rating requests, which is
        // how the server knows this device's own rating.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        playbackHelper = new PlaybackHelper(this);
        songDb = new SongDatabase(this);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        toolbar = findViewById(R.id.toolbar_offline_music);
        setSupportActionBar(toolbar);
        playbackHelper.setStatusColor(this.getWindow());
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Binds the drawer to the toolbar's navigation button. syncState makes the icon match the
        // drawer's current open or closed state.
        androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, this.toolbar, R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // The adapter is created here but attached to the ViewPager only when the panel expands or
        // updateSongUi runs, so no pages are built for a queue that hasn't been shown yet.
        this.myPagerAdapter = new SongPagerAdapter();
        this.nav_view = (NavigationView)this.findViewById(R.id.nav_view);
        // Index 0 is the navigation view's header, which holds the profile and sign-in views
        // looked up below.
        this.nav_header = this.nav_view.getHeaderView(0);

        RoundedImageView navHeaderImage = (RoundedImageView)this.nav_header.findViewById(R.id.nav_header_image);

        TextView sign_in = (TextView)this.nav_header.findViewById(R.id.sing_in);
        pro_email = (TextView)this.nav_header.findViewById(R.id.pro_email);
        pro_name = (TextView)this.nav_header.findViewById(R.id.pro_name);
        pro_image = (RoundedImageView)this.nav_header.findViewById(R.id.pro_image);
        headerImage = (ImageView)this.nav_header.findViewById(R.id.header_image);
        sing_in_request = (LinearLayout)this.nav_header.findViewById(R.id.sing_in_request);
        sing_in_details = (LinearLayout)this.nav_header.findViewById(R.id.sing_in_details);
        // Tapping the signed-in details opens the profile screen; the sign-in prompt opens the
        // login screen with "from" set to "app".
        this.sing_in_details.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent intent = new Intent(BaseActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });
        this.sing_in_request.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                intent.putExtra("from", "app");
                startActivity(intent);
            }
        });
        this.viewPager = (ViewPager)this.findViewById(R.id.viewPager_song);

        // Up to five pages on each side of the current one stay inflated. findViewWithTag in
        // onPageSelected and updateSpinState only finds pages in this range and returns null for
        // any other.
        this.viewPager.setOffscreenPageLimit(5);
        minHeader = findViewById(R.id.rl_min_header);
        maxHeader = findViewById(R.id.ll_max_header);

        loadingLayout = findViewById(R.id.rl_music_loading);
        minSeekBar = findViewById(R.id.seekbar_min);
        // Removing the padding lets the thin mini seek bar span the whole width of the mini
        // header.
        minSeekBar.setPadding(0, 0, 0, 0);
        RelativeLayout rl = findViewById(R.id.rl);
        // An empty listener still makes the layout clickable, so taps on it are consumed instead
        // of reaching the views underneath.
        rl.setOnClickListener(view -> {
            // do nothing
        });
        musicBg = findViewById(R.id.iv_music_bg);
    musicSeekBar = (SeekBar)this.findViewById(R.id.seekbar_music);
    ratingBar = (RatingBar)this.findViewById(R.id.rb_music);

    musicTime = findViewById(R.id.tv_music_time);
    totalTime = findViewById(R.id.tv_music_total_time);
    songCount = findViewById(R.id.tv_music_song_count);

        musicTitle = findViewById(R.id.tv_music_title);
        musicArtist = findViewById(R.id.tv_music_artist);
        minSongImage = findViewById(R.id.iv_min_song);
        minTitle = findViewById(R.id.tv_min_title);
        minArtist = findViewById(R.id.tv_min_artist);
        minPlay = findViewById(R.id.iv_min_play);
        minNext = findViewById(R.id.iv_min_next);
        maxTitle = findViewById(R.id.tv_max_title);
        maxOption = findViewById(R.id.iv_max_option);
        maxOption.setColorFilter(Color.WHITE);
        maxArtist = findViewById(R.id.tv_max_artist);
        maxFav = findViewById(R.id.iv_max_fav);
        maxFav2 = findViewById(R.id.iv_max_fav2);
    musicPlay = (ImageView)this.findViewById(R.id.iv_music_play);
    musicNext = (ImageView)this.findViewById(R.id.iv_music_next);
    musicPrevious = (ImageView)this.findViewById(R.id.iv_music_previous);
    musicShuffle = (ImageView)this.findViewById(R.id.iv_music_shuffle);
    musicRepeat = (ImageView)this.findViewById(R.id.iv_music_repeat);
    musicAdd2Playlist = (ImageView)this.findViewById(R.id.iv_music_add2playlist);
    musicShare = (ImageView)this.findViewById(R.id.iv_music_share);
    downloadButton = (ImageView)this.findViewById(R.id.iv_music_download);
    musicRate = (ImageView)this.findViewById(R.id.iv_music_rate);
    ImageView likeView = (ImageView)this.findViewById(R.id.ivLike);
    musicVolume = (ImageView)this.findViewById(R.id.iv_music_volume);
    this.findViewById(R.id.vBgLike);
        // Each of these views is routed to onClick, which dispatches on the view id.
        this.maxFav.setOnClickListener(this);
        this.maxFav2.setOnClickListener(this);
        this.maxOption.setOnClickListener(this);
        this.minPlay.setOnClickListener(this);
        this.minNext.setOnClickListener(this);
        this.musicPlay.setOnClickListener(this);
        this.musicNext.setOnClickListener(this);
        this.musicPrevious.setOnClickListener(this);
        this.musicShuffle.setOnClickListener(this);
        this.musicRepeat.setOnClickListener(this);
        this.musicAdd2Playlist.setOnClickListener(this);
        this.musicShare.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.musicRate.setOnClickListener(this);
        this.musicVolume.setOnClickListener(this);
        // slideOffset runs from 0 when the panel is collapsed to 1 when it is fully expanded; the
        // headers are switched at both ends and cross-faded in between.
        this.slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            public void onPanelSlide(@NonNull View panel, float slideOffset) {

                // At exactly 0 only the mini header is visible and the panel is marked collapsed.
                if(slideOffset==0) {
                    panelExpanded=false;
                    minHeader.setVisibility(View.VISIBLE);
                    maxHeader.setVisibility(View.INVISIBLE);
                }else if(slideOffset>0 && slideOffset<1.0){
                    // While sliding both headers are visible and their alphas add up to 1, so at
                    // offset 0.25 the mini header shows at 0.75 and the full header at 0.25.
                    minHeader.setVisibility(View.VISIBLE);
                    maxHeader.setVisibility(View.VISIBLE);
                    if (panelExpanded) {
                        minHeader.setAlpha((float) (1.0 - slideOffset));
                        maxHeader.setAlpha(slideOffset + (float) 0.0);
                    } else {
                        minHeader.setAlpha((float) (1.0 - slideOffset));
                        maxHeader.setAlpha(slideOffset);
                    }
                }else{
                    // Offset 1 marks the panel expanded and leaves only the full header visible.
                    panelExpanded=true;
                    minHeader.setVisibility(View.INVISIBLE);
                    maxHeader.setVisibility(View.VISIBLE);
                }
            }

            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only the fully expanded state attaches the pager and scrolls it to the playing
                // song; the other states change nothing here.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    try {
                        // The adapter is rebuilt in three cases: when none is attached, when
                        // AppState.queueReplaced is set, or when AppState.queueKey no longer matches
                        // the key the adapter saw on its last instantiate. Otherwise the pages
                        // already inflated are kept.
                        if ((BaseActivity.this.viewPager.getAdapter() == null) || AppState.queueReplaced || !AppState.queueKey.equals(myPagerAdapter.getCachedKey())) {
                            BaseActivity.this.viewPager.setAdapter(myPagerAdapter);
                        }
                        BaseActivity.this.viewPager.setCurrentItem(AppState.currentIndex);
                    } catch (Exception exception) {
                        myPagerAdapter.notifyDataSetChanged();
                        BaseActivity.this.viewPager.setCurrentItem(AppState.currentIndex);
                    }
                }

            }
        });
        this.musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(@NonNull SeekBar seekBar) {
            }

            // A seek is sent only when the finger is lifted. The bar position is converted into a
            // time using the current song's duration string and sent to PlayerService as "seekto".
            // Any exception, such as an out-of-range index on an empty queue, is only printed.
            public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
                int progress = seekBar.getProgress();

                try {
                    Intent service = new Intent(BaseActivity.this, PlayerService.class);
                    service.setAction("action.ACTION_SEEKTO");
                    service.putExtra("seekto", playbackHelper.progressToTimer(progress, playbackHelper.parseDuration(AppState.songList.get(AppState.currentIndex).getMp3Duration())));
                    startService(service);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            }
        });
        // Creating the animation now gives updateSpinState an object to pause or resume before the
        // first spin is started.
        this.createCoverAnimation();
        this.viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            // Swiping only previews a song. Title, artist, rating and count follow the swiped
            // position, while AppState.currentIndex and playback stay as they are. The page's play
            // button is hidden only when that page is the playing index.
            public void onPageSelected(int position) {
                BaseActivity.this.updateSongInfo(AppState.songList.get(position));
                View page = BaseActivity.this.viewPager.findViewWithTag("myview" + position);
                if (page != null) {
                    ((ImageView)page.findViewById(R.id.iv_vp_play)).setVisibility(AppState.currentIndex == position ? View.GONE : View.VISIBLE);
                }

            }
        });
       // Resets the elapsed-time label until updateProgress fills it.
       musicTime.setText("00:00");
        // While AppState.openSongId is "0", the list is seeded from the recent-songs cache, and
        // only when it is empty. Any other value is sent to the server as a song id and replaces
        // the whole list.
        if (AppState.openSongId.equals("0")) {
            if (AppState.songList.size() == 0) {
                AppState.songList.addAll(songDb.loadRecentSongs(true, AppState.recentLimit));
                if (AppState.songList.size() > 0) {
                    // The Song is posted sticky because the subscriber registers only in onStart,
                    // after onCreate. onSongChange then receives it on registration and draws the
                    // restored song.
                    EventBus.getBus().postSticky(AppState.songList.get(AppState.currentIndex));
                }
            }
        } else {
            // The requested song id and this device's id are placed in the query string of the
            // single_song call.
            String url = "https://fagunkoyel.santaliworld.com/newapi.php?method_name=single_song&song_id="+ AppState.openSongId +"&device_id=" + deviceId;
            Call<SingleSongResult> call = ApiClient.getClient().getSingleSong(url);
            call.enqueue(new Callback<SingleSongResult>() {

                @Override
                public void onResponse(@NonNull Call<SingleSongResult> call, @NonNull Response<SingleSongResult> response) {
                    // A reply without a body, for example from an error status, is sent to
                    // onFailure with the HTTP code, so the user gets the same toast as for a
                    // network failure.
                    if (response.body() == null) {
                        onFailure(call, new Throwable("HTTP " + response.code()));
                        return;
                    }
                    // A successful reply replaces the whole queue with the returned song list,
                    // marks it as streamed, points the index at its first entry and asks the
                    // service to play it.
                    AppState.onlineQueue = true;
                    AppState.songList.clear();
                    AppState.songList.addAll(response.body().getSingleSong());
                    AppState.currentIndex = 0;
                    Intent intent = new Intent(BaseActivity.this, PlayerService.class);
                    intent.setAction("action.ACTION_PLAY");
                    startService(intent);
                }

                @Override
                public void onFailure(@NonNull Call<SingleSongResult> call, @NonNull Throwable throwable) {
                    Toast.makeText(BaseActivity.this.getApplicationContext(), "Server Slow Running", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Runs syncAfterLogin only on the first launch made while signed in; the flag is then
        // cleared so later launches skip it.
        if (userSession.isFirstTime() && AppState.signedIn) {
            playbackHelper.syncAfterLogin();
            userSession.setFirstTime(false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroy the ad view to prevent memory leaks
        if (adView != null) {
            // Releases the banner's resources together with the activity.
            adView.destroy();
        }
    }

    protected void attachBaseContext(@NonNull Context newBase) {
        // Wrapping the base context sends this activity's view inflation through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * The popup is anchored to the overflow icon, and its report entry is shown only while
     * AppState.reportEnabled is set.
     */
    private void showOptionsMenu() {
        PopupMenu popupMenu = new PopupMenu(this, maxOption);
        popupMenu.getMenuInflater().inflate(R.menu.popup_base_option, popupMenu.getMenu());
        MenuItem reportItem;
        if (AppState.reportEnabled) {
            reportItem = popupMenu.getMenu().findItem(R.id.popup_base_report);
            reportItem.setVisible(true);
        } else {
            reportItem = popupMenu.getMenu().findItem(R.id.popup_base_report);
            reportItem.setVisible(false);
        }

        // Every item click is consumed by returning true. The description is shown only for a
        // non-empty queue, because showDescription indexes AppState.songList.
        popupMenu.setOnMenuItemClickListener(item -> {
            switch(item.getItemId()) {
                case R.id.popup_base_desc:
                    if(AppState.songList.size()>0){
                        BaseActivity.this.showDescription();
                    }
                    break;
                case R.id.popup_base_report:
                    Intent intent = new Intent(BaseActivity.this, ReportActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }

            return true;
        });
        popupMenu.show();
    }

    /**
     * Builds and shows the rating dialog for the page currently shown in the pager, which can
     * differ from the playing song. When the song holds no rating, the server is asked for this
     * device's rating while the dialog is already on screen, and the reply updates the dialog's
     * bar and text afterwards.
     */
    private void createRatingDialog() {
        dialog = new Dialog(BaseActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.layout_review);

        ImageView cancelButton = (ImageView) dialog.findViewById(R.id.iv_rate_close);
        TextView rateText = (TextView) dialog.findViewById(R.id.tv_rate);
        RatingBar dialogRatingBar = (RatingBar) dialog.findViewById(R.id.rb_add);
        Button btnSubmit = (Button) dialog.findViewById(R.id.button_submit_rating);
        Button btnLater = dialog.findViewById(R.id.button_later_rating);
        // A step of 1 allows only whole stars, so the submitted value is always an integer from
        // the bar.
        dialogRatingBar.setStepSize(Float.parseFloat("1"));
        if (AppState.songList.get(viewPager.getCurrentItem()).getUserRate().equals("") || AppState.songList.get(viewPager.getCurrentItem()).getUserRate().equals("0")) {
            String url = "https://fagunkoyel.santaliworld.com/newapi.php?method_name=single_song&device_id=" + deviceId + "&song_id=" + AppState.songList.get(viewPager.getCurrentItem()).getId();
            Call<JsonObject> call = ApiClient.getClient().getSongDetail(url);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    try {
                        // The Gson body is turned back into text and parsed with org.json. A
                        // missing body becomes the text "null", which does not parse into an
                        // object and ends in the caught JSONException.
                        JSONObject jsonObject = new JSONObject(String.valueOf(response.body()));
                        JSONArray jsonArray = jsonObject.getJSONArray("Single_song");
                        JSONObject song = jsonArray.getJSONObject(0);
                        userRate = Integer.parseInt(song.getString("user_rate"));
                        // For example, user_rate "3" sets the bar to 3 stars and shows the thanks
                        // text, while "0" leaves the bar at its default of 5.
                        if (userRate > 0) {
                            dialogRatingBar.setRating(userRate);
                            rateText.setText(getString(R.string.thanks_for_rating));
                        } else {
                            dialogRatingBar.setRating(5);
                        }
                        // Stores the userRate just fetched, so the song keeps the rating the server
                        // returned for this device.
                        AppState.songList.get(viewPager.getCurrentItem()).setUserRate(String.valueOf(userRate));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                    Log.wtf("Rating", throwable);
                }
            });
        } else {
            // When a rating is already stored, only the thanks text reflects it; the bar is still
            // preset to 5 in this branch.
            if ((Integer.parseInt(AppState.songList.get(viewPager.getCurrentItem()).getUserRate()) != 0) && !AppState.songList.get(viewPager.getCurrentItem()).getUserRate().equals("")) {
                rateText.setText(getString(R.string.thanks_for_rating));
            }
            dialogRatingBar.setRating(5);
        }
        // Submitting needs a non-zero rating and a network connection. The float rating is cut to
        // an int, so 4.0 is sent as "4".
        btnSubmit.setOnClickListener(view -> {
            if (dialogRatingBar.getRating() != 0.0) {
                if (playbackHelper.isNetworkAvailable()) {
                    submitRating(String.valueOf((int) dialogRatingBar.getRating())); // submit rating here
                } else {
                    Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                }
            } else Toast.makeText(this, getString(R.string.select_rating), Toast.LENGTH_SHORT).show();
        });
        btnLater.setOnClickListener(view -> dialog.dismiss());
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }
        );
        // The transparent window background lets the layout's own background shape show, and the
        // enter and exit animation style is set before the dialog is shown.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();
        // After showing, the dialog window is stretched to the full width, while its height still
        // follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Posts the rating for the page shown in the pager, together with this device's id, and keeps
     * a progress dialog on screen while the request runs.
     */
    private void submitRating(String rating) {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();
        String url = "https://fagunkoyel.santaliworld.com/newapi.php?method_name=song_rating&device_id=" + androidId + "&rate=" + rating + "&post_id=" + AppState.songList.get(viewPager.getCurrentItem()).getId();
        Call<JsonObject> call = ApiClient.getClient().rateSong(url);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // The progress dialog is closed as soon as any response arrives, before the reply
                // is parsed.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response.body()));
                    JSONArray jsonArray = jsonObject.getJSONArray("ONLINE_MP3");
                    JSONObject reply = jsonArray.getJSONObject(0);
                    message = reply.getString("MSG");

                    // Song fields and the main rating bar change only when the reply carries
                    // rate_avg; otherwise only the server message is shown.
                    if (reply.has("rate_avg")) {
                        avgRate = reply.getString("rate_avg");
                        AppState.songList.get(viewPager.getCurrentItem()).setRateAvg(String.valueOf(avgRate));
                        AppState.songList.get(viewPager.getCurrentItem()).setUserRate(String.valueOf(Integer.parseInt(AppState.songList.get(viewPager.getCurrentItem()).getUserRate() + "1")));
                        AppState.songList.get(viewPager.getCurrentItem()).setRateAvg(String.valueOf(rating));
                        // The average is parsed as a float, so a reply of "3.5" shows three and a
                        // half stars on the player's bar.
                        ratingBar.setRating(Float.parseFloat(avgRate));
                    }

                    Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
                       // The rating dialog closes only after a reply that parses; a reply that
                       // fails to parse leaves it open.
                       dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                Log.wtf("Rating", "Load Rating Failed");
                Toast.makeText(BaseActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * This flips AppState.repeatOne and shows it through the repeat icon. The flag is
     * the only state this method changes.
     */
    public void toggleRepeat() {
        if (AppState.repeatOne) {
            AppState.repeatOne = false;
            musicRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_white));
        } else {
            AppState.repeatOne = true;
            musicRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_white));
        }

    }

    /**
     * Flips AppState.shuffleEnabled and shows the new state through the icon's tint: the primary
     * colour when on, white when off.
     */
    public void toggleShuffle() {
        if (AppState.shuffleEnabled) {
            AppState.shuffleEnabled = false;
            musicShuffle.setColorFilter(androidx.core.content.ContextCompat.getColor(BaseActivity.this, R.color.white));
        } else {
            AppState.shuffleEnabled = true;
            musicShuffle.setColorFilter(androidx.core.content.ContextCompat.getColor(BaseActivity.this, R.color.colorPrimary));
        }
    }

    /**
     * Opens a bottom sheet with the title and the HTML description of the song at
     * AppState.currentIndex, which is the playing song and not necessarily the page shown in the
     * pager.
     */
    public void showDescription() {
        View sheetView = this.getLayoutInflater().inflate(R.layout.layout_desc, null);
        descDialog = new BottomSheetDialog(this);
        descDialog.setContentView(sheetView);
        // design_bottom_sheet is the Material container that hosts the sheet's content; clearing
        // its background lets the inflated layout's own background show.
        descDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        descDialog.show();
        Button closeButton = (AppCompatButton)descDialog.findViewById(R.id.button_detail_close);
        TextView titleView = (TextView)descDialog.findViewById(R.id.tv_desc_title);
        titleView.setText(AppState.songList.get(AppState.currentIndex).getMp3Title());
        closeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                BaseActivity.this.descDialog.dismiss();
            }
        });
        WebView webView = (WebView)descDialog.findViewById(R.id.webView_bottom);
        // The description is placed unchanged inside a minimal HTML page whose style forces black,
        // left-aligned text.
        String html = "<html><head><style> body{color: #000 !important;text-align:left}</style></head><body>" + AppState.songList.get(AppState.currentIndex).getMp3Description() + "</body></html>";
        // The content is loaded as HTML, with UTF-8 given both in the MIME type and as the
        // encoding.
        webView.loadDataWithBaseURL("blarg://ignored", html, "text/html;charset=UTF-8", "utf-8", "");
    }

    /**
     * Both favourite icons in the full header are always set together, so they never show
     * different states.
     */
    public void updateFavouriteIcon(@NonNull Boolean favourite) {
        if (favourite) {
            maxFav.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_white));
            maxFav2.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_white));
        } else {
            maxFav.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_border_white));
            maxFav2.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_border_white));
        }

    }

    /**
     * false pauses both spin animations. true either resumes them, or, while coverSpinning is
     * false, clears the old cover's animation, builds fresh animations and starts them on the
     * current page's cover and on the mini cover. Any exception, such as a missing page for the
     * current index, is only printed.
     */
    public void updateSpinState(@NonNull Boolean value) {
        try {
            if (!value) {
                coverAnimation.pause();
                miniCoverAnimation.pause();
            } else {
                // playNext, playPrevious and the page play button reset coverSpinning, so the next
                // call attaches new animations to the cover of the new song.
                if (!coverSpinning) {
                    coverSpinning = true;
                    if (currentCover != null) {
                        currentCover.setAnimation(null);
                    }

                    View page = BaseActivity.this.viewPager.findViewWithTag("myview" + AppState.currentIndex);
                    createCoverAnimation();
                    currentCover = (RoundedImageView)page.findViewById(R.id.image);
                    currentCover.startAnimation(coverAnimation);
                    createMiniCoverAnimation();
                    minSongImage.startAnimation(miniCoverAnimation);
                } else {
                    coverAnimation.resume();
                    miniCoverAnimation.resume();
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * false shows the play icons and true the pause icons. The progress refresh afterwards also
     * restarts the once-a-second polling when playback is running.
     */
    public void updatePlayIcon(Boolean value) {
        if (!value) {
            musicPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_circle_outline_white));
            minPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white));
        } else {
            musicPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_circle_outline_white));
            minPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white));
        }
        updateProgress();
    }

    /**
     * AppState.onlineQueue selects between remote song art and local art. For local songs,
     * AppState.downloadsQueue treats the thumbnail field as a file path; otherwise it is an album id.
     */
    public void updateSongUi(@NonNull Song song, @NonNull String pageName) {
        // Brings every part of the player in line with the given song: texts, rating, position
        // count, duration, favourite icon, cover images, which controls are visible, and the
        // pager's adapter and page. pageName is not read.
        minTitle.setText(song.getMp3Title());
        minArtist.setText(song.getMp3Artist());
        maxTitle.setText(song.getMp3Title());
        maxArtist.setText(song.getMp3Artist());
        ratingBar.setRating(Integer.parseInt(song.getRateAvg()));
        musicTitle.setText(song.getMp3Title());
        musicArtist.setText(song.getMp3Artist());

        // AppState.currentIndex + 1 is added as numbers before the string concatenation, so index
        // 2 in a queue of 10 shows "3/10".
        this.songCount.setText(AppState.currentIndex + 1 + "/" + AppState.songList.size());
        totalTime.setText(song.getMp3Duration());

        // The favourite icon reflects the local SongDatabase, not the server.
        updateFavouriteIcon(songDb.isFavourite(song.getId()));

        if (AppState.onlineQueue) {
            // For streamed songs the small thumbnail URL fills the mini cover, and the big one is
            // blurred (radius 100, sampling 1) into the full-screen background.
            RequestCreator request = com.squareup.picasso.Picasso.get().load(song.getMp3ThumbnailSmall());
            request.placeholder(R.drawable.placeholder_song);
            request.into(minSongImage);
            request = com.squareup.picasso.Picasso.get().load(song.getMp3ThumbnailBig());
            request.placeholder(R.drawable.bg);
            request.transform(new jp.wasabeef.picasso.transformations.BlurTransformation(this.getApplicationContext(), 100, 1));
            request.into(musicBg);
            // ratingBar's visibility marks which mode was last drawn: the online-only controls are
            // restored only when they were hidden by a local song before.
            if (ratingBar.getVisibility() == View.GONE) {
                ratingBar.setVisibility(View.VISIBLE);
                maxFav.setVisibility(View.VISIBLE);
                maxFav2.setVisibility(View.VISIBLE);
                musicRate.setVisibility(View.VISIBLE);
                musicAdd2Playlist.setVisibility(View.VISIBLE);
            }
                // Checked on every update, so the download button follows AppState.songDownloadOn
                // even when the online controls were already visible.
                if(AppState.songDownloadOn){
                    downloadButton.setVisibility(View.VISIBLE);
                }else{
                    downloadButton.setVisibility(View.GONE);
                }

        } else {
            Uri imageUri;
            // Downloaded songs keep a file path in the thumbnail field. Other local songs keep an
            // album id there, which is parsed to an int and turned into an album-art Uri.
            if (AppState.downloadsQueue) {
                musicAdd2Playlist.setVisibility(View.GONE);
                imageUri = Uri.fromFile(new File(song.getMp3ThumbnailBig()));

            } else {
                musicAdd2Playlist.setVisibility(View.VISIBLE);
                imageUri = playbackHelper.getAlbumArtUri(Integer.parseInt(song.getMp3ThumbnailBig()));
            }

            // Both the mini cover and the blurred background load the same local Uri, with
            // different placeholders.
            RequestCreator request = com.squareup.picasso.Picasso.get().load(imageUri);
            request.placeholder(R.drawable.placeholder_song);
            request.into(minSongImage);
            request = com.squareup.picasso.Picasso.get().load(imageUri);
            request.placeholder(R.drawable.bg);
            request.transform(new jp.wasabeef.picasso.transformations.BlurTransformation(this.getApplicationContext(), 100, 1));
            request.into(musicBg);
            // Rating, favourite and download apply only to streamed songs, so they are hidden for
            // a local queue.
            if (ratingBar.getVisibility() == View.VISIBLE) {
                ratingBar.setVisibility(View.GONE);
                maxFav.setVisibility(View.GONE);
                maxFav2.setVisibility(View.GONE);
                musicRate.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
            }
        }

        if ((this.viewPager.getAdapter() == null) || AppState.queueReplaced || !AppState.queueKey.equals(this.myPagerAdapter.getCachedKey())) {
            this.viewPager.setAdapter(myPagerAdapter);
            // queueReplaced is cleared once the adapter is rebuilt, so the next update keeps the
            // existing pages.
            AppState.queueReplaced = false;
        }

        try {
            // Same retry as in the panel listener: if the pager rejects the move because the list
            // changed, the adapter is notified and the move is made again.
            this.viewPager.setCurrentItem(AppState.currentIndex);
        } catch (Exception exception) {
            this.myPagerAdapter.notifyDataSetChanged();
            this.viewPager.setCurrentItem(AppState.currentIndex);
        }
    }
    /**
     * Used when a page is swiped. The count comes from the pager's position rather than
     * AppState.currentIndex, so it shows the previewed song's place in the queue.
     */
    public void updateSongInfo(@NonNull Song song) {
        ratingBar.setRating(Integer.parseInt(song.getRateAvg()));
        musicArtist.setText(song.getMp3Artist());
        musicTitle.setText(song.getMp3Title());
        songCount.setText(viewPager.getCurrentItem() + 1 + "/" + AppState.songList.size());
    }
    
    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it returns false
     * right away, and the action has to be repeated after the user answers the request.
     */
    public Boolean checkStoragePermission() {
        // On API 23 and above, permission is requested with code 1, which is handled in
        // onRequestPermissionsResult.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // READ_PHONE_STATE is asked for in the same request; the request is made only on
                // API 23 and up, where runtime permissions exist.
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"}, 1);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends the signed-in user id and the playing song's id to the server. The reply's "fav" flag
     * then decides whether the song is added to or removed from the local favourites.
     */
    public void toggleFavourite() {
        String songId = AppState.songList.get(AppState.currentIndex).getId();
        if (playbackHelper.isNetworkAvailable()) {
            String url = "https://fagunkoyel.santaliworld.com/newapi.php?method_name=user_favourite_songs&user_id=" + userSession.getUserId() + "&song_ids=" + songId;
            Call<JsonObject> call = ApiClient.getClient().toggleFavourite(url);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    try {
                        JSONObject jsonObject = new JSONObject(String.valueOf(response.body()));
                        JSONArray jsonArray = jsonObject.getJSONArray("ONLINE_MP3");
                        JSONObject reply = jsonArray.getJSONObject(0);
                        message = reply.getString("msg");
                        // For example, "1" adds the song to the local favourites and fills the
                        // icons, while "0" removes it and clears them.
                        favFlag = Integer.parseInt(reply.getString("fav"));

                        applyFavourite(message, favFlag);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                    Log.wtf("Favourite Error", throwable);
                }
            });

        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows the server message and mirrors the server's state into SongDatabase and the icons. The
     * song is looked up by AppState.currentIndex when the reply arrives.
     */
    private void applyFavourite(String message, int favFlag) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        if (favFlag == 0) {
            songDb.removeFromFavourite(AppState.songList.get(AppState.currentIndex).getId());
            updateFavouriteIcon(false);
        } else {
            songDb.addToFavourite(AppState.songList.get(AppState.currentIndex));
            updateFavouriteIcon(true);
        }

    }

    /**
     * true shows the loading overlay in place of the play button and disables the controls. false
     * hides the overlay and always shows the pause icons, because updatePlayIcon receives
     * !buffering, which is true here.
     */
    public void setBufferingState(Boolean buffering) {
        if (buffering) {
            loadingLayout.setVisibility(View.VISIBLE);
            musicPlay.setVisibility(View.INVISIBLE);
        } else {
            loadingLayout.setVisibility(View.INVISIBLE);
            musicPlay.setVisibility(View.VISIBLE);
            updatePlayIcon(!buffering);
        }

        // Next, previous, mini play, download and the seek bar stay disabled while buffering, so
        // no command or seek is sent for a track that is still loading.
        musicNext.setEnabled(!buffering);
        musicPrevious.setEnabled(!buffering);
        minNext.setEnabled(!buffering);
        downloadButton.setEnabled(!buffering);
        minPlay.setEnabled(!buffering);
        musicSeekBar.setEnabled(!buffering);
    }

    /**
     * Sticky and delivered on the main thread, so the last buffering or play state is applied
     * again each time the activity registers.
     */
    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void onBufferChange(ToggleOption option) {
        // The label chooses the target: "buffer" drives the loading overlay, and any other label
        // is treated as the play or pause state. For example, label "buffer" with true shows the
        // overlay, and another label with false shows the play icons.
        boolean isBuffer = option.label.equals("buffer");
        Boolean state = option.enabled;
        if (isBuffer) {
            this.setBufferingState(state);
        } else {
            this.updatePlayIcon(state);
        }

    }

    public void onClick(View view) {

        String errorText;
        switch (view.getId()) {
            case R.id.iv_max_fav:
            case R.id.iv_max_fav2:
                // The favourite buttons act only for a streamed queue; with a local queue that
                // isn't empty they do nothing.
                if (AppState.songList.size() > 0) {
                    if (AppState.onlineQueue) {
                        playbackHelper.animateHeartButton(view);
                        // The heart is animated and its selection toggled before the server
                        // answers. ivLike is set to the same state, and a user who isn't signed in
                        // is sent to the login screen with CLEAR_TOP.
                        view.setSelected(!view.isSelected());
                        findViewById(R.id.ivLike).setSelected(view.isSelected());
                        if (AppState.signedIn) {
                            toggleFavourite();
                        } else {
                            Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("from", "");
                            startActivity(intent);
                        }

                    }
                } else {
                    errorText = this.getResources().getString(R.string.err_no_songs_selected);
                    Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_max_option:
                showOptionsMenu();
                break;
            case R.id.iv_min_next:
            case R.id.iv_music_next:
                playNext();
                break;
            case R.id.iv_min_play:
            case R.id.iv_music_play:
                togglePlay();
                break;
            case R.id.iv_music_add2playlist:
                if (AppState.songList.size() > 0) {
                    playbackHelper.showAddToPlaylist(AppState.songList.get(viewPager.getCurrentItem()), AppState.onlineQueue);
                } else {
                    errorText = this.getResources().getString(R.string.err_no_songs_selected);
                    Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_music_download:
                // Downloads target the page shown in the pager. Devices below Android 10 (Q) use
                // downloadSong and later ones use downloadSongScoped.
                if (checkStoragePermission()) {
                    if (AppState.songList.size() > 0) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            Log.wtf("Build Version less than Q = ", String.valueOf(Build.VERSION.SDK_INT));
                            playbackHelper.downloadSong(AppState.songList.get(viewPager.getCurrentItem()));
                        } else {
                            Log.wtf("Build Version gater than equal to Q = ", String.valueOf(Build.VERSION.SDK_INT));
                            playbackHelper.downloadSongScoped(AppState.songList.get(viewPager.getCurrentItem()));
                        }
                    } else {
                        errorText = this.getString(R.string.err_no_songs_selected);
                        Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    this.checkStoragePermission();
                }
                break;
            case R.id.iv_music_previous:
                playPrevious();
                break;
            case R.id.iv_music_rate:
                // The rating dialog reads the pager's song, so it is opened only for a non-empty
                // queue.
                if(AppState.songList.size()>0) {
                    createRatingDialog();
                }
                break;
            case R.id.iv_music_repeat:
                toggleRepeat();
                break;
            case R.id.iv_music_share:
                shareSong();
                break;
            case R.id.iv_music_shuffle:
                toggleShuffle();
                break;
            case R.id.iv_music_volume:
                showVolumePopup();
        }
    }

    /**
     * Shares the song shown in the pager, or shows an error toast when the queue is empty.
     */
    private void shareSong(){
        if (AppState.songList.size() > 0) {
            // Streamed or downloaded songs are shared as a text link. Other local songs are shared as
            // an audio stream, which first requires storage permission.
            if (AppState.onlineQueue || AppState.downloadsQueue) {
                Intent textIntent = new Intent("android.intent.action.SEND");
                textIntent.setType("text/plain");
                textIntent.putExtra("android.intent.extra.SUBJECT", this.getResources().getString(R.string.share_song));
                // The text names the song and the app and ends with a store link built from this
                // app's package name.
                textIntent.putExtra("android.intent.extra.TEXT", this.getResources().getString(R.string.listening) + " - " + AppState.songList.get(this.viewPager.getCurrentItem()).getMp3Title() + "\n\nvia " + this.getResources().getString(R.string.app_name) + " - http://play.google.com/store/apps/details?id=" + this.getPackageName());
                startActivity(Intent.createChooser(textIntent, this.getResources().getString(R.string.share_song)));
            } else {
                // Returns quietly when permission is missing; the request has already been made by
                // checkStoragePermission.
                if (!this.checkStoragePermission()) {
                    return;
                }

                Intent audioIntent = new Intent("android.intent.action.SEND");
                audioIntent.setType("audio/mp3");
                // The song's URL string is parsed into the stream Uri attached to the share
                // intent.
                audioIntent.putExtra("android.intent.extra.STREAM", Uri.parse(AppState.songList.get(this.viewPager.getCurrentItem()).getMp3Url()));
                audioIntent.putExtra("android.intent.extra.TEXT", this.getResources().getString(R.string.listening) + " - " + AppState.songList.get(this.viewPager.getCurrentItem()).getMp3Title() + "\n\nvia " + this.getResources().getString(R.string.app_name) + " - http://play.google.com/store/apps/details?id=" + this.getPackageName());
                this.startActivity(Intent.createChooser(audioIntent, this.getResources().getString(R.string.share_song)));
            }
        } else {
            String errorText = this.getResources().getString(R.string.err_no_songs_selected);
            Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shows a vertical bar above the volume icon that controls the music stream. Its range is the
     * stream's maximum, it starts at the current level, and every change is applied at once with
     * flags 0, so no system volume panel appears.
     */
    private void showVolumePopup(){
        final com.labo.kaji.relativepopupwindow.RelativePopupWindow volumePopup = new com.labo.kaji.relativepopupwindow.RelativePopupWindow(this);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_dailog_volume, null);
        ImageView volumeLowIcon = popupView.findViewById(R.id.iv1);
        ImageView volumeHighIcon = popupView.findViewById(R.id.iv2);
        volumeLowIcon.setColorFilter(Color.BLACK);
        volumeHighIcon.setColorFilter(Color.BLACK);

        VerticalSeekBar seekBarVolume = (VerticalSeekBar)popupView.findViewById(R.id.seekbar_volume);
        int thumbColor = androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent);
        int progressColor = androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary);
        seekBarVolume.getThumb().setColorFilter(thumbColor, PorterDuff.Mode.SRC_IN);
        seekBarVolume.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            public void onStartTrackingTouch(@NonNull SeekBar seekBar) {
            }

            public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
            }
        });
        // Being focusable with a non-null background lets the popup close on a touch outside it or
        // on back.
        volumePopup.setFocusable(true);
        volumePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        volumePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        volumePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        volumePopup.setContentView(popupView);
        volumePopup.showOnAnchor(musicVolume, RelativePopupWindow.VerticalPosition.ABOVE, RelativePopupWindow.HorizontalPosition.CENTER);
    }
    
    /**
     * Only the first result is checked, which for request code 1 is WRITE_EXTERNAL_STORAGE. A
     * denial only shows a toast, and the action that asked has to be repeated.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                Toast.makeText(BaseActivity.this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void onSongChange(Song song) {
        // Runs for every song change and once on registration from the sticky event. It re-points
        // AppState.currentActivity at this activity before the service refresh.
        this.updateSongUi(song, "home");
        AppState.currentActivity = this;
        // The player state is refreshed after the activity field is set, and the spin follows
        // whether the service reports playing.
        PlayerService.refreshPlayerState();
        updateSpinState(PlayerService.isPlaying());
    }

    protected void onPause() {
        // Stops the polling; it starts again only when updateProgress is next called while the
        // player is set to play.
        handler.removeCallbacks(seekUpdater);
        super.onPause();
    }

    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void onViewPagerChanged(MediaGroup mediaGroup) {
        // Tells the pager the queue has changed and updates the count. The sticky event is then
        // removed so it isn't delivered again on the next registration.
        myPagerAdapter.notifyDataSetChanged();
        songCount.setText(AppState.currentIndex + 1 + "/" + AppState.songList.size());
        EventBus.getBus().removeStickyEvent(mediaGroup);
    }

    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The home button acts as back; the search item is consumed without doing
                // anything.
                onBackPressed();
                return true;
            case R.id.menu_search_home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onStart() {
        super.onStart();
        // Registering in onStart redelivers the last sticky Song, ToggleOption and MediaGroup, so
        // the screen catches up with playback each time it becomes visible.
        EventBus.getBus().register(this);
    }

    public void onStop() {
        // Unregistered before super.onStop, so no events reach the views while the activity is
        // stopped.
        EventBus.getBus().unregister(this);
        super.onStop();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The headset hook key is consumed here
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK ? true : super.onKeyDown(keyCode, event);
    }

    
     /**
      * One page per queued song, read live from AppState.songList. Each page is tagged "myview"
      * plus its position so other methods can find it with findViewWithTag.
      */
     private class SongPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private LayoutInflater inflater = getLayoutInflater();
        private String cachedKey = "";

        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object returned by instantiateItem is the page view itself, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        public int getCount() {
            // The count comes straight from the shared list, so any change to it must be followed
            // by notifyDataSetChanged before the pager lays out again.
            return AppState.songList.size();
        }

        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final int thisPosition = position;
            View page = this.inflater.inflate(R.layout.layout_viewpager, container, false);
            RoundedImageView coverImage = (RoundedImageView)page.findViewById(R.id.image);
            ImageView playButton = (ImageView)page.findViewById(R.id.iv_vp_play);
            ProgressBar loadingIndicator = (ProgressBar)page.findViewById(R.id.loading);
            // Records the token seen when a page was made; the adapter is rebuilt when
            // AppState.queueKey later differs.
            this.cachedKey = AppState.queueKey;
            // The page of the playing song has no play button; any other page offers one to start
            // its song.
            if (AppState.currentIndex == position) {
                playButton.setVisibility(View.GONE);
            }
            if (AppState.onlineQueue) {

                // Streamed covers are resized to 300x300 with a CD placeholder, and the page's
                // spinner is hidden whether the load succeeds or fails.
                RequestCreator onlineRequest = com.squareup.picasso.Picasso.get().load(AppState.songList.get(position).getMp3ThumbnailBig());
                onlineRequest.resize(300,300);
                onlineRequest.placeholder(R.drawable.cd);
                onlineRequest.into(coverImage, new com.squareup.picasso.Callback() {
                    public void onError(@NonNull Exception exception) {
                        loadingIndicator.setVisibility(View.GONE);
                    }

                    public void onSuccess() {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                });
            } else {
                Uri imageUri ;
                if (AppState.downloadsQueue) {
                    // Local covers use the same rule as updateSongUi: a file path for downloads,
                    // otherwise an album id parsed into an album-art Uri.
                    imageUri = Uri.fromFile(new File(AppState.songList.get(position).getMp3ThumbnailBig()));
                } else {
                    imageUri = playbackHelper.getAlbumArtUri(Integer.parseInt(AppState.songList.get(position).getMp3ThumbnailBig()));
                }

                RequestCreator localRequest = com.squareup.picasso.Picasso.get().load(imageUri);
                localRequest.placeholder(R.drawable.placeholder_song);
                localRequest.into(coverImage);
                // Local loads hide the spinner at once, without waiting for Picasso.
                loadingIndicator.setVisibility(View.GONE);
            }

            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Takes the pager's current page, not this page's position, as the new current
                    // index. It resets the spin so the new cover starts turning, then sends a play
                    // command unless a streamed queue has no network.
                    AppState.currentIndex = BaseActivity.this.viewPager.getCurrentItem();
                    coverSpinning = false;
                    if (AppState.onlineQueue && !playbackHelper.isNetworkAvailable()) {
                        Toast.makeText(BaseActivity.this, BaseActivity.this.getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(BaseActivity.this, PlayerService.class);
                        intent.setAction("action.ACTION_PLAY");
                        startService(intent);
                        playButton.setVisibility(View.GONE);
                    }
                }
            });
            // Each time page 0 is built it becomes currentCover and the spin is reset, so the next
            // updateSpinState(true) starts fresh.
            if (thisPosition == 0) {
                coverSpinning = false;
                currentCover = coverImage;
            }

            page.setTag("myview" + thisPosition);
            // Pages are added at child index 0; the pager locates them by the object returned
            // here, not by child order.
            container.addView(page, 0);
            return page;
        }

        public boolean isViewFromObject(View view, Object object) {
            // A view belongs to the item it was returned for, since the page view is its own key.
            return view.equals(object);
        }

        String getCachedKey() {
            return cachedKey;
        }
    }

    public  void createCoverAnimation() {
        if (this.coverAnimation != null) {
            // The previous animation is cancelled before it is replaced, so no old rotation keeps
            // running on a cover.
            this.coverAnimation.cancel();
        }

        // A full turn about the view's centre.
        this.coverAnimation = new SpinAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        // The period of one turn is taken from AppState.coverSpinMillis and used as milliseconds.
        this.coverAnimation.setDuration(AppState.coverSpinMillis);
        // Repeats without end, and the linear interpolator keeps the speed constant with no
        // slow-down between turns.
        this.coverAnimation.setRepeatCount(Animation.INFINITE);
        this.coverAnimation.setInterpolator(new LinearInterpolator());
    }

    public void createMiniCoverAnimation() {
        if (this.miniCoverAnimation != null) {
            this.miniCoverAnimation.cancel();
        }

        // Same spin as the main cover, but a separate instance, so the mini cover can be started
        // and paused on its own view.
        this.miniCoverAnimation = new SpinAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        this.miniCoverAnimation.setDuration(AppState.coverSpinMillis);
        this.miniCoverAnimation.setRepeatCount(Animation.INFINITE);
        this.miniCoverAnimation.setInterpolator(new LinearInterpolator());
    }
    /**
     * Needs a non-empty queue, and a network connection for a streamed one. The spin is reset so
     * the next song's cover starts turning, then the service is told to move on.
     */
    public void playNext() {
        String message;
        if (AppState.songList.size() > 0) {
            if (AppState.onlineQueue && !playbackHelper.isNetworkAvailable()) {
                message = this.getResources().getString(R.string.err_internet_not_conn);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return;
            }

            coverSpinning = false;
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("action.ACTION_NEXT");
            this.startService(intent);
        } else {
            message = this.getResources().getString(R.string.err_no_songs_selected);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void togglePlay() {
        String message;
        if (AppState.songList.size() > 0) {
            Intent intent;
            // When AppState.songLoaded is set, the service receives a toggle command even while
            // offline. Otherwise a play command is sent, which needs network for streamed songs.
            if (AppState.songLoaded) {
                intent = new Intent(this, PlayerService.class);
                intent.setAction("action.ACTION_TOGGLE");
                this.startService(intent);
            } else if (AppState.onlineQueue && !playbackHelper.isNetworkAvailable()) {
                message = this.getResources().getString(R.string.err_internet_not_conn);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else {
                intent = new Intent(this, PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                this.startService(intent);
            }
        } else {
            message = this.getResources().getString(R.string.err_no_songs_selected);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Mirrors playNext with the previous-track command and the same checks.
     */
    public  void playPrevious() {
        String message;
        if (AppState.songList.size() > 0) {
            if (AppState.onlineQueue && !playbackHelper.isNetworkAvailable()) {
                message = this.getResources().getString(R.string.err_internet_not_conn);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return;
            }

            coverSpinning = false;
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction("action.ACTION_PREVIOUS");
            this.startService(intent);
        } else {
            message = this.getResources().getString(R.string.err_no_songs_selected);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both seek bars show the current position as a percentage of the song's parsed duration, the
     * full bar also shows the buffered percentage, and the time label shows the position. Any
     * exception, such as an out-of-range index on an empty queue, is printed and polling stops
     * until the next call.
     */
    public void updateProgress() {
        try {
            minSeekBar.setProgress(this.playbackHelper.getProgressPercentage(PlayerService.player.getCurrentPosition(), this.playbackHelper.parseDuration(AppState.songList.get(AppState.currentIndex).getMp3Duration())));
            this.musicSeekBar.setProgress(this.playbackHelper.getProgressPercentage(PlayerService.player.getCurrentPosition(), this.playbackHelper.parseDuration(AppState.songList.get(AppState.currentIndex).getMp3Duration())));
            this.musicTime.setText(this.playbackHelper.milliSecondsToTimer(PlayerService.player.getCurrentPosition()));
            this.musicSeekBar.setSecondaryProgress(PlayerService.player.getBufferedPercentage());
            // Keep refreshing the progress once a second while playing
            if (PlayerService.player.getPlayWhenReady()&&AppState.mainActivityOpen) {
                // Removing the callback before posting keeps at most one pending update, however
                // often updateProgress is called.
                this.handler.removeCallbacks(this.seekUpdater);
                this.handler.postDelayed(this.seekUpdater, 1000L);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
