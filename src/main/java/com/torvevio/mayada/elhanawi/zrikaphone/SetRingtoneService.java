package com.torvevio.mayada.elhanawi.zrikaphone;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied
 * into the matching public folder of external storage (Ringtones, Notifications, Alarms),
 * registered with the media store, and set through RingtoneManager. The outcome goes out as a
 * local broadcast: RINGTONE_SET, or ERROR with ERROR_MESSAGE. Runs on the IntentService worker.
 */
public class SetRingtoneService extends IntentService {
    private static final String PACKAGE_NAME = "com.torvevio.mayada.elhanawi.zrikaphone.SetRingtoneService";

    private static final String EXTRA_AUDIO_ITEM = PACKAGE_NAME + ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PACKAGE_NAME + ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PACKAGE_NAME + ".RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.torvevio.mayada.elhanawi.zrikaphone.extra.ERROR_MESSAGE";

    private static final String BROADCAST_RINGTONE_SET = PACKAGE_NAME + ".RINGTONE_SET";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directoryName = getDirectoryForType(type);
        if (item == null || item.uri == null || item.uri.length() == 0 || directoryName == null) {
            broadcastError(getString(R.string.error_setting_sound, (item != null && item.title != null) ? item.title : ""));
            return;
        }
        String title = (item.title != null && item.title.length() > 0) ? item.title : lastSegment(item.uri);
        File file = null;
        try {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            if (directory == null || !(directory.isDirectory() || directory.mkdirs())) {
                throw new IOException("Cannot create " + directory);
            }
            file = new File(directory, makeFileName(title, item.uri));
            copyTrack(item, folder, file);
            Uri soundUri = registerSound(file, title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            // RingtoneManager ignores, without an exception, a URI whose MIME type it cannot
            // resolve; reading the setting back tells whether it took.
            Uri actual = RingtoneManager.getActualDefaultRingtoneUri(this, type);
            if (!soundUri.equals(actual)) {
                throw new IOException("The default sound was not changed to " + soundUri);
            }
            Intent done = new Intent(BROADCAST_RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            broadcastError(getString(R.string.error_setting_sound, title));
        }
    }

    /**
     * 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
     * type has no folder.
     */
    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * An asset is read from the playlist's folder in the app's assets; anything else from its
     * URI (a plain path is read as a file). A partial copy is deleted.
     */
    private void copyTrack(AudioItem item, String folder, File target) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
            in = getAssets().open(path);
        } else {
            try {
                in = new URL(item.uri).openStream();
            } catch (MalformedURLException e) {
                File source = new File(item.uri);
                if (!source.isFile()) {
                    throw e;
                }
                in = new FileInputStream(source);
            }
        }
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                copied = true;
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (!copied) {
                target.delete();
            }
        }
    }

    /**
     * Replaces any media store row for the file with a new one flagged for the sound type. When
     * the media store gives no row, the file's own URI is used.
     */
    private Uri registerSound(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, guessMimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        Uri soundUri = null;
        ContentResolver resolver = getContentResolver();
        try {
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            soundUri = resolver.insert(contentUri, values);
        } catch (RuntimeException e) {
            // No usable media store; fall back to the file itself.
        }
        return (soundUri != null) ? soundUri : Uri.fromFile(file);
    }

    /**
     * The title with characters that file systems refuse replaced, plus the source's extension
     * (".mp3" when it has none). For example "Call: 1" from "a/b.ogg" gives "Call_ 1.ogg".
     */
    private static String makeFileName(String title, String uri) {
        String extension = ".mp3";
        String last = lastSegment(uri);
        int dot = last.lastIndexOf('.');
        if (dot > 0 && last.length() - dot <= 6 && last.length() - dot > 1) {
            extension = last.substring(dot);
        }
        String name = (title != null) ? title.trim() : "";
        if (name.endsWith(extension)) {
            name = name.substring(0, name.length() - extension.length());
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (name.length() == 0 || name.startsWith(".")) {
            name = "sound" + name;
        }
        return name + extension;
    }

    private static String lastSegment(String uri) {
        String path = uri;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        return (slash >= 0) ? path.substring(slash + 1) : path;
    }

    private static String guessMimeType(String fileName) {
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType == null || !(mimeType.startsWith("audio/") || mimeType.equals("application/ogg"))) {
            String lower = fileName.toLowerCase(java.util.Locale.ROOT);
            if (lower.endsWith(".ogg") || lower.endsWith(".oga")) {
                mimeType = "audio/ogg";
            } else if (lower.endsWith(".m4a") || lower.endsWith(".aac")) {
                mimeType = "audio/mp4";
            } else if (lower.endsWith(".wav")) {
                mimeType = "audio/x-wav";
            } else {
                mimeType = "audio/mpeg";
            }
        }
        return mimeType;
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
