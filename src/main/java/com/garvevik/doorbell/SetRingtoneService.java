package com.garvevik.doorbell;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes one sound of the soundboard the default ringtone, notification or alarm sound, one
 * request at a time on the IntentService worker thread. The sound, an asset or a downloaded file,
 * is copied into the shared folder of its type, registered with MediaStore and set as the default
 * of that type. The result goes out as a local broadcast: RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.garvevik.doorbell.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.garvevik.doorbell.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.garvevik.doorbell.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = "com.garvevik.doorbell.SetRingtoneService.RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = "com.garvevik.doorbell.SetRingtoneService.ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = "com.garvevik.doorbell.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.garvevik.doorbell.SetRingtoneService.ERROR";

    private static final String DEFAULT_MIME_TYPE = "audio/*";

    private static final int BUFFER_SIZE = 8192;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to -1, which fails the check below as an unknown type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directoryName = getDirectoryName(type);
        // Checked before the item, so every error broadcast carries the requested type.
        if (directoryName == null) {
            sendError(type, "Unknown ringtone type: " + type);
            return;
        }
        if (item == null) {
            sendError(type, "No sound given");
            return;
        }
        String name = getFileName(item);
        // A path ending in "/" gives an empty name. For example, "sounds/" yields "".
        if (name.isEmpty()) {
            sendError(type, "The sound has no file name");
            return;
        }

        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the shared folder, and the copy is
                // written through its uri.
                uri = insert(item, folder, name, directoryName, type);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                // mkdirs returns false for a folder that is already there, so that case is checked.
                if (!directory.mkdirs() && !directory.isDirectory()) {
                    throw new IOException("Could not create " + directory.getAbsolutePath());
                }
                File target = new File(directory, name);
                // The copy comes before registering, because register reads the file's size.
                copySound(item, folder, target);
                uri = register(item, name, target, type);
            }
            // Throws SecurityException without permission to write system settings. The catch
            // below turns it into an error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            // Sent as a string in the broadcast extras.
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // Some exceptions have no message, so their class and text are sent instead.
            sendError(type, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The shared folder of the type, or null for a type that RingtoneManager does not set. */
    private static String getDirectoryName(int type) {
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
     * The item's name, else the last part of its path. Only the last part of either is taken, so
     * the copy stays in the folder of its type.
     */
    private static String getFileName(AudioItem item) {
        String name = item.name != null ? item.name.trim() : "";
        if (name.isEmpty()) {
            name = AudioItem.normalizePath(item.path);
        }
        // With no '/', lastIndexOf gives -1 and the whole name is kept: "sounds/bell.ogg" gives
        // "bell.ogg".
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * Copies the sound to target: a local item from the assets (within the folder, when there is
     * one), any other item from its downloaded file. A failed copy is deleted.
     */
    private void copySound(AudioItem item, String folder, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            copySound(item, folder, out);
        } catch (IOException e) {
            // A partly written file is removed before the error goes on.
            target.delete();
            throw e;
        }
    }

    private void copySound(AudioItem item, String folder, OutputStream out) throws IOException {
        try (InputStream in = openSound(item, folder)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isLocal()) {
            // With a folder "sounds" and a path "bell.ogg" this opens "sounds/bell.ogg".
            String fullPath = folder == null || folder.isEmpty() ? item.path : folder + "/" + item.path;
            return getAssets().open(fullPath);
        }
        // A non-local sound that was never downloaded fails here as FileNotFoundException, an
        // IOException, and is reported as an error.
        String cached = AudioCacheMap.getCachedFile(item.path);
        if (cached == null) {
            throw new FileNotFoundException("No downloaded file for " + item.path);
        }
        return new FileInputStream(cached);
    }

    /**
     * Registers the copy with MediaStore as a sound of the type only, replacing any earlier row
     * for the same file, and returns its new uri.
     */
    private Uri register(AudioItem item, String name, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = describe(item, name, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        // The table is picked by the path, internal or external storage.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting first keeps one MediaStore row per copied file when the same sound is set
        // again.
        ContentResolver resolver = getContentResolver();
        // The path goes in as a parameter, never into the selection text.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Could not add " + path + " to the media store");
        }
        return uri;
    }

    /**
     * From Android 10 on: adds the sound to MediaStore in the shared folder of its type and copies
     * it into the file MediaStore made; a failed copy is removed again. Returns its uri.
     */
    private Uri insert(AudioItem item, String folder, String name, String directoryName, int type)
            throws IOException {
        ContentValues values = describe(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Could not add " + name + " to the media store");
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            copySound(item, folder, out);
        } catch (IOException e) {
            // Removes the MediaStore row, so no empty entry is left after a failed copy.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /** The sound's title, MIME type and the type flags, for its MediaStore row. */
    private static ContentValues describe(AudioItem item, String name, int type) {
        // A blank title falls back to the file name.
        String title = item.title != null && !item.title.trim().isEmpty() ? item.title : name;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Not flagged as music, so it is kept out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** The MIME type of the file name's extension, "audio/*" when it is unknown. */
    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return DEFAULT_MIME_TYPE;
        }
        // Locale.US keeps the lowercasing free of locale case rules: "Bell.OGG" gives "ogg".
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
    }

    private void sendError(int type, String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
