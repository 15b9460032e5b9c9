/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept as a status held both in
 * a volatile field and as a string in private SharedPreferences, so other components can poll it
 * through the static getStatus-based helpers. The loaded or expanded playlist sits in a static
 * field shared with callers, and expansion works on whatever a load left there, so a load must
 * succeed before an expand. Cancellation comes in through onStartCommand on the main thread, and
 * the worker sees it through volatile flags.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio254884_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.torvevio.mayada.elhanawi.zrikaphone.Audio254884.PlaylistManager";

	private LocalBroadcastManager broadcaster;

	private static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME + ".action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST = PACKAGE_NAME + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.torvevio.mayada.elhanawi.zrikaphone.PlaylistManager.extra.STATUS";

	/**
	 * Written only through setStatus, which also persists it; it stays UNKNOWN until the first
	 * request sets it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.FileHandler loader;
	/**
	 * Static, so it outlives this service instance and other components can reach it through
	 * getCurrentPlaylist and setCurrentPlaylist; inside the service only a successful load or
	 * expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.Builder builder;
	/**
	 * Only ever set to true, by a cancel intent in onStartCommand; the worker reads it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled;

	public Audio254884_PlaylistManager() {
		super(Audio254884_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent that lacks
	 * this extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio254884_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.FileHandler();
		try {
			// Taken before the file is read, so the age is measured from the start of the load.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load sets no status here, a failed one ERROR_LOADING; the caller gets null.
			if (!loader.isCancelled() && loader.state != Playlist.FileHandler.State.FAILED) {
				long age = now - loader.timestamp;
				// A timestamp in the future, which gives a negative age, also counts as stale.
				// Example: with a max age of 86,400,000 ms and a file saved two days earlier, the
				// age is about 172,800,000 ms, so the status becomes STALE and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.state == Playlist.FileHandler.State.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made right afterwards from another
		// component already sees the new value.
		SharedPreferences sp = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor se = sp.edit();
			if (se != null) {
				se.putString("STATUS", status.name());
				se.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when no request has yet recorded a status in this preferences file.
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PACKAGE_NAME + '.';
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		switch (getStatus(contextWrapper)) {
		case LOADING:
		case EXPANDING:
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Bad arguments fail fast with ERROR_SAVING before any file is opened.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The new handler replaces any earlier loader, so a cancel from onStartCommand acts on
		// this save; its state moves from RUNNING to DONE, or to FAILED on an I/O error.
		loader = new Playlist.FileHandler(playlist);
		try {
			loader.state = Playlist.FileHandler.State.RUNNING;

			DataOutputStream output = null;
			try {
				output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				loader.write(output);
				loader.state = Playlist.FileHandler.State.DONE;
			} catch (IOException e) {
				loader.state = Playlist.FileHandler.State.FAILED;
				// Rethrown after the handler is marked, so the outer catch logs it and falls
				// through to ERROR_SAVING.
				throw e;
			} finally {
				if (output != null) {
					try {
						// Flushes before closing, with close in its own finally so the stream is
						// closed even if the flush throws; an exception here also reaches the
						// outer catch.
						output.flush();
					} finally {
						output.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left unmarked when the service is destroyed, whereas a pending or
		// running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == Playlist.FileHandler.State.PENDING || loader.state == Playlist.FileHandler.State.RUNNING)) {
			loader.state = Playlist.FileHandler.State.CANCELLED;
		}
		if (builder != null && (builder.state == Playlist.Builder.State.PENDING || builder.state == Playlist.Builder.State.RUNNING)) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is recorded first so that isLoadingOrExpanding reports it while the file
				// is being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}

				// Checked after loading because a cancel sent meanwhile sets these flags from the
				// main thread; a builder left behind by an earlier expand in this instance is
				// checked as well.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist set (STALE, NOT_FOUND, ERROR_LOADING).
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before LOADED is broadcast, so receivers can
					// read it through getCurrentPlaylist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist base = null;
				// Expansion builds on the playlist left by a previous load or expand, and fails at
				// once when there is none.
				if (currentPlaylist != null) {
					base = currentPlaylist;
					playlistId = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off but a null one does not, so with the flag set
				// a missing filename reaches savePlaylist and ends as ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Resources rsrc = null;
				String[] filenames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (base != null && (rsrc = getResources()) != null) {
					// The builder keeps the base id and title and copies its creator, artwork,
					// description and annotation; the resource ids default to 0 when their extras
					// are absent.
					builder = new Playlist.Builder(base.id, base.title);
					filenames = rsrc.getStringArray(filesResId);
					titles = rsrc.getStringArray(titlesResId);
					descriptions = rsrc.getStringArray(descriptionsResId);
					trackTypes = rsrc.getStringArray(trackTypesResId);
					builder.creator = base.creator;
					builder.artwork = base.artwork;
					builder.description = base.description;
					builder.annotation = base.annotation;
					playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
				}

				// A cancel that arrived while tracks were being added leaves the builder
				// cancelled, so its result is dropped.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
					if (saveAfterExpanding) {
						// Saving moves the status on from EXPANDED to SAVING, and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here and not in onHandleIntent because intents wait in a queue behind the
			// running request; flagging the service, loader and builder lets that request see the
			// cancel.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.FileHandler.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, which queues it, and onHandleIntent then
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
