/*
 * Exercises the playlist manager service by starting it with action intents and collecting each
 * broadcast it sends through LocalBroadcastManager. Every test begins with the manager's static
 * current playlist cleared. It then saves, loads, expands or cancels, and checks the broadcast's
 * action and extras, the stored status and the files in the app's private storage. The send helper
 * clears the collected list, starts the service and waits through AppHost for a broadcast, so each
 * call sees the results of its own request. The last test runs the player screen against a saved
 * copy and its refresh action.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio254884_PlaylistManager.getPrefix();
    /**
     * Extra keys are this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.";
    /**
     * One day in milliseconds, passed as the maximum age with each load.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp in arrival order, and cleared by send.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        // The manager's playlist is static and outlives a test in Robolectric's sandbox.
        Audio254884_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Listens for every result broadcast the tests check. The default category is added
        // because an intent matches a filter only if the filter holds all of the intent's
        // categories.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void saveThenLoadBringsBackAnEqualPlaylist() {
        Playlist saved = playlist("Saved", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // A non-default current index and shuffle order make the round trip cover those fields
        // too.
        saved.setCurrentIndex(1);
        saved.shuffleOrder = Arrays.asList(1, 0);
        save(saved, "list.json");
        // Clearing the current playlist means the later getCurrentPlaylist can only come from the
        // loaded file.
        Audio254884_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = send(Audio254884_PlaylistManager.createLoadIntent(app, "list.json"), "PLAYLIST_LOADED");
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist copy = Audio254884_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, copy);
        // fields covers every public field plus the current index and shuffle order, so the load
        // must restore them all.
        assertEquals(fields(saved), fields(copy));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void staleMissingAndUnreadableCopiesAndAnEmptyNameAreNotLoaded() throws Exception {
        save(playlist("Saved", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF), "list.json");
        Audio254884_PlaylistManager.setCurrentPlaylist(null);
        File file = app.getFileStreamPath("list.json");
        JSONObject json = new JSONObject(text("list.json"));
        // One timestamp is a day and a minute old and the other a minute in the future; with a
        // one-day maximum age, both must be reported STALE.
        for (long savedAt : new long[]{System.currentTimeMillis() - DAY - 60000, System.currentTimeMillis() + 60000}) {
            json.put("timestamp", savedAt);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertNotLoaded("list.json", PlaylistStatus.STALE);
        }
        assertNotLoaded("missing.json", PlaylistStatus.NOT_FOUND);
        // Truncated JSON makes the read fail with ERROR_LOADING rather than NOT_FOUND.
        Files.write(file.toPath(), "{\"id\": \"garbage".getBytes(StandardCharsets.UTF_8));
        assertNotLoaded("list.json", PlaylistStatus.ERROR_LOADING);
        // An empty file name gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED and leaves no
        // current playlist.
        Intent error = send(load("", DAY), "ERROR");
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio254884_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistFromTheArraysAndSavesIt() {
        Playlist base = playlist("Base", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Audio254884_PlaylistManager.setCurrentPlaylist(base);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(base);
        Intent expanded = send(expand("expanded.json"), "PLAYLIST_EXPANDED");
        assertEquals(base.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio254884_PlaylistManager.getCurrentPlaylist();
        // The player that held the playlist takes the expanded one.
        assertSame(playlist, player.getPlaylist());
        // Only the first six entries, id through annotation, must match the base playlist.
        assertEquals(fields(base).subList(0, 6), fields(playlist).subList(0, 6));
        String[] titles = app.getResources().getStringArray(R.array.Audio254884_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio254884_track_descriptions);
        assertEquals(titles.length, playlist.size());
        // Row 2 of the resource arrays must become a LIVE item with the stream URI, compared with
        // AudioItem's equals.
        assertEquals(new AudioItem("http://localhost:8000/stream", titles[2], descriptions[2], AudioItem.Type.LIVE), playlist.getItem(2));
        // Saving follows the expand broadcast, so the test waits for a second broadcast and
        // expects it to be PLAYLIST_SAVED.
        assertTrue(host.waitFor(() -> broadcasts.size() == 2, 10000));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("expanded.json").exists());
        // Without a current playlist there is nothing to expand.
        Audio254884_PlaylistManager.setCurrentPlaylist(null);
        Intent error = send(expand("expanded.json"), "ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsALoadAlreadyRunning() throws Exception {
        // A named pipe holds the load in its first read until the test writes to it.
        File pipe = app.getFileStreamPath("pipe.json");
        // mkfifo must be available on the test machine; exit code 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // settle returns while the load still blocks on the pipe, so the load runs off the test
        // thread and the status can be read as LOADING below.
        app.startService(load("pipe.json", DAY));
        host.settle();
        // Opening the pipe to write waits until the load has opened it to read.
        try (FileOutputStream writer = new FileOutputStream(pipe)) {
            assertEquals(PlaylistStatus.LOADING, status());
            // CANCEL arrives while the read is blocked. The write then releases the read, and the
            // load ends with CANCELLED_LOADING instead of loading the "{}" written.
            app.startService(intent("CANCEL"));
            host.settle();
            writer.write("{}".getBytes(StandardCharsets.UTF_8));
            assertTrue(host.waitFor(() -> !broadcasts.isEmpty(), 10000));
        }
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void screenAdoptsItsSavedCopyAndRefreshExpandsWithTheSpinner() throws Exception {
        // The id and file name are the ones the screen looks for, so launching finds this saved
        // copy.
        Playlist saved = playlist("Audio254884/playlist_735633_408968_254884", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        save(saved, "Audio254884_playlist.json");
        Audio254884_PlaylistManager.setCurrentPlaylist(null);
        Audio254884 activity = host.launch(Audio254884.class).get();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter appears asynchronously; the wait ends once its tracks equal the saved
        // tracks.
        assertTrue(host.waitFor(() -> recycler.getAdapter() != null && ((TrackAdapter) recycler.getAdapter()).playlist.tracks.equals(saved.tracks), 10000));
        // The stored modes replace those of the file, and the copy is saved again with them.
        Playlist shown = ((TrackAdapter) recycler.getAdapter()).playlist;
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF), Arrays.asList(shown.shuffleMode, shown.repeatMode));
        assertTrue(host.waitFor(() -> status() == PlaylistStatus.SAVED, 10000));
        // The file's SHUFFLE and ALL_TRACKS give way to the screen's stored SEQUENTIAL and OFF,
        // and the rewritten file holds them.
        assertEquals("SEQUENTIAL", new JSONObject(text("Audio254884_playlist.json")).getString("shuffleMode"));

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // There is no action view before refresh, one while expanding (the spinner), and none
        // again once the rows from the arrays are shown.
        assertNull(refresh.getActionView());
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        String[] titles = activity.getResources().getStringArray(R.array.Audio254884_track_titles);
        assertTrue(host.waitFor(() -> recycler.getAdapter().getItemCount() == titles.length, 10000));
        assertEquals(titles[0], ((TrackAdapter) recycler.getAdapter()).playlist.getItem(0).title);
        assertNull(refresh.getActionView());
    }

    /**
     * Two tracks with every field set, in a playlist with every field set.
     */
    private static Playlist playlist(String id, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(id, "Title of " + id);
        builder.creator = "Creator";
        builder.artwork = "art.png";
        builder.description = "Description";
        builder.annotation = "Annotation";
        builder.folder = "sounds";
        builder.ownerClassName = Audio254884.class.getName();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        builder.loadMode = Playlist.Builder.LoadMode.RESOURCES;
        builder.addTracks(new String[]{"one.wav", "http://localhost:8000/two.wav"}, new String[]{"Saved one", "Saved two"},
                new String[]{"First", "Second"}, new String[]{"asset", "file"});
        Playlist playlist = builder.build();
        // Artist, album and year are set on each built item, e.g. artist "Artist of Saved one".
        for (AudioItem item : playlist.tracks) {
            item.artist = "Artist of " + item.title;
            item.album = "Album";
            item.year = "2001";
        }
        return playlist;
    }

    /**
     * The order matters: the first six entries are the ones the expand test compares.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.title, p.creator, p.artwork, p.description, p.annotation, p.folder, p.ownerClassName, p.source,
                p.shuffleMode, p.repeatMode, p.loadMode, p.tracks, p.getCurrentIndex(), p.shuffleOrder);
    }

    /**
     * Save writes the current playlist, so this sets it first. The reply must echo the file name
     * and leave the status at SAVED.
     */
    private void save(Playlist playlist, String filename) {
        Audio254884_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(filename, send(intent("SAVE").putExtra(EXTRA + "FILENAME", filename), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio254884_PlaylistManager.class);
    }

    private PlaylistStatus status() {
        return Audio254884_PlaylistManager.getStatus(app);
    }

    private String text(String filename) throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * maxAge is in milliseconds; every load in this class passes DAY.
     */
    private Intent load(String filename, long maxAge) {
        return intent("LOAD")
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Passes the four resource arrays by id and asks the manager to save to filename after
     * expanding.
     */
    private Intent expand(String filename) {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio254884_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio254884_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio254884_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio254884_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The not-loaded reply must name the status and echo the file name, and the stored status must
     * match it.
     */
    private void assertNotLoaded(String filename, PlaylistStatus status) {
        Intent notLoaded = send(load(filename, DAY), "PLAYLIST_NOT_LOADED");
        assertEquals(status.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(filename, notLoaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(status, status());
    }

    /**
     * Starts the manager with intent and returns the first broadcast it sends, which must be the
     * named one.
     */
    private Intent send(Intent intent, String broadcast) {
        // Clearing first drops broadcasts left from earlier calls, so index 0 is this request's
        // first reply.
        broadcasts.clear();
        app.startService(intent);
        // The reply arrives asynchronously, so this waits through AppHost.waitFor with a limit of
        // 10000 before reading it.
        assertTrue(host.waitFor(() -> !broadcasts.isEmpty(), 10000));
        assertEquals(PREFIX + "broadcast." + broadcast, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }
}
