package app.artistsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.santali.AppRun;
import com.obmetra.santali.MainActivity;
import com.obmetra.santali.R;
import com.obmetra.utils.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubapi.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {

    @Before
    public void setUp() {
        AppRun.startServer();
        AppState.songList.clear();
        AppState.currentIndex = 0;
        AppState.authToken = "";
    }

    @After
    public void tearDown() {
        ApiStubServer.stop();
    }

    @Test
    public void explore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle(3000);
        Toolbar t = main.findViewById(R.id.toolbar_offline_music);
        MenuItem item = t.getMenu().findItem(R.id.menu_search);
        System.out.println("ITEM " + item);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("rimil", true);
        AppRun.settle(3000);
        System.out.println(AppRun.texts(main.getWindow().getDecorView()));
        System.out.println(ApiStubServer.received("song_search"));
    }
}
