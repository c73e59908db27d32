package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts its progress
 * (locally) with every extra of the request.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // TIMESTAMP of the latest cancel request for each Internet address
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on the main thread, so that it reaches the download running on
     * the worker thread and the ones queued behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download is cancelled by a cancel request for its address made at or after its own request.
     */
    private boolean isCancelled(final Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    private void broadcast(final String name, final Intent request, final Intent extras) {
        final Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(final Intent request, final File to, final String message) {
        to.delete();
        broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        final File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(request)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        // Without OVERWRITE, a file already at the path is kept as the download
        if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request, null);
            return;
        }
        broadcast("DOWNLOADING", request, null);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // A type such as "text/html; charset=utf-8" is matched without its parameters
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(request, to, "Unacceptable type " + type);
                return;
            }

            final long totalBytes = Math.max(connection.getContentLengthLong(), 0L);
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0 && !isCancelled(request); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcast("PROGRESS", request, new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            if (isCancelled(request)) {
                to.delete();
                broadcast("CANCELLED", request, null);
            } else {
                broadcast("DOWNLOADED", request, null);
            }
        } catch (IOException e) {
            // Such as a FileNotFoundException for an HTTP 404 answer
            broadcastError(request, to, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
