/*
 * Starts the push service whenever this receiver gets a broadcast and Store reports a saved login;
 * the intent's contents are ignored.
 */
package ltd.ezai.inbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 开机后若已登录，则启动推送服务。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (Store.isLoggedIn(context)) {
            PushService.start(context)
        }
    }
}
