package ltd.ezai.inbox

import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.InboxServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: InboxServer

    @Before fun setUp() { server = startStub() }
    @After fun tearDown() = server.stop()

    @Test
    fun launcherOpensLoginForm() {
        val activity = launch().get()
        assertEquals(LoginActivity::class.java, activity.javaClass)
        val form = LoginForm(activity)
        assertEquals("登录客服工作台", form.title.text.toString())
        assertEquals("demo", form.host.text.toString())
        assertEquals("用户名", form.user.hint.toString())
        assertEquals("登录", form.button.text.toString())
    }

    @Test
    fun logsInAndShowsTheGuideOnTheFirstLoginOnly() {
        for (first in listOf(true, false)) {
            Store.clearToken(app)
            val login = submitLogin()
            waitFor("login") { login.isFinishing }
            assertEquals("demo", Store.host(app))
            assertEquals("admin", Store.role(app))
            assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.componentName())
            // Robolectric hands back the most recent start first: the guide shows above the workspace.
            if (first) {
                assertEquals(SetupGuideActivity::class.java.name, shadowOf(app).nextStartedActivity.componentName())
            }
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.componentName())
            assertNull(shadowOf(app).nextStartedActivity)
        }
        assertEquals(2, server.requests.count { it == "POST /api/inbox/login" })
    }

    @Test
    fun emptyFieldsWrongPasswordAndNoServerShowTheirMessages() {
        val login = launch().get()
        val form = LoginForm(login)
        form.user.setText("anna")
        form.button.performClick()
        assertEquals("请填写子域名、用户名和密码", form.status.text.toString())
        assertTrue(server.requests.isEmpty())

        form.pass.setText("wrong")
        form.button.performClick()
        assertFalse(form.button.isEnabled)
        waitFor("refusal") { form.button.isEnabled }
        assertEquals("用户名或密码错误", form.status.text.toString())

        server.stop()
        form.button.performClick()
        waitFor("connection failure") { form.button.isEnabled }
        assertTrue(form.status.text.startsWith("连不上 demo.inbox.example（"))
        assertFalse(Store.isLoggedIn(app))
        assertFalse(login.isFinishing)
    }

    @Test
    fun setupGuideOpensThisAppsSettingsAndCloses() {
        val guide = Robolectric.buildActivity(SetupGuideActivity::class.java).setup().get()
        val root = contentView(guide) as ViewGroup
        val buttons = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>()
        buttons[0].performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:ltd.ezai.inbox", settings.dataString)
        buttons[1].performClick()
        assertTrue(guide.isFinishing)
    }
}
