package ltd.ezai.inbox

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import stubs.InboxServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: InboxServer

    @Before fun setUp() {
        server = startStub()
        loginThroughApp()
    }

    @After fun tearDown() = server.stop()

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun web(activity: Activity) = contentView(activity) as WebView

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun reopeningWhileLoggedInGoesStraightToMain() {
        val login = launch().get()
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.componentName())
    }

    @Test
    fun loadsTheWorkspaceAndSeedsLocalStorage() {
        val token = Store.token(app)!!
        val view = web(open().get())
        val web = shadowOf(view)
        assertEquals("https://demo.inbox.example/?staff_token=$token", web.lastLoadedUrl)
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        assertEquals(
            "try{localStorage.setItem('ezai-staff-token',\"$token\");" +
                "localStorage.setItem('ezai-staff-role',\"admin\");}catch(e){}",
            web.lastEvaluatedJavascript,
        )
    }

    @Test
    fun withoutSessionGoesToLogin() {
        Store.clearToken(app)
        assertTrue(open().get().isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.componentName())
    }

    @Test
    fun notificationExtrasOpenTheConversation() {
        val controller = open(Intent(app, MainActivity::class.java).putExtra("cid", 7).putExtra("lid", "L7"))
        val view = web(controller.get())
        val web = shadowOf(view)
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("if(typeof selectConv==='function'){selectConv(7,\"L7\")}", web.lastEvaluatedJavascript)

        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("cid", 9).putExtra("lid", "L9"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("if(typeof selectConv==='function'){selectConv(9,\"L9\")}", web.lastEvaluatedJavascript)
    }

    @Test
    fun revokedTokenOnResumeEndsTheSessionButAnUnreachableServerDoesNot() {
        val controller = open()
        server.stop()
        controller.pause().resume()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(controller.get().isFinishing)
        assertTrue(Store.isLoggedIn(app))

        server.start()
        server.revoke(Store.token(app))
        controller.pause().resume()
        waitFor("logout") { controller.get().isFinishing }
        assertNull(Store.token(app))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.componentName())
        assertEquals("demo", LoginForm(Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get())
            .host.text.toString())
    }

    @Test
    fun pageLogoutWorksOnlyFromTheSite() {
        val activity = open().get()
        val web = web(activity)
        val bridge = shadowOf(web).getJavascriptInterface("EzaiApp") as MainActivity.ShellBridge
        web.loadUrl("https://evil.example/")
        bridge.logout()
        assertTrue(Store.isLoggedIn(app))

        web.loadUrl("https://demo.inbox.example/inbox")
        bridge.logout()
        assertNull(Store.token(app))
        assertEquals(PushService::class.java.name, shadowOf(app).nextStoppedService.componentName())
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.componentName())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun siteLinksStayInsideAndOthersGoToTheSystem() {
        val web = web(open().get())
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://DEMO.inbox.example/c/1")))
        assertNull(shadowOf(app).nextStartedActivity)
        for (url in listOf("http://demo.inbox.example/c/1", "https://other.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
    }

    @Test
    fun backWalksHistoryAndFileChooserIsAnswered() {
        val activity = open().get()
        val web = web(activity)
        shadowOf(web).setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)

        var answered = false
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answered = it == null }, params))
        // Robolectric's WebView cannot parse a picked file, so the chooser is cancelled.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertTrue(answered)
    }
}
