/*
 * Shows one audio playlist as a track list with player controls, and lets each track be played,
 * shared, downloaded, set as a system sound or inspected. onCreate builds the playlist from
 * resource arrays, or asks Audio254884_PlaylistManager to load a saved copy that comes back
 * through PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers
 * the local receivers. onStop undoes both and may save the list, so the service references can be
 * null or stale while stopped. On connection the activity adopts the service's Playlist when it
 * holds a matching non-empty list, and AudioServiceReceiver updates the controls only while the
 * service plays this list.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player buttons and its own TrackAdapter listener.
 * Taps on rows arrive in onTrackSelected, row context menus are built in onCreateTrackContextMenu,
 * and the chosen entries are handled in onContextItemSelected.
 */
public class Audio254884 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener {
    /**
     * Returned by getActivityTypeForAnalytics; the title reported alongside it comes from the
     * activity title string.
     */
    public static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Dialog ids for the managed showDialog and removeDialog calls. TRACK_INFO is the result
     * dialog, and TRACK_INFO_PROGRESS is the spinner whose preparation in onPrepareDialog starts
     * the lookup.
     */
    static final int TRACK_INFO = 2;
    static final int TRACK_INFO_PROGRESS = 3;
    private static boolean keepAlive = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Index of this class in R.array.activity_000_classes, searched once in onCreate. It stays -1
     * when no entry matches and is passed to ActivityTitles.getTitle for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Folder color from onToolbarSwatchReady, painted behind the player controls; a value of -1 is
     * never stored here.
     */
    private int toolbarColor;
    /**
     * Last text written to the track title view, also kept under the "StatusText" instance key.
     * Comparing it with the no_track string decides whether player updates may overwrite it.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared only in onDestroy, so after onStop it can
     * still refer to a service this activity is no longer bound to.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true just before bindService in onStart, not on connection, so onStop unbinds even a
     * bind that has not connected yet; onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    /**
     * Service object taken from the cache binder. Many context actions call it directly when it is
     * set and fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache reconciliation started each time the cache service connects; onStop cancels and
     * drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for TRACK_INFO and reused by onPrepareDialog to fill the
     * sections and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is read from the scroll view in onSaveInstanceState,
     * restored in onCreate, reset to 0 for each new lookup and reapplied by a posted scrollTo
     * after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog's sections; an empty or null value hides its heading, divider
     * and text. All six are saved in instance state.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Set by context group 6 before the progress dialog opens and read by onPrepareDialog to
     * choose the lookup. A value restored in onCreate also makes the saved playlist load with zero
     * staleness.
     */
    AudioItem trackInfoItem;// Needed because getting track info is asynchronous
    /**
     * The running lookup task; cancelling the progress dialog and onDestroy both call cancel(true)
     * on it.
     */
    InfoTask infoTask;
    /**
     * The live stream whose stats page failed last. Compared by differsFromLastBadStream against
     * a track URI and carried through instance state under "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    /**
     * True when a saved playlist exists. It keeps the refresh action, lets onStop save the list
     * and lets onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0; every consumer
     * clears it afterwards.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item. It is null until onCreateOptionsMenu runs or when the refresh
     * action is removed, and spinner requests made while it is null are recorded in
     * startProgressPending.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was requested before the menu existed, so onCreateOptionsMenu starts it
     * then. The flag survives recreation through instance state.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it whenever a
     * saved playlist exists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel. It is saved so
     * a recreated activity fills the dialog again, and it makes onCreate load the playlist with
     * zero staleness.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After a match in onServiceConnected it is the same object as the
     * service's playlist, so index and mode changes made here also reach the service.
     */
    private Playlist playlist;
    private AudioCacheApi serviceHolder;
    /**
     * Group id 1, 2 or 3 and track index of a sound request that is waiting on a permission dialog
     * or on the write-settings screen. A value of -1 in both means nothing is pending; each
     * dialog's negative button or cancel clears them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls and texts. applyToolbarTheme, called at the end of onCreate and
     * on each swatch, replaces this starting value.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarTheme derives
     * it from accentColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    // Widgets
    private SeekBar seekBar;
    /**
     * Views looked up lazily by the setters that use them. onStop drops seekBar and trackTitleView
     * so the next start finds them again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceStarted means a bind to AudioService was requested, and serviceBound means the
     * connection arrived. onStart binds only when both are false, and onStop unbinds when
     * serviceStarted is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Fixed at true in this class, so each context menu entry is offered and handled, except the
     * ringtone entry on a device without a phone radio.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility the blinker applies to the current time on its next run; it flips after every
     * run.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks
     * touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when that extra is
     * absent. The first connection or adapter refresh that handles it resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binder. onStart and playTrack bind with it, and onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so the activity calls
            // its methods directly rather than through intents; the checks below guard against a
            // null result.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Update the UI if this is a playlist activity
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Load or create the Playlist
            if (playlist != null && audioService != null) {
                // A non-empty service list that matches ours replaces our instance, so both sides
                // share one Playlist. The adapter is pointed at it, and auto-play and the queued
                // next index are turned off. A non-matching service list is left playing
                // untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.nextTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the adapter with the service's Playlist
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or null service list is replaced by ours, again with no queued next
                    // index and auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.nextTrackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over autoPlayPending. Both are
                // cleared so a reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the stored preferences, not the playlist fields.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binder, points the service at the shared cache file, folds in
     * this activity's own cache file if present, then starts the cache reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // If we're using a different cache filename than we were, change it
            AudioCacheService cacheService = audioCacheService;
            String fileName = "audio_cache.dat";
            if (fileName.length() > 0) {
                // If a cache is in memory under another name, it is stored under that name, saved
                // and replaced with the false flag. If a cache has no current name, switchCache
                // gets true. If no cache is in memory, the file is switched to with false. A cache
                // already using this name is left as is.
                if (cacheService.cache != null) {
                    if (!fileName.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache(fileName, true);
                        } else {
                            // Store the loaded cache, save it and switch to the new one
                            AudioCacheService.putCache(cacheService.currentFilename, cacheService.cache);
                            cacheService.startSave(cacheService.currentFilename);
                            cacheService.switchCache(fileName, false);
                        }
                    }
                } else {// Else there's no cache in memory
                    cacheService.switchCache(fileName, false);
                }
            }
            // Merge and delete the activity's own cache file if there is one
            // A per-activity cache file, if it exists and is not the one now loaded, is merged
            // into the shared cache and then deleted by AudioCacheLoader (MERGE_AND_DELETE).
            String name = "Audio254884_cache.dat";
            // Skipped when isNotFound reports the file absent or when it is the file now loaded,
            // so the loaded file is not merged into itself.
            if (name.length() > 0 && !AudioCacheService.isNotFound(cacheService, name)
                    && !name.equals(cacheService.currentFilename)) {
                Intent loadCache = new Intent(cacheService, AudioCacheLoader.class);
                loadCache.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME", name);
                loadCache.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadCache);
            }
            // A fresh CacheSyncTask is started on every connection. Its activity reference is set
            // before execute because doInBackground reads it at once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio254884.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // serviceHolder is dropped along with the flag; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            serviceHolder = null;
        }
    };
    // Blink current time if player is paused
    private DelayedBlinker timeBlinker = new DelayedBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips currentTimeView between visible and invisible; stopTimeBlink leaves
            // it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time once, then reposts itself 1000 ms later only while
     * the service reports playing, so the loop ends by itself on pause or stop. A position of -1
     * sets progress -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);// Update every second
                }
            }
        }
    };

    /**
     * Builds the text for sharing one track: the title, then whichever of artist, album and year
     * are set in parentheses, then the URI when the track shows it. For title "Intro", artist
     * "Band" and year "1999" with a hidden URI, the result is "Intro (Band, 1999)". A track
     * without a title gives its URI alone, and one without either gives an empty string. The
     * result then goes through the listening_to format string, so the template text is present
     * even when the result is empty.
     */
    private String describeTrack(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                // Get Metadata
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Append the metadata to the track title
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Append the URI if it is visible for this track
                if (track.isUriVisible()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                result = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    // If the track has no title, just show the URI
                    result = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs a ringtone, notification or alarm request (type 1, 2 or 3) once storage write
     * permission is held. The type doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. When the system wants a rationale, a
     * confirm dialog asks first, and only its OK button requests the permission.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String confirm = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface iface, int which) {
                        // OK requests the permission with the pending type as request code; Cancel
                        // or any other button clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio254884.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface iface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(confirm, callback, canceller);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With permission already held, the sound is set at once and the pending request is
            // cleared; any other type does nothing.
            switch (type) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with staleTime as the
     * maximum-age extra. onCreate passes 0 when track info is being restored and a day otherwise.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long staleTime) {
        Intent loadIntent = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.action.LOAD", null, this, Audio254884_PlaylistManager.class);
        loadIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.FILENAME", "Audio254884_playlist.json");
        loadIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields from a lookup. Stream data is used only when newData is present and
     * is not the StreamMetadata.empty() instance, compared by reference. The title then gets two
     * line breaks and the stream's current title appended, and the stats text lists status,
     * listeners against the limit, peak, maximum and bitrate, one per line. Artist, album and year
     * are always blanked, and the description comes from the track.
     */
    private void setTrackInfo(AudioItem track, StreamMetadata newData) {
        String shoutcast;
        if (newData != null && newData != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = newData.getTitle().length() > 0 ? track.title + newline + newline + newData.getTitle() : track.title;
            // Any non-zero status counts as online.
            shoutcast = getString(newData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, newData.currentListeners, newData.listenerLimit)
                    + newline
                    + getString(R.string.metadata_peak_listeners, newData.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, newData.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, newData.bitrate);
        } else {
            // On a failed metadata lookup, just show track title and description
            trackTitle = track.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = track.description;
    }

    /**
     * beforeTrackInfoShown runs at once on the calling thread, which may be a task callback. The
     * rest is posted to the handler so the dialogs change on the main thread. The progress dialog
     * is removed first, and showingTrackInfo is set before showDialog so that onPrepareDialog
     * fills the dialog instead of returning early.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata newData) {
        beforeTrackInfoShown();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS);
                    setTrackInfo(track, newData);
                    onTrackInfoChanged();
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    // Show dialog from UI thread
                    showDialog(TRACK_INFO);
                }
            });
        }
    }

    /**
     * A live stream's lookup result, reported by TrackInfoCallback; a failed lookup arrives as
     * StreamMetadata.empty() after TrackInfoCallback has kept the URI in lastBadStreamUri.
     */
    void showStreamMetadata(AudioItem track, StreamMetadata streamMetadata) {
        showTrackInfo(track, streamMetadata);
    }

    /**
     * First step of every lookup's completion (showTrackInfo, TrackInfoRunnable,
     * TrackInfoLoadListener): the lookup is over, so onSaveInstanceState no longer saves it as
     * GettingTrackInfo and cancelling the progress dialog has nothing left to cancel.
     */
    void beforeTrackInfoShown() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs once the track fields hold the new track's info. A value the lookup did not find (null)
     * becomes "", as setTrackInfo writes it, so the dialog and the saved instance state agree.
     */
    void onTrackInfoChanged() {
        trackTitle = trackTitle != null ? trackTitle : "";
        trackArtist = trackArtist != null ? trackArtist : "";
        trackAlbum = trackAlbum != null ? trackAlbum : "";
        trackYear = trackYear != null ? trackYear : "";
        trackShoutcast = trackShoutcast != null ? trackShoutcast : "";
        trackDescription = trackDescription != null ? trackDescription : "";
    }

    /**
     * SEQUENTIAL resets the drawable and tints it inactive. SHUFFLE keeps the current drawable and
     * tints it with the accent. Any other mode gets the inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, then to
     * the indicator and the stored preference. Turning shuffle on reshuffles the activity's list,
     * and the service's list copies that order when the sizes agree, so both play in the same
     * order. For example, a 10-entry order and 10 service tracks give a copy, while 12 service
     * tracks make the service list reshuffle on its own. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the shuffle order when both Playlists have the same size
                boolean shuffled = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (currentPlaylist.tracks == null
                            || currentPlaylist.tracks.size() == 0
                            || playlist.shuffleOrder.size() == currentPlaylist.tracks.size()) {
                        currentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        // Stored under PLAYLIST_MODE in the shared player preferences, where getShufflePref reads
        // it back; commit writes it before returning.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Preserve setting across stops and app exits
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat
     * drawable. Both repeat modes end tinted with the accent, while OFF and unknown modes are
     * tinted inactive and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case OFF:
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Either target may be null and is then skipped. The stored name is what getRepeatModePref
     * returns on the next toggle or menu preparation.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // First, the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Next, the list
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Next, the indicator
        updateRepeatIcon(repeatMode);
        // Last, the preference
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Preserve setting across stops and app exits
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument.
     * Dismissing with back or an outside touch goes to cancelCallback instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, callback);
        builder.setNegativeButton(android.R.string.cancel, callback);
        builder.setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Exactly one of play and pause ends up visible. A playing service counts only when it plays
     * this playlist, so another list playing in the background shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && !isPlayingThisPlaylist()) {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks that the file exists at the path AudioCacheService gives for the name. It returns
     * false while the cache service is not connected or the name is null or empty, and
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True only for a non-null URL that differs from lastBadStreamUri. A null URL always gives
     * false.
     */
    private boolean differsFromLastBadStream(String checkedUrl) {
        boolean result = false;
        if (checkedUrl != null && checkedUrl.equals(lastBadStreamUri) == false) {
            result = true;
        }
        return result;
    }

    /**
     * Remembers the request, then on OK opens the system screen for modifying settings for this
     * package with request code 50. onActivityResult checks canWriteSettings again and, if the
     * grant holds, continues into setSoundWithPermission. Cancel and back clear the pending
     * request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String confirm = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface iface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.torvevio.mayada.elhanawi.zrikaphone"));
                        startActivityForResult(settings, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface iface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(confirm, callback, canceller);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. When the service's
     * list differs from the activity's in any compared field, newPlaylist must match the service's
     * list or nothing is handed over; if it matches, its current index moves to where the
     * service's current item sits. Whenever the service has a list, newPlaylist takes its playback
     * state. When it has none, newPlaylist is handed over without these steps.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.tracks, current.tracks)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // Lists that are the same object, or equal in every compared field, skip the index
                // search.
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new Playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while newPlaylist holds the service's current
                    // item at it. Otherwise the current item is searched for in newPlaylist, first
                    // by equals, then by URI ignoring case. For example, a reordered list that
                    // moved the item from index 2 to 5 yields 5.
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.tracks != null && uri != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.tracks.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1, or one the list rejects, leaves newPlaylist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.nextTrackIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and afterwards
     * only gets new text, so messages shown in quick succession replace each other.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    // Must create this from a UI thread
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Chooses the accent from the swatch or, when swatchColor is -1, from the toolbar theme's
     * primary color, keeping the previous accent if no toolbar theme is set. The inactive color
     * equals the accent unless a toolbar theme exists, in which case ThemeUtils derives it from
     * the theme and the accent. The colors then tint the player controls, with shuffle and repeat
     * inactive until their update methods run.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            // If there's no swatch, color the buttons to match the toolbar theme, if there is one
            int toolbarThemeId = ThemeUtils.resolveAttr(Audio254884.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(Audio254884.this, toolbarThemeId));
            }
        } else {
            accentColor = swatchColor;
        }
        inactiveColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(Audio254884.this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(Audio254884.this, toolbarThemeId), accentColor);
        }
        // Update relevant buttons, even if there isn't a player present
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService with the track, the playlist folder and the RingtoneManager type.
     * It checks in order that external storage is mounted, that a playlist exists, that the track
     * is valid and not live, and, for ringtones only, that the device can make calls. Each failed
     * check shows a long toast naming the problem instead, and the service's outcome comes back to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (!track.type.isLive()) {
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.SetRingtoneService.AUDIO_ITEM", track);
                            i.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The selected track is null
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {// The playlist itself is null
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {// No external storage
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes index current in the activity's list, then plays it through the service. The track is
     * looked up in the adapter's playlist rather than the field, and nothing starts when it is
     * null or no service is held. The service gets the list and a play intent carrying the index,
     * and dropping trackTitleView makes the next status update look the view up again. When not
     * yet bound, a bind is requested and the connection refreshes the controls; otherwise they are
     * refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.nextTrackIndex = 0;
                audioService.setAutoPlay(false);
                // Launch the audio service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * The text is recorded before the view is touched, so statusText is saved even when the view
     * has not been found.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The builder's
     * result is placed with setCurrentPlaylist before the intent is sent, and the expanded list is
     * saved to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio254884_PlaylistManager.class);
        // Set the static playlist before starting the expansion
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio254884/playlist_735633_408968_254884";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShufflePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerClassName = getClass().getName();
        Audio254884_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio254884_track_files);
        expandIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio254884_track_titles);
        expandIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio254884_track_descriptions);
        expandIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio254884_track_types);
        expandIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.FILENAME", "Audio254884_playlist.json");
        expandIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();// Only call this on the UI thread
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls to
     * the position saveListState stored. Pending auto-play then runs only when the service is
     * active, or paused on a different list, and the request is cleared either way. For example,
     * with autoPlayTrack 3 and the service paused on this same list, nothing plays and
     * autoPlayTrack becomes -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Update the list adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences, the same file saveListState writes.
        SharedPreferences activityState = getPreferences(0);
        if (activityState != null) {
            // Restore the scroll position, if any
            int scrollIndex = activityState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        // Start playing
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private preference file holding the shuffle and repeat choices. Its fixed name means every
     * activity that opens the same name shares them.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.torvevio.mayada.elhanawi.zrikaphone.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when it is unset. valueOf throws for a stored name
     * that matches no constant and never returns null, so the fallbacks below run only when the
     * preference object itself is null.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatModePref for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in this activity's own
     * preferences, plus the playlist's playback state name and current index.
     * refreshPlaylistAdapter reads listIndex back. Nothing is saved before the layout manager
     * exists.
     */
    private void saveListState() {
        // Save activity state (scroll position and current track)
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences state = getPreferences(0);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the activity's list matches the
     * service's. The receivers and the controls use this test to decide whether playback events
     * apply here.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.matches(servicePlaylist);
        }
        return result;
    }

    /**
     * From API 23 the system's per-app write-settings grant is checked; setting any of the three
     * sounds goes through requestWriteSettings when it is not granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;// Always true before Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE hides and blocks
     * ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists, it records the
     * request so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Puts the seek bar and current time back to zero, looking the bar up again if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag even when there is no refresh item, so a spinner stopped early is
     * not started later by onCreateOptionsMenu.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressPending = false;
    }

    /**
     * Redraws the controls from the service, looking the seek bar up each time and doing nothing
     * without one. When the service plays this list, the bar's maximum and position come from the
     * service, and progress updates resume if it is playing. Otherwise the controls are disabled
     * and reset, blinking stops and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already set, for example by a now-playing broadcast, is kept unless
                    // it is the no_track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getTitle());
                    }
                    int progress = audioService.getPosition();
                    String progressString;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressString = "0:00";
                    }
                    setCurrentTimeText(progressString);
                    int maxProgress = audioService.getDuration();
                    String durationString = (maxProgress != -1) ? TimeFormatter.format(maxProgress) : "0:00";
                    setTotalTimeText(durationString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);// In one second, do a new progress update
                    }
                } else {// No current track
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each refresh. Only user drags seek, and only
                // while the service still plays this list, but the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // If this playlist isn't playing, disable the player view
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, then asks it to write
     * the JSON file; PLAYLIST_SAVED needs no action here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.action.SAVE", null, this, Audio254884_PlaylistManager.class);
        saveIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.FILENAME", "Audio254884_playlist.json");
        Audio254884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The running flag keeps repeated pause broadcasts from posting the blink runnable more than
     * once.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            DelayedBlinker blinker = timeBlinker;
            if (!blinker.running) {
                // Toggles the current time until the state changes
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Requires currentTimeView; before that view has been looked up, the blink state is left as it
     * is.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
            timeBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShufflePref());
        updateRepeatIcon(getRepeatModePref());
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Builds the row menu. The group id names the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the track index, which onContextItemSelected reads
     * back. An invalid index adds nothing, and a null item drops the info entry and uses the
     * generic header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || playlist.isValidIndex(index) == false) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio254884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * If the grant now holds and a request is pending, it moves on to the storage permission step;
     * otherwise the pending request is dropped. super still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                int requestId = pendingRequestCode;
                if (requestId != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(requestId, pendingTrackIndex);
                }
            } else {
                // Clear pending requests
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the activity's list to the service and plays its
     * current index, or 0 without a list, and pause and stop forward their actions to the service.
     * Previous and next go through the service when it plays this list; otherwise they only move
     * the current track in the activity's list and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.nextTrackIndex = 0;
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored preference,
                // not the list's field.
                Playlist.ShuffleMode playlistMode = getShufflePref();
                Playlist.ShuffleMode newMode = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String message = (newMode == Playlist.ShuffleMode.SHUFFLE) ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches row menu choices by group id, with the item id as the track index; an id of -1
     * and unknown groups go to super. Groups 1 to 3 first need the write-settings grant, then
     * storage permission. Every handled group returns true, even when a guard skipped its action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        // A share is sent only for a non-null track. Its text is describeTrack's,
                        // or the activity title line if that is empty.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String shareString = describeTrack(track);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                // The selected track is null
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // The playlist itself is null
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Both groups play the chosen track through playTrack.
                case 14:
                case 15: {
                    playTrack(index);
                    break;
                }
                // Pause applies only when the service plays this list and index is its current
                // track, so a menu left open after playback moved on does nothing.
                case 16: {
                    // Check for null in case user stops playlist while dialog is still open
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                        audioService.nextTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                // Stop uses the same current-track test as pause.
                case 17: {
                    // Check for null in case user stops playlist while dialog is still open
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.nextTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Restarts a track's progress. For the playing track the service also seeks to 0;
                // for any other track only the cached progress is zeroed, which needs the cache
                // service. The rows are redrawn only when something was reset.
                case 18: {
                    // Check for null in case user stops playlist while dialog is still open
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.nextTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Queues a download of a downloadable, non-live track: directly through the cache
                // service when connected, otherwise by a DOWNLOAD intent without auto-play.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLive()) {
                                Intent intent;
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri);
                                } else {
                                    intent = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancels a download only while the cache reports the URI queued or downloading.
                // The cancel intent goes to FileDownloader with the current time and the cache
                // file name.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            AudioCacheService cache = audioCacheService;
                            String fromUri = track.uri;
                            if (cache.cache != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.State status = cache.cache.getState(fromUri);
                                if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                                    Intent intent = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.action.CANCEL", null, cache.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
                                    cache.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Download then play: a PLAY intent for this track, playlist id and manager prefix
                // is wrapped in a PendingIntent, along with a second PendingIntent that loads the
                // saved playlist, and handed to the download with auto-play requested. The
                // separate IdGenerator request codes matter because PendingIntents that differ
                // only in extras are otherwise treated as the same one and keep the first extras.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLive()) {
                                int requestCode = IdGenerator.nextId();
                                final String title = track.title;
                                Intent play = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.audio.action.PLAY", null, this, AudioService.class);
                                play.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TRACK_INDEX", index);
                                play.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.PLAYER_TYPE", 0);
                                play.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.PLAYLIST_ID", playlist.id);
                                play.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio254884_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    play.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TITLE", title);
                                }
                                Intent load = Audio254884_PlaylistManager.createLoadIntent(this, "Audio254884_playlist.json");
                                play.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), load, 0));
                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, play, 0);
                                if (playIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track.uri, false, true, playIntent);
                                    } else {
                                        Intent intent = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY", true);
                                        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the track's cached copy, through the connected cache service or by a
                // DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(track.uri);
                            } else {
                                Intent intent = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Track info: the item is remembered and the progress dialog shown, and
                // onPrepareDialog for that dialog starts the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up in this order: player controls inflated from the stub and wired to onClick, the list
     * and layout manager, the activity index, saved instance state, the auto-play extra, then the
     * playlist. The playlist is built from resources only when the manager is idle and no saved
     * copy exists. A saved copy is loaded asynchronously, and an active manager is left to finish
     * and report through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio254884_activity_title);
        // Inflate the player controls
        ViewStub playerStub = findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            playerStub.setInflatedId(View.NO_ID);
            View playerLayout = playerStub.inflate();
            if (playerLayout == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Get lists
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Each array entry is a class name relative to the package. For an entry "Audio254884",
        // the candidate is the package name, a dot and that entry, compared with this class's full
        // name.
        if (activityIndex == -1) {
            // Find this activity's index in the activity class list
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String match;
            int len = activityNames.length;
            activityIndex = -1;
            for (int index = 0; index < len; index++) {
                match = getPackageName() + "." + activityNames[index];
                if (className.equals(match)) {
                    activityIndex = index;
                    break;
                }
            }
        }
        boolean restoringTrackInfo = false;
        // Restored state: an open info dialog or a pending lookup item both count as restoring
        // track info, which makes the saved playlist load with zero staleness below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is idle, this activity decides. With a saved playlist, the refresh
        // action is enabled and a load is requested; otherwise the list is built synchronously
        // from the four resource arrays and shown.
        if (Audio254884_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When restoring the track info, load immediately; otherwise only if over a day old
                long staleTime = (showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(staleTime);
            } else {
                // Build a new playlist from the resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio254884/playlist_735633_408968_254884";
                builder.loadMode = Playlist.Builder.LoadMode.RESOURCES;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio254884_track_files);
                String[] titles = res.getStringArray(R.array.Audio254884_track_titles);
                String[] desc = res.getStringArray(R.array.Audio254884_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio254884_track_types);
                builder.addTracks(files, titles, desc, types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShufflePref();
                builder.repeatMode = getRepeatModePref();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {// The manager is active
            // While the manager is busy, a fresh start still learns whether a saved copy exists,
            // and a recreated activity keeps its restored flags. A running expansion restarts the
            // spinner so it shows until the expansion reports back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio254884_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up ads
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch yet, so the toolbar theme supplies the colors until
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each managed dialog once. TRACK_INFO inflates the info layout into trackInfoView,
     * which onPrepareDialog fills on every show, and closing it by OK or cancel clears
     * showingTrackInfo. TRACK_INFO_PROGRESS is an indeterminate spinner; cancelling it stops a
     * running lookup and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            }
            case TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                result = progressDialog;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * The share item is pinned to the action bar when shareActionVisible is set, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            // toggle ActionBar share button
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Always start/stop spinner from UI thread
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled and the pending item dropped before the service reference is
     * cleared.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no_current_track toast, and refresh saves the scroll state
     * and re-expands the playlist. The shuffle entries apply a mode without marking the item
     * handled, so super also receives them. The repeat entries apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                saveListState();
                // Expand playlist
                expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The share text prefers what the service is playing: its title when set and not the
            // no_track text, then its URI when visible. Without a service track it describes the
            // list's current item, and an empty result falls back to the activity title line.
            case R.id.share: {
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isUriVisible()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeTrack(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is forwarded to the service when one is held, and the item counts as handled
            // either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position and playlist state are stored on each pause, so refreshPlaylistAdapter can
     * scroll back after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save activity state
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For TRACK_INFO it fills the sections from the
     * track fields, and does nothing unless showingTrackInfo is set and the view exists. For
     * TRACK_INFO_PROGRESS it starts the lookup for trackInfoItem, or removes the spinner on a
     * later loop pass when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO: {
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A blank title shows the track_has_no_title text rather than an empty line.
                    textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its value
                // has text; otherwise all three are hidden, so an earlier track's values do not
                // stay visible.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Restore the scroll position with the description
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out. trackInfoScrollY is 0 for a new lookup and the saved value after
                        // recreation.
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case TRACK_INFO_PROGRESS: {
                // Three lookups are possible. Live streams fetch stats online, bundled assets are
                // opened from the assets with the playlist folder as prefix, and everything else
                // is read by TrackInfoLoadTask from its URI. Each stores its task in infoTask so
                // cancelling the progress dialog can stop it.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live items fetch online metadata unless their URL equals lastBadStreamUri, in
                    // which case empty metadata is shown at once.
                    if (item.type.isLive()) {
                        if (differsFromLastBadStream(item.uri)) {
                            trackInfoItem = item;
                            // TrackInfoCallback shows the result, and keeps a URI whose stats
                            // page failed in lastBadStreamUri.
                            OnlineMetadataTask task = new OnlineMetadataTask(new TrackInfoCallback(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        InfoTask.Callback callback = new InfoTask.Callback() {
                            @Override
                            public void onComplete(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            try {
                                String pathKey = item.uri;
                                // For folder "audio" and URI "intro.mp3" the key is
                                // "audio/intro.mp3"; a null or empty folder uses the URI alone.
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && "".equals(assetFolder) == false) {
                                    pathKey = assetFolder + "/" + pathKey;
                                }
                                AssetFileDescriptor trackDescriptor = getAssets().openFd(pathKey);
                                task.execute(trackDescriptor);
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the lookup and posts
                                // TrackInfoRunnable to report it.
                                e.printStackTrace();
                                beforeTrackInfoShown();
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Tags go to TrackInfoLoadListener. A lookup that throws ends the
                            // lookup and reports through TrackInfoErrorRunnable.
                            final TrackInfoErrorRunnable errorRunnable = new TrackInfoErrorRunnable(this);
                            TrackInfoLoadTask task = new TrackInfoLoadTask(new TrackInfoLoadListener(this, item), new Runnable() {
                                @Override
                                public final void run() {
                                    beforeTrackInfoShown();
                                    errorRunnable.run();
                                }
                            });
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, the spinner is removed on a later pass of the
                    // handler instead of during preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences each time
     * the menu opens, so changes made with the indicator buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare Shuffle submenu
        MenuItem checkedItem, shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu modeMenu = shuffleModeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode playlistMode = getShufflePref();
                int checkedItemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                checkedItem = modeMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        // Prepare Repeat submenu
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int checkedItemId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                checkedItem = modeMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that setSoundWithPermission used. A grant sets the
     * remembered track as that sound, and an empty result array means the request was cancelled.
     * The pending state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear pending requests
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background with a saved playlist, an expanded list is expanded again and
     * a saved one reloaded with a day as maximum age; ads resume only in this case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio254884_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a recreation for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the last failing stream, the dialog
     * flag and fields, the scroll position taken from the live view while the dialog is open, the
     * spinner and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless a bind is already requested or
     * connected, and binds the cache service. It then registers the playback, ringtone and
     * playlist-manager receivers on the local broadcast manager and redraws the controls from
     * whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Set up service connection if applicable
        if (serviceBound == false && serviceStarted == false) {
            serviceStarted = true;
            Intent intent = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Marked before the bind so that onStop unbinds it even if the connection has not
            // arrived.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("com.torvevio.mayada.elhanawi.zrikaphone.SetRingtoneService.RINGTONE_SET");
            fileFilter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.SetRingtoneService.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, fileFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaderFilter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loaderFilter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loaderFilter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loaderFilter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, loaderFilter);
        }
        refreshPlayerUi();
    }

    /**
     * An expandable list is saved if the manager has no saved copy. unbindService is called only
     * once a bind was requested, even one still pending, as unbinding a connection that was never
     * bound throws IllegalArgumentException.
     * Views cached by lookup are dropped and found again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The manager is asked to save only when isSavingOrExpanding reports it idle for this
        // list.
        if (playlistExpandable) {
            if (!Audio254884_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // cancel makes the per-track loops stop at their next check and suppresses the redraw in
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, and the spinner is stopped here because onStop runs on the UI
        // thread.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();// UI Thread only!
    }

    /**
     * A folder color other than -1 becomes the controls' background. The swatch color is passed on
     * as the accent, and -1 keeps the theme's.
     */
    @Override
    protected void onToolbarSwatchReady(int folderColor, int swatchColor) {
        if (folderColor != -1) {
            toolbarColor = folderColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's outcome; both the success and error actions are recognised,
     * and neither changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.mayada.elhanawi.zrikaphone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Done
            } else if ("com.torvevio.mayada.elhanawi.zrikaphone.SetRingtoneService.ERROR".equals(action)) {
                // Fail
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install the manager's playlist with the
     * stored shuffle and repeat preferences, sync it into the service and redraw the list; LOADED
     * also saves it back and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED
     * starts an expansion instead, and an ERROR_EXPANDING status also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // wasPlaying stays true when the service exists and has either no list or one matching
            // the old playlist; only then is the new list pushed to the service again after
            // syncing. A service playing another activity's list gives false and keeps its own
            // list.
            boolean wasPlaying = true;
            if ("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service must be updated if it uses this Playlist
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    wasPlaying = false;
                }
                // Use the saved shuffle and repeat preferences instead of those saved with the Playlist
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode playlistMode = getShufflePref();
                Playlist loadedPlaylist = Audio254884_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (wasPlaying) {
                        // wasPlaying being true implies audioService was non-null at the check
                        // above.
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackIndex = 0;
                    }
                    // Update the UI if this is a playlist activity
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy of the playlist; expand it
                expandPlaylist();
            } else if ("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service must be updated if it uses this Playlist
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode playlistMode = getShufflePref();
                Playlist loadedPlaylist = Audio254884_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackIndex = 0;
                    }
                }
                stopRefreshSpinner();// Only call this on the UI thread
            } else if ("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the controls and ignores them all while the service plays
     * another list. STATE_CHANGED switches the buttons, blink and seek bar by state and redraws
     * the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the status, and
     * ERROR shows its message as the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                // Do not update the UI
                return;
            }
            if ("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
                // Paused starts the time blink, and Preparing shows the new title with progress
                // reset. Playing redraws from the service. Stopped resets the bar and blanks any
                // real title while leaving the no_track text.
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or null text shows no_track. A non-empty text becomes empty when the
                // service is stopped and the status shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Clear the text if the player is stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setStatusText(nowPlayingText);
            } else if ("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.torvevio.mayada.elhanawi.zrikaphone.broadcast.ERROR".equals(action)) {
                // Display error message
                String errorMessage = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the download cache with this playlist off the main thread, then redraws the rows
     * if any cache entry changed. The activity field must be set before execute, and onStop
     * cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio254884 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage counts as readable when mounted, even read-only; gotConnection decides
                // whether queued downloads may start.
                String state = Environment.getExternalStorageState();
                boolean gotContent = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean gotConnection = ConnectivityUtils.canDownload();
                AudioItem playingTrack;
                if (activity.audioService != null) {
                    // Only the service's current item can count as playing; when another list is
                    // playing, AudioItem.empty() is compared instead.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        playingTrack = activity.audioService.getCurrentItem();
                    } else {
                        playingTrack = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && isCancelled() == false; trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = false;
                            // URIs are compared after normalizeUri and ignoring case, so
                            // differently written forms of one address match.
                            if (playingTrack != null && track.uri != null && playingTrack.uri != null) {
                                String trackUri = AudioItem.normalizeUri(track.uri);
                                String playingTrackUri = AudioItem.normalizeUri(playingTrack.uri);
                                isCurrentTrack = trackUri.equalsIgnoreCase(playingTrackUri);
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Unpin items whose file is no longer available
                                    if (!(gotContent && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Pin downloaded items whose file exists, otherwise reset them
                                    if (gotContent && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.State status = cacheItem.state;
                                // Queued downloads restart when a connection is available. An
                                // entry still marked PLAYING or STREAMING that is not the
                                // service's current track of this list is set to STOPPED.
                                if (gotConnection && status == CacheItem.State.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else {
                                    if (status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) {
                                        if (isCurrentPlaylist == false || isCurrentTrack == false) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.State.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // If this is the current track in the current playlist, update its display state
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Playing becomes STREAMING or PLAYING according to the service's
                                // streaming flag, and paused becomes PAUSED; any other state
                                // leaves the entry as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.State.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and downloaded checks run, and play states
                    // are left untouched.
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && isCancelled() == false; trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Unpin items whose file is no longer available
                                    if (!(gotContent && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Pin downloaded items whose file exists, otherwise reset them
                                    if (gotContent && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (isCancelled() == false && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
