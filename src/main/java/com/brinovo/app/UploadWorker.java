/*
 * Runs one upload as background work: it splits the file into byte ranges, gets a signed URL for
 * each part from the API, PUTs each range, and then posts the list of parts to finish the
 * multipart upload. It then polls the project until the server reports it ready or failed. The
 * result is a share link, a failure message, or a result that says it is still processing.
 * Progress goes out two ways: as progress data built by report, and as a foreground notification
 * updated on each new percent. Every API call goes through api, which reads the bearer token from
 * shared preferences and refreshes it once on a 401. doWork copies its input into instance fields
 * that the later helpers read, so it must set them before anything else runs.
 */
package com.brinovo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads one file as a multipart upload, reading each part straight from the
 * file descriptor, then waits for the server-side conversion. Progress leaves
 * the worker as observable WorkInfo.
 *
 * Progress is reported in part units.
 */
public class UploadWorker extends Worker {

  static final String TAG = "brinovo-upload";
  private static final String PREFS = "CapacitorStorage";
  /**
   * The token keys live in the same preferences file the app's storage layer uses, so a refresh
   * here is seen there too.
   */
  private static final String ACCESS = "brinovo.access";
  private static final String REFRESH = "brinovo.refresh";

  static final String KEY_URI = "uri";
  static final String KEY_PROJECT = "projectId";
  static final String KEY_UPLOAD = "uploadId";
  static final String KEY_NAME = "name";
  static final String KEY_SIZE = "size";
  static final String KEY_PART_SIZE = "partSize";
  static final String KEY_API = "apiBase";
  static final String KEY_CLIENT = "clientId";

  // Progress outputs.
  static final String KEY_PHASE = "phase"; // uploading | processing | ready | failed
  static final String KEY_PERCENT = "percent";
  static final String KEY_SHARE_URL = "shareUrl";
  static final String KEY_MESSAGE = "message";

  private static final String CHANNEL = "uploads";
  /**
   * Attempts per part, counting the first: attempt 1 fails and waits 2 s, attempt 2 fails and
   * waits 4 s, attempt 3 fails and rethrows.
   */
  private static final int PART_RETRIES = 3;
  private static final long POLL_MS = 10_000;
  private static final int POLL_LIMIT = 180; // ~30 min of conversion

  private final Context context;

  private String apiBase;
  private String uploadId;
  private String projectId;
  private String name;
  /**
   * Used as the foreground notification id, as id + 1 for the final notice, and as the
   * PendingIntent request code, so uploads for different projects do not replace each other's
   * notifications.
   */
  private int notificationId;

  public UploadWorker(Context context, WorkerParameters params) {
    super(context, params);
    this.context = context;
  }

  @Override
  public Result doWork() {
    Data input = getInputData();
    apiBase = input.getString(KEY_API);
    projectId = input.getString(KEY_PROJECT);
    uploadId = input.getString(KEY_UPLOAD);
    name = input.getString(KEY_NAME);
    // With no project id, every such upload shares id 1.
    notificationId = projectId == null ? 1 : Math.abs(projectId.hashCode());

    Uri file = Uri.parse(input.getString(KEY_URI));
    long size = input.getLong(KEY_SIZE, 0);
    // Defaults to 64 MiB when the caller gave no part size.
    long partSize = input.getLong(KEY_PART_SIZE, 64L << 20);

    createChannel();

    boolean uploaded = false;
    try {
      // Blocks until the work is promoted to a foreground service before any bytes are sent; a
      // failure here lands in the catch like any other.
      setForegroundAsync(foreground(0)).get();

      JSONArray parts = uploadParts(file, size, partSize);
      api("POST", "/api/v1/uploads/multipart/" + projectId + "/complete",
          new JSONObject().put("upload_id", uploadId).put("parts", parts));
      // From here on the server holds the whole file, so the catch block must not abort the
      // multipart upload.
      uploaded = true;

      // The disk copy is done being useful the moment it is in storage.
      deleteLocalCopy(file);

      // Conversion is server-side; poll once every ten seconds.
      report("processing", 100, null, null);
      notifyProcessing();
      String share = waitForLink();
      // Polling ran out or the work was stopped, so the work still succeeds but its final phase is
      // "processing" and it has no link.
      if (share == null) return Result.success(phase("processing", null, null));
      notifyDone(context.getString(R.string.upload_ready_title), share);
      return Result.success(phase("ready", share, null));
    } catch (Exception e) {
      Log.w(TAG, "upload failed", e);
      // Before completion, the partial upload is aborted on the server and the local copy is
      // removed; after completion the copy was already deleted.
      if (!uploaded) {
        try {
          api("DELETE", "/api/v1/uploads/multipart/" + projectId,
              new JSONObject().put("upload_id", uploadId));
        } catch (Exception ignored) {
          // best effort
        }
        deleteLocalCopy(file);
      }
      notifyDone(context.getString(R.string.upload_failed_title), null);
      // getMessage can be null, and then the output has no message key.
      return Result.failure(phase("failed", null, e.getMessage()));
    }
  }

  private JSONArray uploadParts(Uri file, long size, long partSize) throws Exception {
    // Ceiling division, never fewer than one part. Example: 150 MiB at 64 MiB gives (150 + 63) /
    // 64 = 3 parts. A size of 0 gives one part of length 0.
    int total = (int) Math.max(1, (size + partSize - 1) / partSize);
    JSONArray parts = new JSONArray();
    long sent = 0;
    int lastPercent = -1;

    for (int n = 1; n <= total; n++) {
      long offset = (n - 1) * partSize;
      // Only the last part is shorter; in the example it is 150 − 128 = 22 MiB.
      long length = Math.min(partSize, size - offset);

      String etag = null;
      // Only IOException is retried, and that includes a failed sign call or a token refresh that
      // throws. JSON errors propagate on the first attempt.
      for (int attempt = 1; etag == null; attempt++) {
        try {
          // A fresh presigned URL per part.
          JSONObject sign = api("POST",
              "/api/v1/uploads/multipart/" + projectId + "/sign",
              new JSONObject().put("upload_id", uploadId).put("part_number", n));
          // The signed URL is asked for again on every attempt, not reused from the failed one.
          etag = put(sign.getString("url"), file, offset, length);
        } catch (IOException e) {
          // A stopped worker gives up at once instead of sleeping.
          if (attempt >= PART_RETRIES || isStopped()) throw e;
          Thread.sleep(2000L * attempt);
        }
      }

      // The PartNumber/ETag pairs are sent in this shape to the complete call.
      parts.put(new JSONObject().put("PartNumber", n).put("ETag", etag));
      sent += length;

      // Percent is by bytes, not parts: after part 1 of the example, 64 × 100 / 150 = 42.
      int percent = (int) (sent * 100 / Math.max(1, size));
      if (percent != lastPercent) {
        lastPercent = percent;
        report("uploading", percent, null, null);
        // Only sent when the percent changes, which limits how often the notification is rebuilt.
        setForegroundAsync(foreground(percent));
      }
    }
    return parts;
  }

  /**
   * Stream one byte range from the file descriptor to a presigned part URL.
   */
  private String put(String url, Uri file, long offset, long length) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod("PUT");
    conn.setDoOutput(true);
    // The body must be exactly length bytes, which the read loop below guarantees or else throws.
    conn.setFixedLengthStreamingMode(length);
    conn.setConnectTimeout(30_000);
    conn.setReadTimeout(120_000);

    // Disconnected on every way out, so a failed attempt does not leave its connection open.
    try {
      // The descriptor is opened again on each attempt and closed before the response is read.
      try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file, "r")) {
        if (pfd == null) throw new IOException("cannot open " + file);
        // Each read asks for at most 256 KiB or what remains of the range, whichever is smaller.
        byte[] buffer = new byte[256 * 1024];
        try (OutputStream out = conn.getOutputStream()) {
          long remaining = length;
          while (remaining > 0) {
            int read = RandomAccess.readAt(pfd.getFileDescriptor(), offset, buffer, 0,
                (int) Math.min(buffer.length, remaining));
            // A short file cannot fill the fixed length, so it fails as an IOException and is
            // retried like a network error.
            if (read <= 0) throw new IOException("file ended early at " + offset);
            out.write(buffer, 0, read);
            offset += read;
            remaining -= read;
          }
        }
      }

      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) throw new IOException("upload part failed: HTTP " + code);
      // The ETag from storage identifies the part in the complete call; a 2xx without one still
      // counts as a failure.
      String etag = conn.getHeaderField("ETag");
      if (etag == null) throw new IOException("no ETag from storage");
      return etag;
    } finally {
      conn.disconnect();
    }
  }

  /** Poll until the conversion ends. {@code null} when polling ran out or the work was stopped. */
  private String waitForLink() throws Exception {
    // 180 rounds of 10 s; an IOException also uses up a round.
    for (int i = 0; i < POLL_LIMIT && !isStopped(); i++) {
      // Sleeps before the first check, so the earliest status is read 10 s after completion.
      Thread.sleep(POLL_MS);
      JSONObject p;
      try {
        p = api("GET", "/api/v1/projects/" + projectId, null);
      } catch (IOException e) {
        continue; // a missed poll is retried on the next round
      }
      String status = p.optString("status");
      if ("ready".equals(status)) {
        String url = p.getString("share_url");
        report("ready", 100, url, null);
        return url;
      }
      if ("failed".equals(status) || "deleted".equals(status)) {
        // Thrown past the catch below, so doWork ends with failure and uses failure_reason as the
        // message.
        throw new IllegalStateException(p.optString("failure_reason", "conversion failed"));
      }
    }
    return null;
  }

  /** One JSON round trip; rotates the token once on 401. */
  private JSONObject api(String method, String path, JSONObject body) throws Exception {
    // At most two requests: the first, and one retry after a 401 and a token refresh.
    for (int attempt = 0; attempt < 2; attempt++) {
      HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + path).openConnection();
      conn.setRequestMethod(method);
      conn.setConnectTimeout(30_000);
      conn.setReadTimeout(60_000);
      conn.setRequestProperty("Accept", "application/json");
      // The token is read again on every attempt, so the retry picks up the token the refresh just
      // stored.
      conn.setRequestProperty("Authorization", "Bearer " + prefs().getString(ACCESS, ""));
      if (body != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = conn.getResponseCode();
      // Error codes put their body on the error stream, which read turns into "" when it is null.
      String text = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
      conn.disconnect();

      // A second 401 falls through to the error branch below.
      if (code == 401 && attempt == 0) {
        refreshTokens();
        continue;
      }
      if (code >= 400) {
        try {
          // A JSON error body with a message field gives that field as the exception text; any
          // other body is kept as it is.
          text = new JSONObject(text).optString("message", text);
        } catch (Exception ignored) {
        }
        throw new IOException(text.isEmpty() ? "HTTP " + code : text);
      }
      // An empty 2xx body becomes an empty object, so callers can treat every success alike.
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
    // Only reached if both attempts end in continue, which the attempt == 0 check rules out.
    throw new IOException("unreachable");
  }

  /** OAuth2 refresh grant; stores the new token pair. */
  private void refreshTokens() throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + "/oauth/token").openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("Content-Type", "application/json");
    // The client id comes from the work input, not from preferences.
    JSONObject body = new JSONObject()
        .put("grant_type", "refresh_token")
        .put("refresh_token", prefs().getString(REFRESH, ""))
        .put("client_id", getInputData().getString(KEY_CLIENT));
    try (OutputStream out = conn.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    int code = conn.getResponseCode();
    String text = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
    conn.disconnect();
    // Any error becomes an IOException, so within uploadParts a failed refresh is retried as a
    // failed part attempt.
    if (code >= 400) throw new IOException("signed out — open BrinoVo and sign in again");
    JSONObject tokens = new JSONObject(text);
    // apply writes the change in memory at once, so the next prefs() read sees the new pair before
    // it reaches disk.
    prefs().edit()
        .putString(ACCESS, tokens.getString("access_token"))
        .putString(REFRESH, tokens.getString("refresh_token"))
        .apply();
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String read(InputStream in) throws IOException {
    // A missing stream reads as an empty body.
    if (in == null) return "";
    // Closes the stream it is given.
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int n;
      while ((n = stream.read(chunk)) > 0) out.write(chunk, 0, n);
      return out.toString("UTF-8");
    }
  }

  // --- progress ------------------------------------------------------------

  private void report(String phase, int percent, String shareUrl, String message) {
    // Sent while the work runs; observers see it as progress, not as the result.
    Data.Builder data = new Data.Builder()
        .putString(KEY_PHASE, phase)
        .putInt(KEY_PERCENT, percent);
    if (shareUrl != null) data.putString(KEY_SHARE_URL, shareUrl);
    if (message != null) data.putString(KEY_MESSAGE, message);
    setProgressAsync(data.build());
  }

  /**
   * Builds the final output data; percent is always 100, including on failure.
   */
  private static Data phase(String phase, String shareUrl, String message) {
    Data.Builder data = new Data.Builder()
        .putString(KEY_PHASE, phase)
        .putInt(KEY_PERCENT, 100);
    if (shareUrl != null) data.putString(KEY_SHARE_URL, shareUrl);
    if (message != null) data.putString(KEY_MESSAGE, message);
    return data.build();
  }

  // --- notifications -------------------------------------------------------

  private void createChannel() {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        context.getString(R.string.upload_channel),
        NotificationManager.IMPORTANCE_LOW);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Runs at the start of every doWork.
    manager.createNotificationChannel(channel);
  }

  /** The foreground notification is the progress UI while the app is closed. */
  private ForegroundInfo foreground(int percent) {
    Notification notification = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_brinovo)
        .setContentTitle(context.getString(R.string.upload_uploading_title))
        .setContentText(name)
        .setProgress(100, percent, percent == 0)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(openApp())
        .build();
    // From Android Q on, the foreground info must carry a service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new ForegroundInfo(notificationId, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
    return new ForegroundInfo(notificationId, notification);
  }

  private void notifyProcessing() {
    Notification notification = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_brinovo)
        .setContentTitle(context.getString(R.string.upload_processing_title))
        .setContentText(context.getString(R.string.upload_processing_text))
        .setProgress(0, 0, true)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(openApp())
        .build();
    // Uses the same id as the upload notification, so it replaces the progress bar with an
    // indeterminate one.
    setForegroundAsync(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? new ForegroundInfo(notificationId, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        : new ForegroundInfo(notificationId, notification));
  }

  private void notifyDone(String title, String body) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_brinovo)
        .setContentTitle(title)
        .setContentText(body == null ? name : body)
        .setAutoCancel(true)
        .setContentIntent(openApp());
    // Permission may be absent (POST_NOTIFICATIONS is runtime on 13+).
    try {
      // Uses a different id from the foreground notification, so the final notice is a separate
      // entry that can be dismissed.
      context.getSystemService(NotificationManager.class).notify(notificationId + 1, builder.build());
    } catch (SecurityException e) {
      Log.i(TAG, "notifications not allowed");
    }
  }

  private PendingIntent openApp() {
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("com.brinovo.app://project?id=" + projectId),
        context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_UPDATE_CURRENT replaces the stored intent for this request code, so the link points at
    // the current project.
    return PendingIntent.getActivity(context, notificationId, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * An upload that fell back to copying first still leaves nothing behind on
   * the device.
   */
  private void deleteLocalCopy(Uri file) {
    // Content URIs and any other non-file scheme are left alone.
    if (!"file".equals(file.getScheme()) || file.getPath() == null) return;
    String path = file.getPath();
    // Only the copies this feature makes; a picker URI points at a file the
    // user still owns.
    if (!path.contains("/uploads/")) return;
    // The result of delete is ignored, so a copy that cannot be deleted does not fail the upload.
    new File(path).delete();
  }
}
