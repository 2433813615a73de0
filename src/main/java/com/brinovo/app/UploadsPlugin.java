package com.brinovo.app;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts uploads in {@link UploadWorker} and forwards their progress to the
 * JavaScript side.
 */
@CapacitorPlugin(
    name = "Uploads",
    permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    })
public class UploadsPlugin extends Plugin {

  private static final String TAG = "Uploads";
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void start(PluginCall call) {
    // On 13 and later the notification permission is asked first; the upload starts in the
    // callback whatever the answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifications") != PermissionState.GRANTED) {
      // The upload still runs without it; the user just does not see progress.
      requestPermissionForAlias("notifications", call, "afterNotificationPermission");
      return;
    }
    enqueue(call);
  }

  @PermissionCallback
  private void afterNotificationPermission(PluginCall call) {
    enqueue(call);
  }

  private void enqueue(PluginCall call) {
    String token = call.getString("fileToken");
    String projectId = call.getString("projectId");
    // A missing token and an unknown token are both rejected as the same unknown file.
    Uri source = token == null ? null : IncomingFilesPlugin.fileFor(token);
    if (source == null || projectId == null) {
      call.reject("Unknown file", "unknown_file");
      return;
    }

    emit(projectId, "preparing", 0, null, null);
    // The call resolves before copying, so the JavaScript side learns of the outcome only through
    // progress events.
    call.resolve();

    // Copying and enqueueing run off the calling thread.
    io.execute(() -> {
      Uri file = source;
      try {
        // Non-durable sources are copied into app storage before the worker
        // gets them.
        if (!IncomingFilesPlugin.isDurable(token)) {
          // Each copy gets a name of its own, so a second upload for the same project cannot
          // overwrite the copy that an earlier upload still reads.
          File target = new File(new File(getContext().getFilesDir(), "uploads"),
              projectId + "-" + UUID.randomUUID());
          IncomingFilesPlugin.copy(getContext().getContentResolver(), file, target);
          file = Uri.fromFile(target);
        }
      } catch (Exception e) {
        Log.w(TAG, "could not prepare " + file, e);
        // Copy failures never reach the worker, so the failed event is sent here directly.
        emit(projectId, "failed", 0, null, e.getMessage());
        return;
      }

    Data input = new Data.Builder()
        .putString(UploadWorker.KEY_URI, file.toString())
        .putString(UploadWorker.KEY_PROJECT, projectId)
        .putString(UploadWorker.KEY_UPLOAD, call.getString("uploadId"))
        .putString(UploadWorker.KEY_NAME, call.getString("name", "point cloud"))
        .putLong(UploadWorker.KEY_SIZE, CallArgs.number(call, "size", 0L))
        .putLong(UploadWorker.KEY_PART_SIZE, CallArgs.number(call, "partSize", 64L << 20))
        .putString(UploadWorker.KEY_API, call.getString("apiBase"))
        .putString(UploadWorker.KEY_CLIENT, call.getString("clientId"))
        .build();

      OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
          .setInputData(input)
          // Waits until a network connection is available.
          .setConstraints(new Constraints.Builder()
              .setRequiredNetworkType(NetworkType.CONNECTED)
              .build())
          .addTag(UploadWorker.TAG)
          .build();

      WorkManager manager = WorkManager.getInstance(getContext());
      // One upload per project: a second enqueue keeps the first.
      try {
        manager.enqueueUniqueWork("upload-" + projectId, ExistingWorkPolicy.KEEP, request)
            .getResult().get();
        // A request that was not kept never runs: its copy is removed and it is not observed,
        // since the kept upload reports progress for the project.
        if (manager.getWorkInfoById(request.getId()).get() == null) {
          if (file != source) new File(file.getPath()).delete();
          return;
        }
      } catch (Exception e) {
        Log.w(TAG, "could not enqueue " + request.getId(), e);
      }

      // observeForever must be called on the main thread, so the observer is attached there
      // instead of on the io thread.
      new Handler(Looper.getMainLooper()).post(
          () -> observe(manager.getWorkInfoByIdLiveData(request.getId()), projectId));
    });
  }

  /** The next activity loads a new plugin with its own thread; queued work still finishes. */
  @Override
  protected void handleOnDestroy() {
    io.shutdown();
  }

  private void observe(LiveData<WorkInfo> live, String projectId) {
    // No lifecycle owner: this has to outlive the call that started it.
    live.observeForever(new Observer<WorkInfo>() {
      @Override
      public void onChanged(WorkInfo info) {
        if (info == null) return;
        // Finished carries the result; running carries progress.
        Data data = info.getState().isFinished() ? info.getOutputData() : info.getProgress();
        String phase = data.getString(UploadWorker.KEY_PHASE);
        if (phase != null) {
          emit(projectId, phase,
              data.getInt(UploadWorker.KEY_PERCENT, 0),
              data.getString(UploadWorker.KEY_SHARE_URL),
              data.getString(UploadWorker.KEY_MESSAGE));
        }
        // The observer removes itself on finish; without this it would leak for each upload.
        if (info.getState().isFinished()) live.removeObserver(this);
      }
    });
  }

  private void emit(String projectId, String phase, int percent, String shareUrl, String message) {
    JSObject detail = new JSObject();
    detail.put("projectId", projectId);
    detail.put("phase", phase);
    detail.put("percent", percent);
    if (shareUrl != null) detail.put("shareUrl", shareUrl);
    if (message != null) detail.put("message", message);
    notifyListeners("progress", detail);
  }
}
