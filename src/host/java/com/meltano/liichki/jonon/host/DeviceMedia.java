package com.meltano.liichki.jonon.host;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media framework for the host: what the MediaPlayer and MediaMetadataRetriever
 * shadows report about a source is read from the media itself (a WAV file's header and its
 * LIST/INFO tags), from an asset's file descriptor or the first bytes at a URL. A URL that can't
 * be read fails as the player would fail to open it; a stream of unknown length plays on.
 */
public final class DeviceMedia
{
    /** Duration given to a stream whose header names no length. */
    static final int UNBOUNDED_MILLIS = 24 * 60 * 60 * 1000;

    private DeviceMedia()
    {
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer
    {
        @Override
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException
        {
            register(DataSource.toDataSource(fd, offset, length), read(fd, offset, length));
            super.setDataSource(fd, offset, length);
        }

        @Override
        @Implementation
        protected void setDataSource(String path) throws IOException
        {
            register(DataSource.toDataSource(path), fetch(path));
            super.setDataSource(path);
        }

        private static void register(DataSource source, Media media)
        {
            if (media == null)
                ShadowMediaPlayer.addException(source, new IOException("Can't open the media"));
            else
                ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(media.durationMillis, 0));
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever
    {
        @Override
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length)
        {
            register(DataSource.toDataSource(fd, offset, length), read(fd, offset, length));
            super.setDataSource(fd, offset, length);
        }

        @Override
        @Implementation
        protected void setDataSource(String uri, Map<String, String> headers)
        {
            register(DataSource.toDataSource(uri, headers), fetch(uri));
            super.setDataSource(uri, headers);
        }

        private static void register(DataSource source, Media media)
        {
            if (media == null)
            {
                ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("Can't open the media"));
                return;
            }
            for (Map.Entry<Integer, String> tag : media.tags.entrySet())
                ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
        }
    }

    /** What a WAV header says. */
    static final class Media
    {
        int durationMillis = UNBOUNDED_MILLIS;
        final Map<Integer, String> tags = new HashMap<>();
    }

    private static Media read(FileDescriptor fd, long offset, long length)
    {
        try
        {
            // A positional read leaves the descriptor's own position alone; it is not closed here.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(length, 65536));
            new FileInputStream(fd).getChannel().read(buffer, offset);
            return parse(buffer.array(), buffer.position());
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static Media fetch(String url)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try (InputStream in = connection.getInputStream())
            {
                byte[] head = new byte[4096];
                int n = 0;
                for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; )
                    n += r;
                return parse(head, n);
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /**
     * Reads the fmt, LIST/INFO and data chunks of a RIFF WAVE header; other media give a source
     * of unknown length without tags.
     */
    static Media parse(byte[] bytes, int count)
    {
        Media media = new Media();
        ByteBuffer b = ByteBuffer.wrap(bytes, 0, count).order(ByteOrder.LITTLE_ENDIAN);
        if (count < 12 || !"RIFF".equals(text(bytes, 0, 4)) || !"WAVE".equals(text(bytes, 8, 4)))
            return media;
        int byteRate = 0;
        for (int at = 12; at + 8 <= count; )
        {
            String id = text(bytes, at, 4);
            long size = b.getInt(at + 4) & 0xffffffffL;
            if ("fmt ".equals(id) && at + 16 <= count)
                byteRate = b.getInt(at + 16);
            else if ("LIST".equals(id) && "INFO".equals(text(bytes, at + 8, 4)))
                readInfo(bytes, b, at + 12, (int) Math.min(count, at + 8 + size), media);
            else if ("data".equals(id))
            {
                // A live stream's header gives no real length.
                if (byteRate > 0 && size < 0x7fffffffL)
                    media.durationMillis = (int) (size * 1000 / byteRate);
                // Tags may follow a data chunk that was read whole.
                if (at + 8 + size > count)
                    break;
            }
            at += 8 + (int) size + (int) (size & 1);
        }
        return media;
    }

    private static void readInfo(byte[] bytes, ByteBuffer b, int at, int end, Media media)
    {
        Map<String, Integer> keys = Map.of("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
                "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST, "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
        while (at + 8 <= end)
        {
            int size = b.getInt(at + 4);
            Integer key = keys.get(text(bytes, at, 4));
            if (key != null && at + 8 + size <= end)
                media.tags.put(key, text(bytes, at + 8, size).replace("\0", "").trim());
            at += 8 + size + (size & 1);
        }
    }

    private static String text(byte[] bytes, int at, int length)
    {
        return new String(bytes, at, Math.max(0, Math.min(length, bytes.length - at)), StandardCharsets.ISO_8859_1);
    }
}
