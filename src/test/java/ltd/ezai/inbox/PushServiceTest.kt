package ltd.ezai.inbox

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.InboxServer

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private lateinit var server: InboxServer
    private var service: ServiceController<PushService>? = null

    @Before fun setUp() { server = startStub() }

    @After fun tearDown() {
        service?.destroy()
        server.stop()
    }

    /** Logs in through the app and runs the push service from the intent that the login started. */
    private fun startPush(): PushService {
        val intent = loginThroughApp()
        assertEquals(PushService::class.java.name, intent.componentName())
        service = Robolectric.buildService(PushService::class.java, intent).create().startCommand(0, 1)
        waitFor("stream") { server.requests.contains("GET /api/inbox/stream") }
        return service!!.get()
    }

    private fun card(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun awaitCard(id: Int, title: String): Notification {
        waitFor("notification $id titled $title") {
            card(id)?.extras?.getString(Notification.EXTRA_TITLE) == title
        }
        return card(id)!!
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun newMessageShowsOneCardPerConversation() {
        val push = startPush()
        assertEquals(PushService.SERVICE_NOTIFICATION_ID, shadowOf(push).lastForegroundNotificationId)

        server.post(3, "L3", "Bob", "", "你好", "text")
        val first = awaitCard(1003, "Bob")
        assertEquals("你好", first.text())
        val open = shadowOf(first.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.componentName())
        assertEquals(3, open.getIntExtra("cid", -1))
        assertEquals("L3", open.getStringExtra("lid"))

        server.post(3, "L3", "Bob", "老客户", "", "Image")
        assertEquals("[图片]", awaitCard(1003, "老客户").text())
    }

    @Test
    fun previewsAndTitlesFollowTheirRules() {
        startPush()
        val long = "很".repeat(120)
        server.post(10, "", "", "", long, "text")
        server.post(11, "", "Eve", "", "", "voice")
        server.post(12, "", "Eve", "", "", "document")
        server.post(13, "", "Eve", "", "", "video")
        server.post(14, "", "Eve", "", "", "location")
        assertEquals("很".repeat(100) + "…", awaitCard(1010, "客户").text())
        assertEquals("[语音]", awaitCard(1011, "Eve").text())
        assertEquals("[文件]", awaitCard(1012, "Eve").text())
        assertEquals("[视频]", awaitCard(1013, "Eve").text())
        assertEquals("[新消息]", awaitCard(1014, "Eve").text())
    }

    @Test
    fun reconnectsAfterADropFromTheLastIdShown() {
        startPush()
        server.post(5, "", "Ann", "", "one", "text")
        awaitCard(1005, "Ann")
        server.stop()
        server.start()
        server.post(6, "", "Ben", "", "two", "text")
        awaitCard(1006, "Ben")
        assertTrue(server.requests.contains("GET /api/inbox/stream?since_id=1"))
    }

    @Test
    fun revokedTokenEndsTheSessionWithANotice() {
        val push = startPush()
        server.revoke(Store.token(app))
        waitFor("expired notice") { card(2) != null }
        assertNull(Store.token(app))
        assertEquals("登录已过期", card(2)!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(LoginActivity::class.java.name, shadowOf(card(2)!!.contentIntent).savedIntent.componentName())
        assertTrue(shadowOf(push).isStoppedBySelf)
    }

    @Test
    fun swipingTheAppAwayRestartsPushInTheForeground() {
        startPush().onTaskRemoved(null)
        val restart = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation
        assertTrue(shadowOf(restart).isForegroundServiceIntent)
        assertEquals(PushService::class.java.name, shadowOf(restart).savedIntent.componentName())
    }

    @Test
    fun bootStartsPushOnlyWhenLoggedIn() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        loginThroughApp()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("push start") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.componentName())
    }
}
