/*
 * Reacts to finished downloads by queueing a verification job, but only for the download id stored
 * under download in the verified_updates preferences.
 */
package com.privazo.live_social

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // A missing extra yields -1 and is ignored, as is any download other than the stored one.
        if (id < 0 || context.getSharedPreferences("verified_updates", Context.MODE_PRIVATE)
                .getLong("download", -1) != id) return
        // Unique work per id with KEEP, so repeated broadcasts for the same download do not queue
        // a second job. The id is passed as input data under download.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "verify-update-$id",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(UpdateVerifyWorker::class.java)
                .setInputData(Data.Builder().putLong("download", id).build())
                .build(),
        )
    }
}
