/*
 * Sets a track as the device ringtone, notification or alarm sound on a worker thread.
 * onHandleIntent calls setSound, which checks the extras, picks the public folder for the
 * RingtoneManager type, copies the track there through openTrack, lists the copy in the media
 * store and makes it the default. setSound returns null on success or a message otherwise. That
 * message, or any exception, becomes an ERROR broadcast carrying ERROR_MESSAGE; success sends
 * RINGTONE_SET. Both broadcasts go only to this app's package.
 */
package com.meltano.liichki.jonon;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, adds it to the media
 * store as that kind of sound and makes it the default. The screen learns the outcome from the
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String error;
        try
        {
            error = setSound(intent);
        }
        catch (Exception e)
        {
            // Catching every Exception means a failure such as a storage or settings
            // SecurityException still produces an ERROR broadcast.
            error = e.toString();
        }
        Intent result = new Intent(error == null ? "com.meltano.liichki.jonon.SetRingtoneService.RINGTONE_SET"
                : "com.meltano.liichki.jonon.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivery is limited to receivers in this app.
        result.setPackage(getPackageName());
        if (error != null)
        {
            result.putExtra("com.meltano.liichki.jonon.SetRingtoneService.ERROR_MESSAGE", error);
        }
        sendBroadcast(result);
    }


    /**
     * Returns null when the sound was set, otherwise what went wrong.
     */
    private String setSound(Intent intent)
    {
        if (intent == null)
            return "no intent";
        AudioItem item = intent.getParcelableExtra("com.meltano.liichki.jonon.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.meltano.liichki.jonon.SetRingtoneService.AUDIO_FOLDER");
        // When the extra is missing this is -1, which falls to the default branch as "unknown
        // sound type -1".
        int type = intent.getIntExtra("com.meltano.liichki.jonon.SetRingtoneService.RINGTONE_TYPE", -1);
        if (item == null || item.uri == null)
            return "no item";
        if (item.trackType.isLiveStream())
            return "live stream";

        String directory;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        default:
            return "unknown sound type " + type;
        }
        // The copy is named after the last path segment, so "tones/bell.mp3" becomes "bell.mp3". A
        // file of that name already in the folder is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            return "no file name";
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored; a folder that still doesn't exist shows up as a
        // FileNotFoundException and a "copy failed" message.
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = openTrack(item, folder))
        {
            // Only a partly written copy is deleted; a failed download leaves an earlier one.
            try (OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            catch (IOException e)
            {
                file.delete();
                throw e;
            }
        }
        catch (IOException e)
        {
            return "copy failed: " + e;
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // When there is no title, the file name is used as the title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Exactly one of the three flags is true, the one matching the chosen type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Picks the internal or external audio table according to where the path lies.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // An earlier copy at the same path is replaced rather than listed twice.
        getContentResolver().delete(contentUri, "_data=?", new String[] {path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null)
            return "media store insert failed";
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return null;
    }


    /**
     * Asset items are read from the playlist's folder in the APK, remote items over HTTP.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        if (!item.isRemote())
            throw new IOException("unsupported uri " + item.uri);
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        // Any status outside 2xx, such as 404, becomes an IOException; setSound reports it as
        // "copy failed: java.io.IOException: HTTP 404".
        if (code < 200 || code >= 300)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection.getInputStream();
    }


    private static String mimeType(String name)
    {
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if ("wav".equals(extension))
            return "audio/x-wav";
        if ("mp3".equals(extension))
            return "audio/mpeg";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "audio/*";
    }
}
