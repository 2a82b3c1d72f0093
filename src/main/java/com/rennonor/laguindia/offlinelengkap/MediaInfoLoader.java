/*
 * Three separate entry points share the split between assets and network addresses that MediaInfo
 * carries. load checks that an AudioItem's source can be reached and builds its MediaInfo,
 * readTrackInfo extracts tags with MediaMetadataRetriever, and play hands the source to a
 * MediaPlayer. The first two do their blocking work on a new thread and post results through a
 * main-looper Handler, while play returns at once and leaves preparation to the player. An item
 * counts as an asset only when its track type is "file"; every other type is fetched over the
 * network.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Finds out, off the main thread, what a track plays from, reads its tags and starts its playback.
 */
final class MediaInfoLoader {
    /** The media cannot be reached. */
    static final int STATUS_UNREACHABLE = -1;
    /** What answers is not audio. */
    static final int STATUS_NOT_AUDIO = -3;

    /**
     * statusCode is STATUS_UNREACHABLE or STATUS_NOT_AUDIO, matching the message in status.
     */
    interface AudioCallback {
        void onMediaInfo(MediaInfo mediaInfo);

        void onStatus(String status, int statusCode);
    }

    private MediaInfoLoader() {
    }

    /**
     * Calls back on the main thread: onStatus first when the media cannot be reached or is not
     * audio, then onMediaInfo.
     */
    static void load(final Context context, final AudioItem item, final AudioCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String status = null;
                // Both stay at null and 0 when the check passes, and no onStatus is sent.
                int statusCode = 0;
                boolean asset = "file".equals(item.trackType);
                try {
                    if (asset) {
                        // Opening and closing the descriptor only proves the asset can be opened.
                        // openFd also throws IOException for an asset stored compressed, which is
                        // then reported as unreachable.
                        context.getAssets().openFd(item.file).close();
                    } else {
                        String contentType = askContentType(item.file);
                        // The check is case-sensitive, and a missing type counts as not audio:
                        // "application/octet-stream" or null both give STATUS_NOT_AUDIO.
                        if (contentType == null || !contentType.startsWith("audio/")) {
                            status = context.getString(R.string.media_not_audio, item.file);
                            statusCode = STATUS_NOT_AUDIO;
                        }
                    }
                } catch (IOException ex) {
                    // This covers a non-200 answer from askContentType as well as connection
                    // failures and a missing asset.
                    status = context.getString(R.string.media_unreachable, item.file);
                    statusCode = STATUS_UNREACHABLE;
                }
                // The MediaInfo is built even when a status was set, so the caller still receives
                // the item and decides what to do with it.
                final MediaInfo mediaInfo = new MediaInfo(item.file, asset, "stream".equals(item.trackType));
                final String finalStatus = status;
                final int finalStatusCode = statusCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalStatus != null) {
                            callback.onStatus(finalStatus, finalStatusCode);
                        }
                        callback.onMediaInfo(mediaInfo);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks an http(s) address for its type; only the response's headers are read.
     */
    private static String askContentType(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Ten seconds each for connecting and for reading, so a silent server ends as
            // STATUS_UNREACHABLE instead of holding the thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + address);
            }
            return connection.getContentType();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads a track's tags off the main thread and runs the matching callback on the main thread:
     * onStream for a live stream, which has none, onFailure when they cannot be read.
     */
    static void readTrackInfo(final Context context, final MediaInfo mediaInfo, final TrackInfoCallback callback,
                              final Runnable onStream, final Runnable onFailure) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if (mediaInfo.stream) {
            // The callback is posted even when called from the main thread, so onStream never runs
            // inside this call.
            mainHandler.post(onStream);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (mediaInfo.asset) {
                        try (AssetFileDescriptor fd = context.getAssets().openFd(mediaInfo.source)) {
                            // Offset and length pick the asset's bytes out of the descriptor that
                            // openFd returns.
                            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        }
                    } else {
                        // The headers overload is the one that accepts a network address; the map
                        // is empty, so no extra headers are sent.
                        retriever.setDataSource(mediaInfo.source, new HashMap<String, String>());
                    }
                    final TrackMetadata metadata = new TrackMetadata(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(metadata);
                        }
                    });
                } catch (IOException | RuntimeException ex) {
                    mainHandler.post(onFailure);
                } finally {
                    try {
                        // The retriever is released on every path, including after a failure.
                        retriever.release();
                    } catch (IOException ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * A player that starts the track as soon as it is prepared.
     */
    static MediaPlayer play(Context context, MediaInfo mediaInfo) throws IOException {
        // The caller owns the returned player and has to release it; nothing here does.
        MediaPlayer player = new MediaPlayer();
        if (mediaInfo.asset) {
            try (AssetFileDescriptor fd = context.getAssets().openFd(mediaInfo.source)) {
                player.setDataSource(fd);
            }
        } else {
            player.setDataSource(mediaInfo.source);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        // Returns before preparation finishes, so the returned player is not yet playing; playback
        // begins later in onPrepared.
        player.prepareAsync();
        return player;
    }
}
