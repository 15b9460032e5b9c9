/*
 * Tests the Track info choice in a row's context menu. A progress dialog shows while the lookup
 * runs, then an info dialog fills title, tag and listener-statistics fields, hiding the heading,
 * line and text of any missing value. The live row is pointed at a local StreamServer that serves
 * src/main/assets, and file rows take their tags from ShadowMediaMetadataRetriever. A failed
 * lookup ends in a toast, a cancelled one in nothing. Each test gets a new activity from AppHost
 * and waits for dialogs with host.waitFor; tearDown resets DataSource, undoing the descriptor
 * transform one test installs.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Playlist row indices: 0 a bundled asset, 1 a remote file, 2 a live stream.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int LIVE = 2;
    /**
     * Platform separator that the expected multi-line texts are joined with.
     */
    private static final String NL = System.getProperty("line.separator");
    private final AppHost host = new AppHost();
    /**
     * JUnit builds a new instance per test, so each test launches its own activity.
     */
    private final Audio254884 activity = host.launch(Audio254884.class).get();

    @After
    public void tearDown() {
        DataSource.reset();
    }

    @Test
    public void liveTrackInfoShowsTheStreamTitleAndListenerCounts() throws Exception {
        // Port 0 lets the server take any free port.
        HttpServer server = StreamServer.start(0, new File("src/main/assets"));
        try {
            pointAtPort(LIVE, server.getAddress().getPort());
            chooseTrackInfo(LIVE);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            Dialog dialog = waitForInfoDialog();
            assertFalse(progress.isShowing());
            // The track's title, a blank line, then the title the stream reports.
            assertEquals("Live stream" + NL + NL + "Stand-in Stream", text(dialog, R.id.title_text));
            // Built from the same format strings; the server's stats are expected to give 0
            // current of 32 listeners, 0 peak, 32 max and bitrate 128.
            String stats = activity.getString(R.string.metadata_status_online) + NL
                    + activity.getString(R.string.metadata_current_listeners, 0, 32) + NL
                    + activity.getString(R.string.metadata_peak_listeners, 0) + NL
                    + activity.getString(R.string.metadata_max_listeners, 32) + NL
                    + activity.getString(R.string.metadata_bitrate, 128);
            assertEquals(stats, text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream from the server", text(dialog, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedStatsPageShowsTitleAndDescriptionAndIsNotFetchedAgain() throws Exception {
        // Starting and stopping at once yields a port with no listener, so the stats fetch fails.
        HttpServer server = StreamServer.start(0, new File("src/main/assets"));
        int port = server.getAddress().getPort();
        server.stop(0);
        String uri = pointAtPort(LIVE, port);
        chooseTrackInfo(LIVE);
        Dialog dialog = waitForInfoDialog();
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        assertEquals("A live stream from the server", text(dialog, R.id.description_text));
        // The failed URI is remembered on the activity.
        assertEquals(uri, activity.lastBadStreamUri);

        pressOk(dialog);
        chooseTrackInfo(LIVE);
        // The remembered URI is not fetched again: no lookup runs, and the dialog shows at once.
        assertNull(activity.infoTask);
        // Idling the main looper shows the dialog; the earlier dialog object is expected to be
        // showing again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void assetAndRemoteFileShowTheirTagsAndHideTheMissingOnes() throws Exception {
        // Each openFd gives a new descriptor: name the asset's data source by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = activity.getAssets().openFd("tone.wav")) {
            // Surrounding spaces in the title must be trimmed in the dialog.
            ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_TITLE, " Sine 440 ");
        }
        chooseTrackInfo(ASSET);
        Dialog dialog = waitForInfoDialog();
        assertEquals("Tone" + NL + NL + "Sine 440", text(dialog, R.id.title_text));
        assertEquals("A one-second tone shipped with the app", text(dialog, R.id.description_text));
        pressOk(dialog);

        String remote = track(REMOTE).uri;
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Robolectric");
        // The year field shows only the first four digits, 2021.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_DATE, "20210314T000000.000Z");
        chooseTrackInfo(REMOTE);
        dialog = waitForInfoDialog();
        assertEquals("Remote tone", text(dialog, R.id.title_text));
        assertEquals("The Testers", text(dialog, R.id.artist_text));
        assertEquals("Robolectric", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        pressOk(dialog);

        // With all metadata cleared, every tag row hides, while the playlist's own description
        // still shows.
        ShadowMediaMetadataRetriever.reset();
        chooseTrackInfo(REMOTE);
        dialog = waitForInfoDialog();
        assertHidden(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        assertHidden(dialog, R.id.album_heading, R.id.album_line, R.id.album_text);
        assertHidden(dialog, R.id.year_heading, R.id.year_line, R.id.year_text);
        assertEquals("The same tone, downloaded from the server", text(dialog, R.id.description_text));
    }

    @Test
    public void failedOrCancelledLookupEndsWithoutTheDialog() {
        String remote = track(REMOTE).uri;
        // The remote file's data source now throws, so the lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException("no such file"));
        chooseTrackInfo(REMOTE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        String unable = activity.getString(R.string.unable_to_get_track_info);
        assertTrue(host.waitFor(() -> unable.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(progress.isShowing());
        // No dialog opened after the progress one.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(activity.infoTask);

        // Hold the next lookup before it runs, then cancel the progress dialog.
        List<Runnable> held = new ArrayList<>();
        // Background work is collected into held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        chooseTrackInfo(REMOTE);
        progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        InfoTask<?, ?> lookup = activity.infoTask;
        assertNotNull(lookup);
        // Cancelling the progress dialog must cancel the lookup and clear infoTask.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lookup.isCancelled());
        assertNull(activity.infoTask);
        assertFalse(progress.isShowing());
        // Running the held work after cancelling must not open the info dialog.
        for (Runnable runnable : held) {
            runnable.run();
        }
        host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private AudioItem track(int index) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The track is read straight from the adapter's playlist, so changes to it affect later
        // lookups.
        return ((TrackAdapter) recycler.getAdapter()).playlist.getItem(index);
    }

    /**
     * The playlist's tracks live on port 8000: move one to the test's server port.
     */
    private String pointAtPort(int index, int port) {
        AudioItem item = track(index);
        // A URI without ":8000/" is left unchanged.
        item.uri = item.uri.replace(":8000/", ":" + port + "/");
        return item.uri;
    }

    /**
     * Long-presses the track's row and picks Track info from its context menu.
     */
    private void chooseTrackInfo(int index) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The long press must be handled and show the context menu as an AlertDialog list.
        assertTrue(recycler.findViewHolderForAdapterPosition(index).itemView.performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (label.equals(item.getTitle().toString())) {
                // Track info belongs to group 6.
                assertEquals(6, item.getGroupId());
                // Clicks through the list so the menu's own selection handling runs.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails when the label is not in the menu.
        throw new AssertionError("no Track info in the context menu");
    }

    private Dialog waitForInfoDialog() {
        assertTrue(host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the info dialog has title_text, which tells it from the progress and menu
            // dialogs; allows 15 s.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }, 15000));
        return ShadowDialog.getLatestDialog();
    }

    private static void pressOk(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view fails here rather than returning stale text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            // GONE, not INVISIBLE, so hidden rows take no space.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}
