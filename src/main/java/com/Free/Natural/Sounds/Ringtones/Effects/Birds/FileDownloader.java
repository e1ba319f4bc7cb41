/*
 * Handles each download request on the IntentService worker thread, one after another. It opens an
 * HTTP connection to the source URI and rejects error statuses and unwanted MIME types. It then
 * streams the body into a .part file and renames that onto the target path. Every broadcast goes
 * through broadcast, which copies the request's extras onto it, so receivers can match a result to
 * its request. DOWNLOADING is sent only after the checks pass, PROGRESS at most every half second
 * while copying, then DOWNLOADED or ERROR.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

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

/**
 * Downloads a URL over HTTP to a file, one intent at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR, each with the request's extras
 */
public class FileDownloader extends IntentService
{
  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    // Written beside the file and renamed once complete, so a failure leaves no partial file
    File partFile = new File(file.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      // Without EXTRA_OVERWRITE, an existing target fails the request before any connection is
      // opened.
      if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
        throw new IOException(file.getPath() + " already exists");
      }
      connection = (HttpURLConnection)new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int responseCode = connection.getResponseCode();
      // Any status of 400 or more, such as 404, becomes an ERROR broadcast carrying the code and
      // message.
      if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
        throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
      }
      String contentType = connection.getContentType();
      ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
      if ((contentType != null) && (unacceptableMimeTypes != null)) {
        // Only the media type before any parameters is compared, lowercased: a Content-Type of
        // "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be lowercase to
        // match.
        String mimeType = contentType.split(";")[0].trim().toLowerCase();
        if (unacceptableMimeTypes.contains(mimeType)) {
          throw new IOException(fromUri + " is " + mimeType);
        }
      }
      broadcast(new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.DOWNLOADING"), intent);

      // getContentLength gives -1 when the length is unknown, and every PROGRESS then carries -1
      // as the total.
      long totalBytes = connection.getContentLength();
      long progressBytes = 0;
      long lastProgressTime = 0;
      byte[] buffer = new byte[8192];
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(partFile);
      try {
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
          out.write(buffer, 0, count);
          progressBytes += count;
          // At most two progress broadcasts a second
          long now = System.currentTimeMillis();
          // lastProgressTime starts at 0, so the first chunk always broadcasts PROGRESS; after
          // that, chunks arriving within 500 ms of the last broadcast send none.
          if (now - lastProgressTime >= 500) {
            lastProgressTime = now;
            broadcast(new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.PROGRESS")
              .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes)
              .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes), intent);
          }
        }
      }
      finally {
        out.close();
        in.close();
      }
      // The body is complete here, and only now does the target path receive the data.
      if (!partFile.renameTo(file)) {
        throw new IOException("Unable to write " + file.getPath());
      }
      broadcast(new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.DOWNLOADED"), intent);
    }
    catch (IOException ex) {
      // Runs for every failure, including those before the .part file exists, when delete simply
      // returns false.
      partFile.delete();
      broadcast(new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Birds.FileDownloader.broadcast.ERROR")
        .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(ex.getMessage())), intent);
    }
    finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Broadcast with the request's extras
   * @param broadcast
   * @param request
   */
  private void broadcast(Intent broadcast, Intent request) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(request));
  }
}
