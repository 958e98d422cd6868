/*
 * Runs the outbox sync from WorkManager: schedule queues a one-off job that waits for a connected
 * network, and doWork syncs when the phone is paired. An unpaired phone counts as success, and any
 * exception asks WorkManager to retry later.
 */
package ch.pelsavia.pro.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Syncs the outbox in the background once a network is there. */
public final class SyncWorker extends Worker {
  public SyncWorker(@NonNull Context context, @NonNull WorkerParameters parameters) { super(context, parameters); }

  @NonNull @Override public Result doWork() {
    try {
      SyncEngine engine = new SyncEngine(getApplicationContext());
      if (engine.pairing() != null) engine.sync();
      return Result.success();
    } catch (Exception error) { return Result.retry(); }
  }

  /** A call during a running sync appends one more sync after it. */
  static void schedule(Context context) {
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build();
    // APPEND_OR_REPLACE chains this request after pending work of the same name, or starts a new
    // chain if that work failed or was cancelled.
    WorkManager.getInstance(context).enqueueUniqueWork("pelsavia-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
  }
}
