/*
 * Shows the staff workspace in a WebView, loading it with the stored token, and sends the user to
 * login when no session exists. Each resume restarts push, checks the token against the health
 * endpoint and may check for updates. onStart and onStop register and unregister the update
 * receiver as a pair. When a page finishes loading, the token and role are written into
 * localStorage, and a conversation named in the intent extras is opened through page JS. The
 * ShellBridge interface lets the page log out. fileCallback carries a file-chooser request from
 * the chrome client through to onActivityResult.
 */
package ltd.ezai.inbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 在 WebView 中加载后台工作台，并带上当前登录的 staff token。
 */
class MainActivity : Activity() {

    /**
     * Stays null when onCreate redirects to login, and onResume uses that to skip its work.
     */
    private var webView: WebView? = null
    /**
     * Holds the file-chooser callback still waiting for an answer; there is at most one, and it is
     * answered once and then cleared.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * If the page is not loaded yet, onNewIntent leaves the conversation to onPageFinished, which
     * reads it from the stored intent.
     */
    private var pageLoaded = false

    private val updateReceiver = UpdateReceiver()
    private var receiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Store.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        val web = WebView(this)
        webView = web
        setContentView(web)
        configureWebView(web)

        // These non-null assertions assume that a passed isLoggedIn check means both host and
        // token are stored; otherwise they throw.
        val host = Store.host(this)!!
        val token = Store.token(this)!!
        // The token is URL-encoded so characters such as & or + cannot break the query string; for
        // example, a+b is sent as a%2Bb.
        web.loadUrl(Net.baseUrl(host) + "/?staff_token=" + Uri.encode(token))
        PushService.start(this)
    }

    /** 已在后台时被通知点击唤起：直接跳到对应会话。 */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        // Replacing the stored intent lets a later onPageFinished see the new cid and lid; a cid
        // of -1 means none was given.
        setIntent(intent)
        val cid = intent.getIntExtra("cid", -1)
        if (cid >= 0 && pageLoaded) {
            openConversation(cid, intent.getStringExtra("lid") ?: "")
        }
    }

    override fun onResume() {
        super.onResume()
        if (webView != null) {
            PushService.start(this)
            verifySession()
            Updater.maybeCheck(this)
        }
    }

    override fun onStart() {
        super.onStart()
        if (!receiverRegistered) {
            Updater.registerReceiver(this, updateReceiver)
            receiverRegistered = true
        }
    }

    override fun onStop() {
        if (receiverRegistered) {
            // Unregistering can throw when the receiver is not registered, and that error is
            // swallowed.
            try { unregisterReceiver(updateReceiver) } catch (_: Exception) {}
            receiverRegistered = false
        }
        super.onStop()
    }

    /** 服务器对凭证返回 401/403 时，回到登录页。 */
    private fun verifySession() {
        val host = Store.host(this) ?: return goLogin()
        val token = Store.token(this) ?: return goLogin()
        // responseCode blocks on the network, so the check runs on its own thread with 8-second
        // connect and read timeouts.
        Thread {
            try {
                val conn = (URL("${Net.baseUrl(host)}/api/inbox/health")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                    setRequestProperty("X-Staff-Token", token)
                }
                val code = try { conn.responseCode } finally { conn.disconnect() }
                // Only 401 and 403 end the session; other codes and network errors leave it alone.
                // The isFinishing check avoids a second redirect.
                if ((code == 401 || code == 403) && !isFinishing) {
                    runOnUiThread { goLogin() }
                }
            } catch (_: Exception) {
                // 网络异常时不踢出登录。
            }
        }.start()
    }

    private fun goLogin() {
        Store.clearToken(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * 把 token/role 写入 WebView 的 localStorage，供前端使用。
     */
    private fun seedLocalStorage() {
        val token = Store.token(this) ?: return
        val role = Store.role(this)
        // JSONObject.quote turns each value into a double-quoted, escaped JS string literal, so
        // quotes in the token cannot end the script early. The JS try/catch hides storage errors.
        val js = "try{localStorage.setItem('ezai-staff-token',${JSONObject.quote(token)});" +
            "localStorage.setItem('ezai-staff-role',${JSONObject.quote(role)});}catch(e){}"
        webView!!.evaluateJavascript(js, null)
    }

    private fun openConversation(cid: Int, lid: String) {
        intent.removeExtra("cid")
        // The typeof guard turns early calls into no-ops until the page defines selectConv.
        val js = "if(typeof selectConv==='function'){selectConv($cid,${JSONObject.quote(lid)})}"
        // 页面刚加载完时 JS 可能还在初始化，因此分几次延迟调用。
        for (delay in longArrayOf(0, 600, 1800, 4000)) {
            webView!!.postDelayed({
                if (!isFinishing) webView!!.evaluateJavascript(js, null)
            }, delay)
        }
    }

    private fun configureWebView(web: WebView) {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "$userAgentString EzAi_CMS/1.0"
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest,
            ): Boolean {
                val target = request.url
                val host = Store.host(this@MainActivity) ?: return false
                val original = Uri.parse(Net.baseUrl(host))
                // Only https links to the base URL's host stay in the WebView. Anything else,
                // including http links to the same host, is passed to the system with ACTION_VIEW,
                // and returning true stops the WebView from loading it.
                if (target.scheme == "https" &&
                    target.host?.equals(original.host, ignoreCase = true) == true
                ) {
                    return false
                }
                try { startActivity(Intent(Intent.ACTION_VIEW, target)) } catch (_: Exception) {}
                return true
            }

            // Runs after every page load, so storage is seeded again; a cid in the intent is opened
            // once, as openConversation removes it.
            override fun onPageFinished(view: WebView, url: String) {
                pageLoaded = true
                seedLocalStorage()
                val cid = intent.getIntExtra("cid", -1)
                if (cid >= 0) openConversation(cid, intent.getStringExtra("lid") ?: "")
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // An older request that was never answered is cancelled with null before it is
                // replaced.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                return try {
                    startActivityForResult(params.createIntent(), REQ_FILE)
                    true
                } catch (_: Exception) {
                    // Returning false tells the WebView that no chooser was shown, after the
                    // callback is cleared.
                    fileCallback = null
                    false
                }
            }
        }
        // Page scripts reach the bridge as the global EzaiApp object.
        web.addJavascriptInterface(ShellBridge(), "EzaiApp")
    }

    /** 登出入口：仅当当前页面属于本站时，清除会话、停止推送并回到登录页。 */
    inner class ShellBridge {
        @JavascriptInterface
        fun logout() {
            // JavascriptInterface methods are not called on the main thread, and webView.url must
            // be read there, so all the work is posted to it. Logout goes ahead only when the
            // current page's host matches the stored base URL's host.
            runOnUiThread {
                val host = Store.host(this@MainActivity)?.let {
                    Uri.parse(Net.baseUrl(it)).host
                }
                val current = webView!!.url?.let { Uri.parse(it).host }
                if (host == null || !host.equals(current, ignoreCase = true)) return@runOnUiThread
                Store.clearToken(this@MainActivity)
                PushService.stop(this@MainActivity)
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                finish()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first walks the WebView's history and only closes the activity when there is no
        // page to return to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_FILE) {
            val cb = fileCallback
            // The field is cleared before the callback gets its answer; a cancel or empty result
            // delivers null.
            fileCallback = null
            val uris = if (resultCode == RESULT_OK && data != null) {
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            } else null
            cb?.onReceiveValue(uris)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Destroying the WebView releases its resources when the activity ends.
        webView?.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Marks file-chooser results in onActivityResult; other request codes go to the default
         * handling.
         */
        private const val REQ_FILE = 401
    }
}
