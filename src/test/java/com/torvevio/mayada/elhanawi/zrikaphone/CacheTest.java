package com.torvevio.mayada.elhanawi.zrikaphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.torvevio.mayada.elhanawi.zrikaphone.";
    private static final int REMOTE = 1;
    private final List<Intent> seen = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AppHost host;
    private ActivityController<Audio254884> controller;
    private Audio254884 activity;
    private AudioCacheService cache;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadFromTheScreenPutsTheTrackInTheCache() throws Exception {
        String uri = launchWithRemoteTrackAt(startStreamServer(), "/tone.wav");
        select(12, REMOTE);
        assertTrue(host.waitFor(() -> seen(P + "AudioCache.broadcast.DOWNLOADED", uri), 10000));
        File file = new File(activity.getExternalFilesDir(null), "audio/tone.wav");
        assertEquals(file.getAbsolutePath(), cache.getFilePath(uri));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/tone.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.getItem(uri).pinned);
    }

    @Test
    public void cachedTrackPlaysIsNotFetchedAgainAndIsDeleted() throws Exception {
        String uri = launchWithRemoteTrackAt(startStreamServer(), "/tone.wav");
        AudioService player = host.service(AudioService.class);
        select(11, REMOTE);
        assertTrue(host.waitFor(() -> player.getPlaybackState() == AudioService.PlaybackState.Playing, 10000));
        assertEquals(uri, player.getCurrentItem().uri);
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        select(12, REMOTE);
        assertTrue(host.waitFor(() -> seen(P + "AudioCache.broadcast.ALREADY_IN_CACHE", uri), 5000));
        assertEquals(1, count(P + "AudioCache.broadcast.DOWNLOADING"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        select(19, REMOTE);
        assertTrue(host.waitFor(() -> seen(P + "AudioCache.broadcast.DELETED", uri), 5000));
        assertFalse(file.exists());
        assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
        assertFalse(cache.getItem(uri).pinned);
    }

    @Test
    public void refusedTypeFailedFetchAndCancelLeaveNoFile() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cache-test-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/page.html", ex -> {
            byte[] body = "<html></html>".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 300; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away.
            }
        });
        server.start();
        launchWithRemoteTrackAt(server, "/tone.wav");
        AudioItem track = host.service(AudioService.class).getPlaylist().getItem(REMOTE);
        String base = "http://localhost:" + server.getAddress().getPort();

        for (String[] failing : new String[][]{{"/page.html", "text/html"}, {"/missing.wav", "404"}}) {
            String uri = base + failing[0];
            track.uri = uri;
            select(12, REMOTE);
            assertTrue(uri, host.waitFor(() -> cache.getItem(uri).state == CacheItem.State.ERROR, 10000));
            assertTrue(lastError(), lastError().contains(failing[1]));
            assertNoFile(cache.getFilePath(uri));
        }

        String uri = base + "/slow.wav";
        track.uri = uri;
        select(12, REMOTE);
        assertTrue(host.waitFor(() -> cache.getItem(uri).state == CacheItem.State.DOWNLOADING, 10000));
        select(13, REMOTE);
        assertTrue(host.waitFor(() -> cache.getItem(uri).state == CacheItem.State.CANCELLED, 5000));
        assertNoFile(cache.getFilePath(uri));
    }

    @Test
    public void savedCacheLoadsBackIntoAFreshMap() throws Exception {
        String uri = download();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, activity, AudioCacheService.class);
        activity.startService(save.putExtra(P + "extra.FILENAME", "copy.dat"));
        assertTrue(host.waitFor(() -> seen(P + "AudioCache.broadcast.SAVED", "copy.dat"), 5000));
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, activity, AudioCacheService.class);
        activity.startService(load.putExtra(P + "extra.FILENAME", "copy.dat"));
        assertTrue(host.waitFor(() -> AudioCacheService.getCache("copy.dat") != cache.cache, 5000));
        CacheItem loaded = AudioCacheService.getCache("copy.dat").getItem(uri);
        assertEquals(CacheItem.State.DOWNLOADED, loaded.state);
        assertTrue(loaded.pinned);
        assertEquals(cache.getFilePath(uri), loaded.filename);
    }

    @Test
    public void activityCacheFileIsMergedIntoTheSharedCacheAndDeleted() throws Exception {
        host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        AudioCacheMap old = new AudioCacheMap(null);
        String uri = "http://localhost:1/old.wav";
        old.setFilePath(uri, "/sdcard/old.wav");
        old.setStatus(uri, CacheItem.State.DOWNLOADED);
        old.setPinned(uri, true);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio254884_cache.dat", Context.MODE_PRIVATE))) {
            old.write(out);
        }
        activity = host.launch(Audio254884.class).get();
        cache = host.service(AudioCacheService.class);
        File merged = app.getFileStreamPath("Audio254884_cache.dat");
        assertTrue(host.waitFor(() -> cache.hasItem(uri) && !merged.exists(), 5000));
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertSame(cache.cache, AudioCacheService.getCache("audio_cache.dat"));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        assertEquals("/sdcard/old.wav", cache.getFilePath(uri));
        assertTrue(cache.getItem(uri).pinned);
        assertTrue(AudioCacheService.isNotFound(app, "Audio254884_cache.dat"));
    }

    @Test
    public void syncOnReconnectPinsAnExistingFileAndUnpinsAMissingOne() throws Exception {
        // Robolectric reports external storage as removed while it hands out its folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uri = download();
        cache.setPinned(uri, false);
        controller.pause().stop().restart().resume();
        assertTrue(host.waitFor(() -> cache.getItem(uri).pinned, 5000));
        assertTrue(new File(cache.getFilePath(uri)).delete());
        controller.pause().stop().restart().resume();
        assertTrue(host.waitFor(() -> !cache.getItem(uri).pinned, 5000));
    }

    private HttpServer startStreamServer() throws IOException {
        server = StreamServer.start(0, new File("src/main/assets"));
        return server;
    }

    /**
     * Launches the screen, listens to the cache's broadcasts and points the remote track at the
     * given server; returns the track's new URI.
     */
    private String launchWithRemoteTrackAt(HttpServer at, String path) {
        host = new AppHost();
        controller = host.launch(Audio254884.class);
        activity = controller.get();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        AudioItem track = host.service(AudioService.class).getPlaylist().getItem(REMOTE);
        track.uri = track.uri.replaceFirst("//localhost:\\d+/.*", "//localhost:" + at.getAddress().getPort() + path);
        return track.uri;
    }

    private String download() throws IOException {
        String uri = launchWithRemoteTrackAt(startStreamServer(), "/tone.wav");
        select(12, REMOTE);
        assertTrue(host.waitFor(() -> cache.getItem(uri).state == CacheItem.State.DOWNLOADED, 10000));
        return uri;
    }

    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private boolean seen(String action, String key) {
        for (Intent intent : seen) {
            if (action.equals(intent.getAction()) && (key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                return true;
            }
        }
        return false;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : seen) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /**
     * The message of the latest cache ERROR broadcast.
     */
    private String lastError() {
        String message = null;
        for (Intent intent : seen) {
            if ((P + "AudioCache.broadcast.ERROR").equals(intent.getAction())) {
                message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
        }
        return String.valueOf(message);
    }

    private static void assertNoFile(String path) {
        assertTrue(path, path.length() > 0);
        assertFalse(path, new File(path).exists());
        assertFalse(path, new File(path + ".part").exists());
    }
}
