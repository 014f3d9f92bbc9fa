/*
 * Checks a remote JSON manifest for a newer build, asks the user, downloads the APK through
 * DownloadManager, then verifies its SHA-256 and hands it to the system installer. maybeCheck
 * fetches on a background thread and posts prompt back to the UI thread, and the dialog's positive
 * button calls startDownload. startDownload stores the expected hash and version label in shared
 * preferences, which is the only state carried over to onDownloadFinished. The caller's receiver,
 * registered through registerReceiver, must pass the finished download id to onDownloadFinished.
 * The version label that startDownload writes must match the one fileFor rebuilds, or the
 * local-file branch is skipped.
 */
package ltd.ezai.inbox

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 自更新模块
 *
 * 流程:
 *   1. [maybeCheck] 拉 manifest (latest.json)
 *   2. 比较 versionCode
 *      a. latest > current => 弹对话框，提示"发现新版本"
 *      b. 用户点"立即更新" => 用 DownloadManager 拉 apk 到 app 私有目录
 *      c. 下载完成 => 触发系统安装器
 */
object Updater {
    private const val MANIFEST_URL = "https://updates.example/download/latest.json"
    private const val PREFS = "ezai_updater"
    private const val KEY_LAST_CHECK = "last_check_ms"
    /**
     * Hash and version label of the most recently started download; each new download overwrites
     * both values.
     */
    private const val KEY_PENDING_SHA = "pending_sha256"
    private const val KEY_PENDING_VER = "pending_version"

    // 检查间隔 6 小时
    private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

    /**
     * Parsed manifest entry; fetchManifest only builds one when apkUrl is non-empty.
     */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val notes: String,
    )

    fun maybeCheck(activity: Activity, force: Boolean = false) {
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = sp.getLong(KEY_LAST_CHECK, 0L)
        /**
         * For example, a check one hour ago gives 3,600,000 ms, which is under 21,600,000 ms, so
         * the method returns unless force is true.
         */
        if (!force && System.currentTimeMillis() - last < CHECK_INTERVAL_MS) return
        /**
         * The time is saved before the fetch, so a failed or declined check still waits out the
         * full interval.
         */
        sp.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        Thread {
            // A network or JSON exception, or a null manifest, ends the thread without any UI.
            val remote = try { fetchManifest() } catch (_: Exception) { null } ?: return@Thread
            // 与当前安装的 versionCode 比较
            if (remote.versionCode <= activity.packageManager
                    .getPackageInfo(activity.packageName, 0).longVersionCode) return@Thread
            // The dialog must be built on the UI thread, and prompt checks isFinishing because the
            // activity may have closed during the fetch.
            activity.runOnUiThread { prompt(activity, remote) }
        }.start()
    }

    private fun fetchManifest(): Info? {
        val conn = (URL(MANIFEST_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            // A non-2xx status returns null, and the finally block still disconnects.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(body)
            val apk = j.optString("apk")
            // A missing versionCode defaults to 0, which then fails the installed-version check.
            if (apk.isEmpty()) return null
            return Info(
                versionCode = j.optInt("versionCode", 0),
                versionName = j.optString("versionName", ""),
                apkUrl = apk,
                sha256 = j.optString("sha256", "").lowercase(),
                notes = j.optString("notes", ""),
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun prompt(activity: Activity, info: Info) {
        if (activity.isFinishing) return
        val msg = buildString {
            append("新版本 ")
            // A blank versionName with versionCode 7 shows "#7".
            append(info.versionName.ifBlank { "#${info.versionCode}" })
            append(" 可用。\n\n")
            if (info.notes.isNotBlank()) {
                append(info.notes); append("\n\n")
            }
            append("下载完成后点「安装」即可，数据不会丢失。")
        }
        AlertDialog.Builder(activity)
            .setTitle("发现新版本")
            .setMessage(msg)
            .setPositiveButton("立即更新") { _, _ -> startDownload(activity, info) }
            .setNegativeButton("以后再说", null)
            .show()
    }

    /**
     * The preferences are written before enqueueing, so a completion event is checked against the
     * latest click.
     */
    private fun startDownload(activity: Activity, info: Info) {
        // 把期望的 sha256 暂存到 prefs，等下载完成后比对
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PENDING_SHA, info.sha256)
            .putString(KEY_PENDING_VER, info.versionName.ifBlank { info.versionCode.toString() })
            .apply()

        // A blank versionName with versionCode 7 gives a name ending in "-7.apk", built from the
        // same label that is stored under KEY_PENDING_VER for fileFor.
        val fileName = "SampleApp-${info.versionName.ifBlank { info.versionCode.toString() }}.apk"
        try {
            // If the URL cannot be parsed or the request cannot be built, the exception falls
            // through to the browser fallback.
            val req = DownloadManager.Request(Uri.parse(info.apkUrl))
                .setTitle("SampleApp 更新")
                .setDescription(fileName)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(activity, null, fileName)

            val dm = activity.getSystemService(DownloadManager::class.java) ?: run {
                // 没有 DownloadManager 时改用浏览器下载
                openDownloadPage(activity, info.apkUrl)
                return
            }
            dm.enqueue(req)
        } catch (_: Exception) {
            openDownloadPage(activity, info.apkUrl)
        }
    }

    private fun openDownloadPage(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {}
    }

    /** 下载完成后校验 + 触发安装 */
    fun onDownloadFinished(context: Context, downloadId: Long) {
        val dm = context.getSystemService(DownloadManager::class.java) ?: return
        // Returns null when the download did not succeed or the id is unknown, so failed downloads
        // end here.
        val uri = dm.getUriForDownloadedFile(downloadId) ?: return
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val expected = sp.getString(KEY_PENDING_SHA, "") ?: ""
        val verName = sp.getString(KEY_PENDING_VER, "") ?: ""
        // 没有期望的 sha256 时不安装
        if (expected.isEmpty()) return
        // Rebuilds the destination path from the stored label, because the download id alone does
        // not give this code a File.
        val file = fileFor(context, verName)
        if (file == null || !file.isFile) {
            // 找不到本地文件时校验 DownloadManager 给的 URI 内容后安装
            if (!canInstall(context)) return
            // A hashing failure returns an empty string, which can never equal the non-empty
            // expected value.
            if (!expected.equals(sha256(context, uri), ignoreCase = true)) return
            install(context, uri)
            return
        }
        if (!expected.equals(sha256(file), ignoreCase = true)) {
            // 校验失败 — 静默删除，不安装
            file.delete()
            return
        }
        // This branch opens the settings screen and returns without installing. The URI branch
        // above only returns.
        if (!canInstall(context)) {
            requestInstallPermission(context)
            return
        }
        // 用 FileProvider 暴露 URI
        val authority = "${context.packageName}.files"
        // The authority must match a FileProvider declared with this name, or getUriForFile
        // throws.
        val pUri = FileProvider.getUriForFile(context, authority, file)
        install(context, pUri)
    }

    fun canInstall(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun requestInstallPermission(context: Context) {
        try {
            val i = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        } catch (_: Exception) {}
    }

    private fun install(context: Context, uri: Uri) {
        try {
            val i = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Gives the installer temporary read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(i)
        } catch (_: Exception) {}
    }

    private fun fileFor(context: Context, version: String): File? {
        val dir = context.getExternalFilesDir(null) ?: return null
        // A blank stored label yields null, which sends onDownloadFinished to the URI branch.
        val name = version.takeIf { it.isNotBlank() }?.let { "SampleApp-$it.apk" }
        return name?.let { File(dir, it) }
    }

    private fun sha256(file: File): String = try {
        file.inputStream().use { ins -> sha256(ins) }
    } catch (_: Exception) { "" }

    private fun sha256(context: Context, uri: Uri): String = try {
        context.contentResolver.openInputStream(uri)?.use { ins -> sha256(ins) } ?: ""
    } catch (_: Exception) { "" }

    private fun sha256(ins: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            // read returns -1 at end of stream, and n <= 0 also stops on a zero-length read.
            val n = ins.read(buf); if (n <= 0) break
            md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, so 0x0a becomes "0a" and the 32-byte digest
        // becomes 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** 注册下载完成的 receiver */
    fun registerReceiver(context: Context, receiver: BroadcastReceiver) {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The overload that takes an export flag exists from API 33. Older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}
