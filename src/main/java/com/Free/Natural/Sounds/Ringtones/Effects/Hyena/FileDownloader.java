package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) on a worker thread into the temporary path of TO_PATH, and moves it
 * to TO_PATH when complete. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each with
 * the start intent's extras, so the cache file name and the autoplay extras come back.
 */
public class FileDownloader extends IntentService {
    /**
     * PROGRESS is broadcast each time this many more bytes have arrived, and at the end.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.UNACCEPTABLE_MIME_TYPES");
        File tempFile = new File(AudioCacheMap.getTempPathOf(toPath));
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                // The answer is not stored.
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // An unknown length is sent as 0, which shows no progress bar.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long reportedBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= PROGRESS_STEP) {
                        broadcastProgress(intent, progressBytes, totalBytes);
                        reportedBytes = progressBytes;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            broadcastProgress(intent, progressBytes, totalBytes);
            if (!tempFile.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + tempFile + " to " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException exception) {
            tempFile.delete();
            broadcastError(intent, exception.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent makeBroadcast(Intent startIntent, String result) {
        Intent broadcast = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(startIntent);
        return broadcast;
    }

    private void broadcast(Intent startIntent, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(makeBroadcast(startIntent, result));
    }

    private void broadcastProgress(Intent startIntent, long progressBytes, long totalBytes) {
        Intent broadcast = makeBroadcast(startIntent, "PROGRESS");
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent startIntent, String errorMessage) {
        Intent broadcast = makeBroadcast(startIntent, "ERROR");
        broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hyena.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
