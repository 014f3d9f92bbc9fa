/*
 * Keeps one long-lived server-sent-events connection open in a foreground service and turns each
 * `new_message` event into a per-conversation notification. onStartCommand starts a single worker
 * thread that runs loop, and loop calls streamOnce over and over with backoff. streamOnce reads
 * lines and sends new_message data to onNewMessage, which deduplicates by id and then calls
 * notifyMessage. The worker thread is the only code that reads or writes lastSeenId. The running
 * flag is the shared stop signal: onDestroy and an Unauthorized reply both clear it.
 */
package ltd.ezai.inbox

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Foreground SSE consumer of `/api/inbox/stream`: posts a system notification for every new
 * customer message.
 *
 * The staff token never goes in the URL: it's sent as an `X-Staff-Token` header.
 */
class PushService : Service() {

    /**
     * It is volatile because onDestroy sets it on the main thread while the worker thread polls
     * it.
     */
    @Volatile private var running = false
    private var worker: Thread? = null

    // Highest message id surfaced in this process: drops duplicated events and is sent as the
    // `since_id` cursor on reconnect. Notifications reuse id `cid + 1000`, so a repeated cid
    // replaces the same card.
    private var lastSeenId: Int = 0

    override fun onCreate() {
        super.onCreate()
        ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!Store.isLoggedIn(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(SERVICE_NOTIFICATION_ID, serviceNotification(this))
        // A repeated start command only calls startForeground again, so this check keeps a second
        // stream thread from starting.
        if (worker == null) {
            running = true
            worker = Thread({ loop() }, "ezai-sse").apply { isDaemon = true; start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Clearing the flag ends the read loop after its next line. The interrupt wakes a pending
        // backoff sleep so the thread exits at once.
        running = false
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    /**
     * Swiping the app out of recents: re-arm the service with a one-shot alarm 2 s later so
     * pushes keep arriving without reopening the app.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        try {
            val pi = PendingIntent.getForegroundService(
                this, 1, Intent(applicationContext, PushService::class.java),
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            // Request code 1 together with FLAG_ONE_SHOT means the alarm fires a single start
            // command. Any failure here is ignored so that task removal still completes.
            getSystemService(AlarmManager::class.java)
                ?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, pi)
        } catch (_: Exception) {
        }
        super.onTaskRemoved(rootIntent)
    }

    private fun loop() {
        // Reconnect delays run 1, 2, 4, 8, 16 and then 30 seconds, held at 30 until a connection
        // ends normally.
        var backoff = 1_000L
        while (running) {
            try {
                streamOnce()
                // A clean end of stream (EOF) counts as success, so the next reconnect waits only
                // 1 second.
                backoff = 1_000L
            } catch (_: Unauthorized) {
                // Token rejected: stop reconnecting and ask the user to log in again.
                running = false
                Store.clearToken(this)
                notifyExpired(this)
                stopSelf()
                return
            } catch (_: Exception) {
                // Network hiccup: reconnect with exponential backoff (cap 30 s).
            }
            // Without this check, a stop that arrives during a failed connection would still sleep
            // once before the loop noticed it.
            if (!running) return
            try {
                Thread.sleep(backoff)
            } catch (_: InterruptedException) {
                return
            }
            backoff = (backoff * 2).coerceAtMost(30_000L)
        }
    }

    /**
     * Unauthorized is also an IOException, so loop must catch it before the generic Exception
     * handler or it would be retried forever.
     */
    private class Unauthorized : IOException("token rejected")

    /** One connection: read named events until the server/network drops us. */
    private fun streamOnce() {
        val host = Store.host(this) ?: throw IOException("no host")
        /**
         * A missing token is handled like a rejected one: the stored token is cleared and the
         * expired-session notification is shown.
         */
        val token = Store.token(this) ?: throw Unauthorized()
        /**
         * After a reconnect, the server is asked only for ids above the last one shown, for
         * example ?since_id=42.
         */
        val q = if (lastSeenId > 0) "?since_id=$lastSeenId" else ""
        val conn = (URL("${Net.baseUrl(host)}/api/inbox/stream$q").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 60_000 // silence for a minute = dead conn
            setRequestProperty("X-Staff-Token", token)
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("User-Agent", "EzAi_CMS-service/1.0")
        }
        try {
            val code = conn.responseCode
            if (code == 401 || code == 403) throw Unauthorized()
            if (code !in 200..299) throw IOException("HTTP $code")
            // A read timeout or a dropped socket throws out of this block, and loop treats that as
            // a network error to retry.
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                var event = ""
                while (running) {
                    val line = reader.readLine() ?: break // EOF → reconnect
                    when {
                        // Only the latest event name is kept. Every data line that follows it is
                        // sent on its own until a blank line resets the name.
                        line.startsWith("event:") -> event = line.substring(6).trim()
                        line.startsWith("data:") -> {
                            if (event == "new_message") onNewMessage(line.substring(5).trim())
                        }
                        line.isEmpty() -> event = "" // a blank line ends the event
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun onNewMessage(data: String) {
        val m = try {
            JSONObject(data)
        } catch (_: Exception) {
            return
        }
        // Anything we've already surfaced this process is a replayed or duplicated event — drop it.
        val id = m.optInt("id", 0)
        // An id of 0 or a missing id skips deduplication entirely. If lastSeenId is 41, a replayed
        // id 41 is dropped and id 42 is accepted and becomes the new cursor. The cursor moves
        // forward even when the cid check below then drops the message.
        if (id > 0) {
            if (id <= lastSeenId) return
            lastSeenId = id
        }
        // No usable conversation id: nothing to open from the notification.
        val cid = m.optInt("cid", -1)
        if (cid < 0) return
        val lid = m.optString("lid", "")
        // Tries memo_name first, then name, then a fixed placeholder, so the title is never blank.
        val who = m.optString("memo_name", "").ifBlank { m.optString("name", "").ifBlank { "客户" } }
        val body = preview(m)
        notifyMessage(this, cid, lid, who, body)
    }

    /** Readable preview line: text content, else a Chinese kind placeholder. */
    private fun preview(m: JSONObject): String {
        val text = m.optString("content", "").trim()
        // Text over 100 characters is cut to 100 and an ellipsis is added. Lowercasing the kind
        // means "Image" and "image" match the same case.
        if (text.isNotEmpty()) return if (text.length > 100) text.substring(0, 100) + "…" else text
        return when (m.optString("kind", "").lowercase()) {
            "sticker", "picture", "image" -> "[图片]"
            "ptt", "audio", "voice" -> "[语音]"
            "file", "document" -> "[文件]"
            "video" -> "[视频]"
            else -> "[新消息]"
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val SERVICE_NOTIFICATION_ID = 1
        private const val CHANNEL_SERVICE = "ezai_service"
        private const val CHANNEL_MESSAGES = "ezai_messages"

        /**
         * Does nothing unless logged in. Any exception from startForegroundService is swallowed,
         * so callers never need to guard this call.
         */
        fun start(ctx: Context) {
            if (!Store.isLoggedIn(ctx)) return
            try {
                ctx.startForegroundService(Intent(ctx, PushService::class.java))
            } catch (_: Exception) {
            }
        }

        fun stop(ctx: Context) {
            try {
                ctx.stopService(Intent(ctx, PushService::class.java))
            } catch (_: Exception) {
            }
        }

        /**
         * Both channels are created every time. Creating a channel whose id already exists does
         * not reset what the user chose for it, so this is safe to call before each notify.
         */
        fun ensureChannels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val svc = NotificationChannel(
                CHANNEL_SERVICE,
                ctx.getString(R.string.service_channel),
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                setShowBadge(false)
            }
            nm.createNotificationChannel(svc)
            val msgs = NotificationChannel(
                CHANNEL_MESSAGES,
                ctx.getString(R.string.messages_channel),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableVibration(true)
                setShowBadge(true)
            }
            nm.createNotificationChannel(msgs)
        }

        private fun serviceNotification(ctx: Context): Notification {
            val open = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            return Notification.Builder(ctx, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(ctx.getString(R.string.service_running))
                .setContentText(ctx.getString(R.string.service_running_detail))
                .setOngoing(true)
                .setContentIntent(open)
                .build()
        }

        /** Post a message notification that opens the conversation when tapped. */
        fun notifyMessage(ctx: Context, cid: Int, lid: String, who: String, body: String) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            ensureChannels(ctx)

            val content = Intent(ctx, MainActivity::class.java).apply {
                putExtra("cid", cid)
                putExtra("lid", lid)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Using cid as the request code gives each conversation its own PendingIntent. If they
            // shared one code, FLAG_UPDATE_CURRENT would overwrite the extras, and every card
            // would open the most recent conversation.
            val contentPi = PendingIntent.getActivity(
                ctx, cid, content, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = Notification.Builder(ctx, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(who)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(contentPi)

            // One card per conversation (id cid+1000): newer messages replace, no stacking.
            try {
                // cid is at least 0 here, so the ids start at 1000 and never clash with the
                // service notification (1) or the expired notification (2). A SecurityException is
                // swallowed so that it cannot end the stream connection.
                nm.notify(cid + 1000, builder.build())
            } catch (_: SecurityException) {
            }
        }

        /**
         * It uses fixed notification id 2, so repeated expiry events replace one card instead of
         * stacking. Tapping it opens LoginActivity.
         */
        fun notifyExpired(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            ensureChannels(ctx)
            val open = PendingIntent.getActivity(
                ctx, 1, Intent(ctx, LoginActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val n = Notification.Builder(ctx, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(ctx.getString(R.string.session_expired_title))
                .setContentText(ctx.getString(R.string.session_expired_body))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build()
            try {
                nm.notify(2, n)
            } catch (_: SecurityException) {
            }
        }
    }
}
