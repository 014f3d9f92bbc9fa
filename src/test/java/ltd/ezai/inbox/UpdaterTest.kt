package ltd.ezai.inbox

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.InboxServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: InboxServer

    @After fun tearDown() = server.stop()

    /** Serves an APK at [versionCode], logs in through the app and opens MainActivity. */
    private fun resumeMain(versionCode: Int): ActivityController<MainActivity> {
        val apk = tmp.newFile("inbox-1.3.0.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        server = startStub("--apk", apk.path, "--version-code", "$versionCode",
            "--version-name", "1.3.0", "--notes", "修复推送")
        loginThroughApp()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun manifestFetches() = server.requests.count { it == "GET /download/latest.json" }

    @Test
    fun newerVersionIsDownloadedCheckedAndInstalled() {
        resumeMain(6)
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本", shadowOf(dialog).title.toString())
        assertTrue(shadowOf(dialog).message.toString().startsWith("新版本 1.3.0 可用。\n\n修复推送"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // DownloadManager's part: fetch the request's URL into its destination and report it done.
        val dm = app.getSystemService(DownloadManager::class.java)!!
        val id = dm.query(DownloadManager.Query()).use {
            assertTrue(it.moveToFirst())
            it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        val request = shadowOf(dm).getRequest(id)
        val shadowRequest = shadowOf(request)
        assertEquals("https://updates.example/download/inbox-1.3.0.apk", shadowRequest.uri.toString())
        val file = File(shadowRequest.destination.path!!)
        assertEquals(File(app.getExternalFilesDir(null), "SampleApp-1.3.0.apk"), file)
        file.writeBytes(URL(shadowRequest.uri.toString()).readBytes())
        shadowRequest.status = DownloadManager.STATUS_SUCCESSFUL
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)

        // Without install permission the settings screen opens and the file stays.
        app.sendBroadcast(done)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertTrue(file.isFile)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        app.sendBroadcast(done)
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("ltd.ezai.inbox.files", install.data!!.authority)

        // A file whose hash does not match is deleted and not installed.
        file.writeBytes(byteArrayOf(1, 2, 3))
        app.sendBroadcast(done)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun checksAtMostEverySixHoursAndIgnoresOlderVersions() {
        // latest.json offers the installed version, 6, which is above the 5 in AndroidManifest.xml.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 6
        val main = resumeMain(6)
        waitFor("manifest fetch") { manifestFetches() == 1 }
        Thread.sleep(500)
        main.pause().resume()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, manifestFetches())
    }
}
