/*
 * Drives the player screen's shuffle and repeat controls, its share action and its track context
 * menu. Each check covers what the control writes to the screen's shared preferences, which toast
 * it shows, which mode the AudioService takes and how the indicator is tinted. Every test starts
 * from a fresh launch through AppHost and takes the service from the same host, so the screen and
 * the service can be compared. Shared text is read from the next ACTION_SEND intent the activity
 * started, and the screen's playlist is read from the RecyclerView's TrackAdapter.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ModesShareTest {
    private AppHost host;
    private ActivityController<Audio254884> controller;
    private Audio254884 activity;
    private AudioService service;

    /**
     * Runs before each test and stores the new AppHost, the launched activity and the host's
     * AudioService, which the assertions compare against each other.
     */
    @Before
    public void launch() {
        host = new AppHost();
        controller = host.launch(Audio254884.class);
        activity = controller.get();
        service = host.service(AudioService.class);
    }

    @Test
    public void shuffleButtonTogglesShuffleForTheScreenAndTheService() {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The first click turns shuffle on. The mode is stored under PLAYLIST_MODE, the service
        // switches, and the shuffle order must be a permutation of rows 0, 1 and 2, equal in the
        // screen's playlist and the service's.
        shuffle.performClick();
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(screenPlaylist().shuffleOrder));
        assertEquals(screenPlaylist().shuffleOrder, service.getPlaylist().shuffleOrder);
        // accentFilter is the play button's tint, so an equal filter means the indicator is lit.
        assertEquals(accentFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(accentFilter(), shuffle.getColorFilter());
    }

    @Test
    public void repeatButtonCyclesOffOneTrackAllTracks() {
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Each step holds the mode expected after one more click, its toast text and its icon
        // resource. From OFF, clicks go to ONE_TRACK, then ALL_TRACKS, then back to OFF, and only
        // ONE_TRACK uses the repeat-one icon.
        Object[][] cycle = {
                {Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp},
                {Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp},
                {Playlist.RepeatMode.OFF, R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp}};
        for (Object[] step : cycle) {
            repeat.performClick();
            assertEquals(activity.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
            assertEquals(((Playlist.RepeatMode) step[0]).name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(step[0], service.getRepeatMode());
            assertEquals(step[2], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The indicator carries the accent tint in every mode except OFF.
            assertEquals(step[0] != Playlist.RepeatMode.OFF, accentFilter().equals(repeat.getColorFilter()));
        }
    }

    @Test
    public void shareSendsTheTrackThatTheServicePlays() {
        // Row 1 is the remote track, so the shared text ends with its URI after the title.
        playRow(1);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        assertEquals("Listening to Remote tone http://localhost:8000/tone.wav", sharedText());
    }

    @Test
    public void goToCurrentTrackShowsTheNoCurrentTrackToast() {
        playRow(0);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSharedRowIsDescribedByItsTitleArtistAlbumAndYear() {
        // Each case sets artist, album and year on row 0. The expected text keeps only the parts
        // that are neither null nor empty, in that order, joined by ", " inside parentheses after
        // the title, and drops the parentheses when none is left. For example, {"A", null, "1999"}
        // gives "(A, 1999)".
        String[][] cases = {
                // artist, album, year, expected for the asset row 0 (its URI is not shown)
                {"A", "B", "1999", "Listening to Tone (A, B, 1999)"},
                {"A", null, "1999", "Listening to Tone (A, 1999)"},
                {"A", "B", "", "Listening to Tone (A, B)"},
                {null, "B", "1999", "Listening to Tone (B, 1999)"},
                {"", null, "1999", "Listening to Tone (1999)"},
                {null, "", null, "Listening to Tone"}};
        AudioItem tone = screenPlaylist().getItem(0);
        for (String[] c : cases) {
            tone.artist = c[0];
            tone.album = c[1];
            tone.year = c[2];
            assertEquals(c[3], shareRow(0));
        }
        // A remote file shows its URI after the description, or alone without a title.
        AudioItem remote = screenPlaylist().getItem(1);
        remote.album = "B";
        assertEquals("Listening to Remote tone (B) http://localhost:8000/tone.wav", shareRow(1));
        remote.title = "";
        assertEquals("Listening to http://localhost:8000/tone.wav", shareRow(1));
        // With neither, the text is still passed through listening_to.
        remote.uri = "";
        assertEquals("Listening to ", shareRow(1));
    }

    @Test
    public void shareTakesTheServiceTrackElseTheCurrentTrackElseTheActivityTitle() {
        // Only the artist is set, so any description reads "(A)". While the track plays, the
        // service's track gives the bare title. After stop and settle, the screen's current track
        // gives the title with "(A)". With no tracks left, the activity title "Audio" is used.
        screenPlaylist().getItem(0).artist = "A";
        playRow(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone", sharedText());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone (A)", sharedText());
        // Clearing the track list leaves no current track, so the activity title is the fallback.
        screenPlaylist().tracks.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio", sharedText());
    }

    @Test
    public void submenusSetTheModesWithoutAToastAndTheStoredModesSurviveARestart() {
        // The service may hold its own copy of this playlist: it gets the screen's shuffle order.
        Playlist copy = new Playlist.Builder(screenPlaylist().id, null).build();
        // The copy has the screen's id and shares its track list but is a separate Playlist
        // object, so the checks below show that the modes are applied to the service's own
        // instance.
        copy.tracks = screenPlaylist().tracks;
        service.setPlaylist(copy);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // Menu items set the modes without any toast, unlike the indicator buttons.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
        assertEquals(screenPlaylist().shuffleOrder, copy.shuffleOrder);
        // The two orders are equal but are different list objects, so changing one list later
        // leaves the other as it is.
        assertNotSame(screenPlaylist().shuffleOrder, copy.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, copy.repeatMode);
        // Destroying and relaunching the screen requires the new instance to show the stored modes
        // in its menu check marks and its indicators.
        controller.pause().stop().destroy();
        controller = host.launch(Audio254884.class);
        activity = controller.get();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(accentFilter(), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    /**
     * Clicks the item view of the holder bound at that adapter position, then lets the host settle
     * before the caller asserts. findViewHolderForAdapterPosition returns null for a position that
     * is not laid out.
     */
    private void playRow(int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView.performClick();
        host.settle();
    }

    /**
     * Wraps a RoboMenu in a ContextMenu proxy. Methods declared on ContextMenu itself return the
     * proxy, and Menu methods go to the RoboMenu, so the items the activity adds can be found by
     * title afterwards. The share item must be in group 4 and carry the row index as its item id.
     */
    private String shareRow(int index) {
        RoboMenu items = new RoboMenu(activity);
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(items, args));
        activity.onCreateTrackContextMenu(menu, index);
        MenuItem share = items.findMenuItem(activity.getString(R.string.audio_context_menu_share));
        assertEquals(4, share.getGroupId());
        assertEquals(index, share.getItemId());
        assertTrue(activity.onContextItemSelected(share));
        return sharedText();
    }

    /**
     * Consumes the next intent the activity started, which must be a text/plain ACTION_SEND, and
     * returns its EXTRA_TEXT.
     */
    private String sharedText() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Builds a real Menu through a PopupMenu, then runs create and prepare so the check marks
     * reflect the screen's current modes.
     */
    private Menu optionsMenu() {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The tint of the play button, which applyToolbarTheme gives the accent color. */
    private Object accentFilter() {
        return ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
    }

    private Playlist screenPlaylist() {
        return ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * This is the preference file the screen writes PLAYLIST_MODE and REPEAT_MODE into.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("com.torvevio.mayada.elhanawi.zrikaphone.AudioActivity", Context.MODE_PRIVATE);
    }
}
