/*
 * Receives DownloadManager's ACTION_DOWNLOAD_COMPLETE while MainActivity has it registered through
 * Updater.registerReceiver, and hands the finished download's id to Updater.
 */
package ltd.ezai.inbox

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 下载完成后交给 Updater 校验并安装。 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
        if (id >= 0) Updater.onDownloadFinished(context, id)
    }
}
