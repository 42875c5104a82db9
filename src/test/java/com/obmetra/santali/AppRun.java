package com.obmetra.santali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubapi.ApiStubServer;

/** What the tests and the start class share: the stub server, letting the app run, and reading a screen. */
public final class AppRun {
    private AppRun() {
    }

    /**
     * What the device would do before the app runs: the library content provider that hands Picasso its context
     * (Robolectric creates providers only on request), and the stub API server on a free loopback port, with the
     * app pointed at it.
     */
    public static int startServer() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obmetra.santali.com.squareup.picasso");
        int port = ApiStubServer.start(0);
        System.setProperty("santali.api", "http://127.0.0.1:" + port + "/");
        return port;
    }

    /**
     * The player service, created for the intent as the system would create it. The service's logic is under test,
     * not the audio: the player's own events are kept from it, so that no song ends and the next one starts meanwhile.
     */
    public static ServiceController<PlayerService> player(Intent intent) {
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, intent).create();
        PlayerService.player.removeListener(service.get());
        return service;
    }

    /** Starts the main screen and lets it load; what it started on its way up is not the test's concern. */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(3000);
        while (shadowOf(main).getNextStartedActivity() != null || shadowOf(main).getNextStartedService() != null) {
        }
        return main;
    }

    /** Picks the drawer item of the main screen and lets its screen load. */
    public static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        settle(3000);
    }

    /** The view of the screen that the main screen shows under the tag's string. */
    public static View screen(MainActivity main, int tag) {
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(tag)).getView();
    }

    /** The screen on top of the main screen's stack. */
    public static Fragment top(MainActivity main) {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    /** Lets the app run for the given simulated time, with real time for the server's answers to arrive. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app run as settle does, 100 simulated ms at a time, until the condition holds; fails after 20 s of real
     * time. For waits on the server, whose answers take longer on a busy machine.
     */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("the app did not get there within 20 s");
            }
            settle(100);
        }
    }

    /** The next activity the given one started, created and shown, or null. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible TextViews (buttons included) below the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The first view of that type at or below the view (depth first), or null. */
    public static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Saves a PNG of the view under target/screenshots. */
    public static File screenshot(View root, String name) throws Exception {
        File dir = new File("target/screenshots");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The stub server as startServer() starts it, but answering from a changed copy of its data. */
    public static int startServer(Consumer<JsonObject> change) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/api/data.json"))).getAsJsonObject();
        change.accept(data);
        Path file = Files.createTempFile("stub-data", ".json");
        Files.writeString(file, data.toString());
        System.setProperty(ApiStubServer.DATA_PROPERTY, file.toString());
        try {
            return startServer();
        } finally {
            System.clearProperty(ApiStubServer.DATA_PROPERTY);
            file.toFile().delete();
        }
    }

    /** The "page" parameter of each request of the method the stub server received, in order. */
    public static List<String> pages(String method) {
        List<String> pages = new ArrayList<>();
        for (java.util.Map<String, String> request : ApiStubServer.received(method)) {
            pages.add(request.get("page"));
        }
        return pages;
    }

    /** A finger's tap on a row of a list: down and up on its centre, as the list's touch listeners see it. */
    public static void tap(View row) {
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(500);
    }

    /** The search box of the screen's toolbar menu (the toolbar with the given id), opened as a user opens it. */
    public static SearchView searchView(Activity screen, int toolbarId) {
        Menu menu = ((Toolbar) screen.findViewById(toolbarId)).getMenu();
        menu.findItem(R.id.menu_search).expandActionView();
        return (SearchView) menu.findItem(R.id.menu_search).getActionView();
    }

    /** Scrolls the list down, page after page, until the server gets no further request of that method. */
    public static void scrollToEnd(RecyclerView list, String method) {
        for (int asked = -1; asked != ApiStubServer.received(method).size(); ) {
            asked = ApiStubServer.received(method).size();
            list.scrollBy(0, 5000);
            settle(1000);
        }
    }

    /** The entries of the popup menu shown last (a row's or the player's menu), as the user sees them. */
    public static List<String> popupMenu() {
        android.widget.ListAdapter items = popupList().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((android.view.MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Chooses the entry with that title in the popup menu shown last. */
    public static void choose(String title) {
        android.widget.ListView list = popupList();
        int i = popupMenu().indexOf(title);
        list.performItemClick(null, i, list.getAdapter().getItemId(i));
        settle(500);
    }

    private static android.widget.ListView popupList() {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return find(popup.getContentView(), android.widget.ListView.class);
    }

    /**
     * Points the app at a loopback server that answers every request with this HTTP status and no JSON, as a
     * failing server does; startServer() points it back at the stub server.
     */
    public static void serverAnswers(int status) throws IOException {
        serve(exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    /** Points the app at a loopback server that answers every request with this JSON and status 200. */
    public static void serverReplies(String json) throws IOException {
        byte[] body = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        serve(exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Points the app at a loopback server that answers each request, on a thread of its own, with this handler. */
    public static void serve(com.sun.net.httpserver.HttpHandler handler) throws IOException {
        com.sun.net.httpserver.HttpServer server =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.setProperty("santali.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Points the app at a loopback port where nothing listens, as when the network is down. */
    public static void serverUnreachable() throws IOException {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        System.setProperty("santali.api", "http://127.0.0.1:" + port + "/");
    }
}
