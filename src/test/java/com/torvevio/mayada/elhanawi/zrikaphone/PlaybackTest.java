/*
 * Plays the screen's three tracks through the AudioService under Robolectric's media player
 * shadow. It checks that the bottom bar (title, play and pause buttons, times, seek bar) and the
 * row highlight follow the service. Time passes only when idle advances the main looper's clock,
 * and that clock drives playback progress, track ends, scheduled player errors and the blinking of
 * the paused time. Each test launches a fresh screen via AppHost and takes the service from the
 * same host. The helpers click, settle and then compare the service's state, index and current
 * item with the bar.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvevio.mayada.elhanawi.zrikaphone.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The remote track's URI, used both as the expected current item and as the data source that a
     * failure is attached to.
     */
    private static final String REMOTE = "http://localhost:8000/tone.wav";
    private AppHost host;
    private ActivityController<Audio254884> controller;
    private Audio254884 activity;
    private AudioService service;

    @Before
    public void launch() {
        host = new AppHost();
        controller = host.launch(Audio254884.class);
        activity = controller.get();
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysThatTrackAndTheBarFollowsIt() {
        row(1).performClick();
        host.settle();
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        // The seek bar's maximum is the track duration in milliseconds, and the total time reads
        // "0:05".
        assertEquals(AppHost.TRACK_DURATION_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        // 2500 ms of looper time shows "0:02" and leaves the seek bar at 2000 or more.
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        // Only the playing row carries the current_track background colour.
        assertTrue(isMarked(1));
        assertFalse(isMarked(0));
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatAndShuffleModes() {
        // OFF: the next track, and a stop after the last
        playRow(0);
        // One track duration of looper time reaches the end of row 0, and the service moves on to
        // row 1.
        idle(AppHost.TRACK_DURATION_MS);
        assertPlaying(1);
        playRow(2);
        // With repeat OFF, the end of the last row stops the service and drops its track, and the
        // index stays at 2. The bar returns to no_track with play shown.
        idle(AppHost.TRACK_DURATION_MS);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // ONE_TRACK: the same track from its start
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        playRow(1);
        idle(AppHost.TRACK_DURATION_MS);
        assertPlaying(1);
        // A position under 1000 ms shows the same track was restarted rather than continued.
        assertTrue(service.getPosition() < 1000);
        // ALL_TRACKS: the first after the last
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        playRow(2);
        idle(AppHost.TRACK_DURATION_MS);
        assertPlaying(0);
        // SHUFFLE: the next in the shuffle order
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // This is the order the service holds once shuffle is on. Playing its second entry, the
        // track end must reach its third; for example, the order [2, 0, 1] plays row 0 and then
        // row 1.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        playRow(order.get(1));
        idle(AppHost.TRACK_DURATION_MS);
        assertPlaying(order.get(2));
    }

    @Test
    public void previousAndNextGoThroughTheServiceOnlyWhileItHoldsThisPlaylist() {
        // A one-track playlist is held by the service instead of the screen's. Until a row is
        // tapped, next and prev move only the screen's own index and highlight.
        Playlist other = new Playlist.Builder("other", "Other")
                .addTracks(new String[]{"http://example.com/a.mp3"}, null, null, null).build();
        service.setPlaylist(other);
        Playlist screen = adapter().playlist;
        click(R.id.next);
        assertEquals(1, screen.getCurrentIndex());
        assertTrue(isMarked(1));
        assertFalse(isMarked(0));
        click(R.id.next);
        // From index 1, two more nexts stop at 2, the last row, so next does not wrap here.
        click(R.id.next);
        assertEquals(2, screen.getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, screen.getCurrentIndex());
        assertTrue(isMarked(1));
        assertFalse(isMarked(2));
        // The service is untouched: it is still stopped, has no track, and holds the other
        // playlist at index 0.
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
        assertSame(other, service.getPlaylist());
        assertEquals(0, other.getCurrentIndex());
        // A row tap hands this playlist over; then they move playback.
        playRow(0);
        // The service now holds the screen's playlist, so next and prev change what plays.
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeUntilResumedOrStopped() {
        playRow(0);
        // Plays for one second first, so pausing has a position to keep.
        idle(1000);
        click(R.id.pause);
        int paused = service.getPosition();
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Play resumes the same track where it paused, and the time stops blinking.
        click(R.id.play);
        assertPlaying(0);
        // Resuming starts at the paused position, allowing up to 200 ms beyond it.
        assertTrue(service.getPosition() >= paused && service.getPosition() < paused + 200);
        // While playing, the time stays visible across a full 1000 ms blink period.
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Stop from the options menu while paused resets the bar.
        click(R.id.pause);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Stop returns true. After settling, the bar resets to "0:00" with progress 0, no_track
        // and play visible, and the time is no longer hidden by the blink.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        host.settle();
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aFailingSourceEndsInAnErrorThatTheBarShows() {
        // setDataSource throws
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        // Because the data source throws, playback never starts: the service is stopped without a
        // track, and the title shows error_playing_track with the row's title.
        playRow(1);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
        assertEquals(activity.getString(R.string.error_playing_track, "Remote tone"), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // the player reports an error while playing
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_DURATION_MS, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("http://localhost:8000/stream")), failing);
        playRow(2);
        assertPlaying(2);
        // The scheduled error fires after 1000 ms of looper time and stops the service, and the
        // bar shows the error with the row's title.
        idle(1000);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(activity.getString(R.string.error_playing_track, "Live stream"), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheBarSeeksAndPlaybackOutlivesTheScreen() {
        playRow(1);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The seek to 3000 ms
        // then shows as "0:03".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertTrue(service.getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
        // recreate destroys and rebuilds the activity. Playback goes on in the service, and the
        // new screen's seek bar picks up the position.
        activity = controller.recreate().get();
        host.settle();
        assertPlaying(1);
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 3000);
    }

    @Test
    public void aReloadedPlaylistInAnotherOrderKeepsThePlayingTrackCurrent() {
        playRow(0);
        Playlist shown = adapter().playlist;
        // Same id and title with the tracks reversed, so the playing row 0 sits at index 2 in the
        // reloaded list.
        Playlist reordered = new Playlist.Builder(shown.id, shown.title).build();
        reordered.tracks = new ArrayList<>(shown.tracks);
        Collections.reverse(reordered.tracks);
        Audio254884_PlaylistManager.setCurrentPlaylist(reordered);
        // After this broadcast, the service must hold the reordered playlist, with its current
        // index moved to 2 to follow the playing item.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audio254884_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
        assertSame(reordered, service.getPlaylist());
        assertPlaying(2);
    }

    private void playRow(int index) {
        row(index).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Checks that the service plays the given index, that its current item is the very object at
     * that index, and that the bar shows that title with pause visible.
     */
    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertSame(service.getPlaylist().getItem(index), service.getCurrentItem());
        assertEquals(service.getCurrentItem().title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private TrackAdapter adapter() {
        return (TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Lets 50 ms pass so the rows are laid out, then looks for a ColorDrawable background in the
     * current_track colour. Any other background counts as not marked.
     */
    private boolean isMarked(int index) {
        idle(50);// a frame, for the rows' layout
        Drawable background = row(index).getBackground();
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == ContextCompat.getColor(activity, R.color.current_track);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock and runs what is posted within the span; this is how
     * playback time passes in these tests.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
