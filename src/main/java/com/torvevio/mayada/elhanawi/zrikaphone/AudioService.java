package com.torvevio.mayada.elhanawi.zrikaphone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the playlist handed in by the activity with a MediaPlayer, one track at a time. Commands
 * arrive as intents (START, PLAY, PAUSE, STOP, PREVIOUS, NEXT); the activity follows playback
 * through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, ERROR). All work runs on the main thread; the playlist manager's worker thread
 * reaches the running instance only through onPlaylistLoaded and onPlaylistExpanded, which post
 * to it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PACKAGE_NAME = "com.torvevio.mayada.elhanawi.zrikaphone";

    private static final String ACTION_START = PACKAGE_NAME + ".audio.action.START";
    private static final String ACTION_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE_NAME + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE_NAME + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE_NAME + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE_NAME + ".audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PACKAGE_NAME + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The running instance, set in onCreate and cleared in onDestroy (both on the main thread).
     * Volatile because the playlist manager's worker thread reads it.
     */
    private static volatile AudioService instance;

    /**
     * With autoPlay set, the track a waiting PLAY asked for: a playlist handed in with
     * setPlaylist, or adopted from the playlist manager, whose id is pendingPlaylistId starts
     * playing here once. The activity resets both on each hand-over of its own playlist.
     */
    public int nextTrackIndex;
    private boolean autoPlay;
    private String pendingPlaylistId;
    private String pendingTitle;

    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private boolean bound;

    private Playlist playlist;
    private MediaPlayer player;
    /** True once the current player has finished preparing. */
    private boolean prepared;
    /** False when a pause arrived while the player was still preparing. */
    private boolean startWhenPrepared;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track being prepared, played or paused, and its index in the playlist; null and -1 when stopped. */
    private AudioItem currentItem;
    private int currentIndex = -1;
    private int playerType;

    /**
     * Called on the playlist manager's worker thread after it loads the saved playlist.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    /**
     * Called on the playlist manager's worker thread after an expansion, with the expanded
     * playlist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    private static void offerPlaylist(final Playlist offered) {
        final AudioService service = instance;
        if (service != null && offered != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The service may have been destroyed between the post and this run.
                    if (instance == service) {
                        service.adoptPlaylist(offered);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        stopIfIdle();
        // true asks for onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                previous();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            } else if (ACTION_START.equals(action)) {
                // START only brings the service up for binding.
                stopIfIdle();
            }
        } else {
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the playing track: a new playlist takes effect with the next PLAY, PREVIOUS, NEXT or
     * track end. A waiting PLAY for this playlist starts here.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        servePendingPlay();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            pendingTitle = null;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * @return the playback position in ms, or -1 without a prepared player
     */
    public int getPosition() {
        if (player != null && prepared) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * @return the track length in ms, or -1 without a prepared player or when the length is
     *         unknown (live streams)
     */
    public int getDuration() {
        if (player != null && prepared) {
            try {
                int duration = player.getDuration();
                return (duration < 0) ? -1 : duration;
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Seeks the prepared track and reports the new position with POSITION_CHANGED. Live streams
     * and a service without a prepared track ignore it.
     */
    public void seekTo(int position) {
        if (player != null && prepared && !isLive(currentItem)) {
            try {
                player.seekTo(position);
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, position);
                broadcaster.sendBroadcast(intent);
            } catch (IllegalStateException e) {
                // The player left its prepared state; nothing to seek.
            }
        }
    }

    /**
     * True while a track plays or is being prepared to play (the pause button shows then).
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Active means a new play request may take over: true unless a paused track is held for its
     * owner to resume (so auto-play in the activity skips only a paused session of its playlist).
     */
    public boolean isActive() {
        return state != PlaybackState.Paused;
    }

    /**
     * True while a live stream plays or is being prepared.
     */
    public boolean isStreaming() {
        return isPlaying() && isLive(currentItem);
    }

    /**
     * True while a track is being prepared, played or paused.
     */
    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTitle() {
        if (currentItem != null) {
            return titleOf(currentItem);
        }
        return getString(R.string.no_track);
    }

    /**
     * @return the track being prepared, played or paused; null when stopped
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        }
        // Otherwise a pause arrived while preparing: the track stays Paused, ready to resume.
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist == null) {
            stop();
            return;
        }
        syncPlaylistCursor();
        int index = playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        if (index == -1 || !playlist.isValidIndex(index)) {
            stop();
        } else {
            startTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Handled: no completion callback follows.
        return true;
    }

    /**
     * A PLAY that names a playlist the service does not hold (a finished download whose activity
     * is gone) waits for it: the track is remembered and the playlist manager is asked to load
     * the saved copy, which arrives through onPlaylistLoaded.
     */
    private void handlePlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            nextTrackIndex = index;
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    String title = pendingTitle;
                    setAutoPlay(false);
                    broadcastError(getString(R.string.error_playing_track, (title != null) ? title : ""));
                    stopIfIdle();
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Resumes a paused track at the same index, leaves a track that already plays at that index
     * alone, and otherwise starts the track. An invalid index falls back to the playlist's
     * current track, then to the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            stopIfIdle();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        boolean sameTrack = (currentItem != null && index == currentIndex
                && AudioItem.isSame(playlist.getItem(index), currentItem));
        if (sameTrack && state == PlaybackState.Paused) {
            playlist.setCurrentIndex(index);
            resume();
        } else if (sameTrack && isPlaying()) {
            playlist.setCurrentIndex(index);
            setState(state);
        } else {
            startTrack(index);
        }
    }

    private void resume() {
        if (player == null) {
            return;
        }
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Paused while preparing: start once prepared.
            startWhenPrepared = true;
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null && prepared) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing && player != null) {
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        currentIndex = -1;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText("");
        stopIfIdle();
    }

    private void previous() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        syncPlaylistCursor();
        int index = playlist.previous();
        if (playlist.isValidIndex(index)) {
            startTrack(index);
        }
    }

    private void next() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        syncPlaylistCursor();
        int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
        if (index == -1 || !playlist.isValidIndex(index)) {
            stop();
        } else {
            startTrack(index);
        }
    }

    /**
     * Points the playlist's cursor at the track being played, when that track is still at its
     * index, so moving through the list starts from it.
     */
    private void syncPlaylistCursor() {
        if (currentItem != null && playlist.isValidIndex(currentIndex)
                && AudioItem.isSame(playlist.getItem(currentIndex), currentItem)) {
            playlist.setCurrentIndex(currentIndex);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        releasePlayer();
        if (item == null) {
            fail(null);
            return;
        }
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        prepared = false;
        startWhenPrepared = true;
        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcaster.sendBroadcast(trackChanged);
        broadcastNowPlayingText(titleOf(item));
        setState(PlaybackState.Preparing);

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            setDataSource(mp, item);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /**
     * An asset is read through its descriptor, under the playlist's folder when one is set;
     * anything else is played from its URI.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            String folder = (playlist != null) ? playlist.folder : null;
            String path = (folder == null || folder.isEmpty()) ? uri : folder + "/" + uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            mp.setDataSource(this, Uri.parse(uri));
        }
    }

    /**
     * Ends playback of item with an error: Stopped first, then ERROR, so the activity shows the
     * message after clearing its status on the stop.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        currentItem = null;
        currentIndex = -1;
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, (item != null) ? titleOf(item) : ""));
        stopIfIdle();
    }

    /**
     * A playlist from the playlist manager is adopted when a waiting PLAY asked for it, or when
     * it matches the service's own (same id, another object). In the second case the playing
     * track, the modes and the shuffle order carry over; a playlist without the playing track is
     * not adopted.
     */
    private void adoptPlaylist(Playlist offered) {
        if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(offered.id)) {
            setPlaylist(offered);
            return;
        }
        Playlist own = playlist;
        if (own == null || own == offered || !own.matches(offered)) {
            return;
        }
        if (currentItem != null) {
            int index = indexOf(offered, currentItem);
            if (index == -1) {
                return;
            }
            offered.setCurrentIndex(index);
            currentIndex = index;
        }
        offered.repeatMode = own.repeatMode;
        offered.shuffleMode = own.shuffleMode;
        if (offered.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (own.shuffleOrder != null && own.shuffleOrder.size() == offered.size()) {
                offered.shuffleOrder = new ArrayList<>(own.shuffleOrder);
            } else {
                offered.shuffle();
            }
        }
        setPlaylist(offered);
    }

    /**
     * Plays the track a waiting PLAY asked for once its playlist is here.
     */
    private void servePendingPlay() {
        if (!autoPlay || pendingPlaylistId == null || playlist == null || !pendingPlaylistId.equals(playlist.id)) {
            return;
        }
        int index = nextTrackIndex;
        String title = pendingTitle;
        setAutoPlay(false);
        if (playlist.isValidIndex(index)) {
            startTrack(index);
        } else {
            broadcastError(getString(R.string.error_playing_track, (title != null) ? title : ""));
            stopIfIdle();
        }
    }

    private static int indexOf(Playlist list, AudioItem item) {
        int size = list.size();
        for (int n = 0; n < size; n++) {
            if (item.equals(list.getItem(n))) {
                return n;
            }
        }
        if (item.uri != null) {
            for (int n = 0; n < size; n++) {
                AudioItem other = list.getItem(n);
                if (other != null && item.uri.equalsIgnoreCase(other.uri)) {
                    return n;
                }
            }
        }
        return -1;
    }

    private static boolean isLive(AudioItem item) {
        return item != null && item.type != null && item.type.isLive();
    }

    private static String titleOf(AudioItem item) {
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return (item.uri != null) ? item.uri : "";
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        prepared = false;
        if (mp != null) {
            mp.setOnPreparedListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
            try {
                mp.reset();
            } catch (IllegalStateException e) {
                // release below still frees it.
            }
            mp.release();
        }
    }

    /**
     * A started service with nothing to play and no client ends itself; a paused track or a PLAY
     * waiting for its playlist keeps it.
     */
    private void stopIfIdle() {
        if (!bound && state == PlaybackState.Stopped && !(autoPlay && pendingPlaylistId != null)) {
            stopSelf();
        }
    }
}
