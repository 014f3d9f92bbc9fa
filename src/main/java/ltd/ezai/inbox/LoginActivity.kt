/*
 * Runs the login screen, whose form is built in code rather than from a layout. If a session
 * already exists, onCreate goes straight to MainActivity. Otherwise it asks for notification
 * permission and shows fields for subdomain, user and password. submit checks the input, then
 * calls Net.login on a single background thread and saves the reply through Store. Success returns
 * to the UI thread, where onLoggedIn starts push, opens MainActivity and shows the setup guide
 * over it once. Any failure puts a message in status and turns the button back on.
 */
package ltd.ezai.inbox

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import java.util.concurrent.Executors

/**
 * 登录入口。输入子域名 + 用户名 + 密码登录，
 * 成功后保存会话与站点地址，启动推送服务并跳转到 MainActivity。
 */
class LoginActivity : Activity() {

    private lateinit var hostField: EditText
    private lateinit var userField: EditText
    private lateinit var passField: EditText
    private lateinit var button: Button
    private lateinit var status: TextView
    /**
     * Has a single worker thread, so login requests run one after another; the disabled button
     * also keeps a second submit from being queued.
     */
    private val bg = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // goMain finishes this activity, so the early return keeps buildUi from running on an
        // activity that is closing.
        if (Store.isLoggedIn(this)) {
            goMain()
            return
        }
        askNotificationPermission()
        buildUi()
    }

    private fun buildUi() {
        // Converts 20dp to pixels; at density 2.0 this gives 40px sides and 80px top padding.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad * 2, pad, pad)
            setBackgroundColor(Color.parseColor("#0d1117"))
        }
        val title = TextView(this).apply {
            text = getString(R.string.login_title)
            setTextColor(Color.parseColor("#e6edf3"))
            textSize = 20f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, pad)
        }
        root.addView(title)

        // Local builder for the plain fields; the secret variant adds the password variation so
        // the typed text is masked.
        fun field(hintText: String, secret: Boolean): EditText = EditText(this).apply {
            hint = hintText
            setTextColor(Color.parseColor("#c9d1d9"))
            setHintTextColor(Color.parseColor("#6e7681"))
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
            setSingleLine()
        }
        // The host field replaces the builder's input type with the URI variant and is prefilled
        // with the stored host, falling back to "demo".
        hostField = field(getString(R.string.login_host_hint), false).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // 预填默认子域名
            setText(Store.host(this@LoginActivity) ?: "demo")
        }
        userField = field(getString(R.string.login_user_hint), false)
        passField = field(getString(R.string.login_pass_hint), true)

        status = TextView(this).apply {
            setTextColor(Color.parseColor("#f85149"))
            textSize = 13f
            setPadding(0, pad / 2, 0, pad / 2)
        }
        button = Button(this).apply {
            text = getString(R.string.login_button)
            setOnClickListener { submit() }
        }

        // rowParams returns a new params object on each call, so every row has its own full-width
        // layout with a 10dp bottom margin.
        root.addView(hostField, rowParams())
        root.addView(userField, rowParams())
        root.addView(passField, rowParams())
        root.addView(status, rowParams())
        root.addView(button, rowParams())
        setContentView(root)
    }

    private fun rowParams() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = (10 * resources.displayMetrics.density).toInt() }

    private fun submit() {
        // Host and user are trimmed but the password is not, so spaces at its ends are sent as
        // typed.
        val host = hostField.text.toString().trim()
        val user = userField.text.toString().trim()
        val pass = passField.text.toString()
        if (host.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            status.text = "请填写子域名、用户名和密码"
            return
        }
        // Stays disabled until the background task reports success or failure, which blocks repeat
        // submits.
        button.isEnabled = false
        button.text = getString(R.string.login_busy)
        status.text = ""
        bg.execute {
            try {
                val body = Net.login(host, user, pass)
                val token = body.optString("token", "")
                // A reply without a token is turned into an IOException. It therefore lands in the
                // catch block's last branch and is shown as a connection message.
                if (token.isEmpty()) throw IOException("服务器没有返回 token")
                // Runs on the worker thread before any UI change; missing fields save as empty
                // strings and the role defaults to "staff".
                Store.saveSession(
                    this,
                    host,
                    token,
                    body.optString("staff_id", ""),
                    body.optString("display_name", ""),
                    body.optString("role", "staff"),
                )
                runOnUiThread { onLoggedIn() }
            } catch (e: Exception) {
                // Maps errors to text: an HttpError with code 401 means bad credentials, and other
                // codes show the code and the message. Anything else shows the host with the
                // exception message, or the class name when the message is null.
                val msg = when (e) {
                    is Net.HttpError -> if (e.code == 401) "用户名或密码错误"
                    else "服务器返回 ${e.code}：${e.message}"
                    else -> "连不上 ${Net.displayHost(host)}（${e.message ?: e.javaClass.simpleName}）"
                }
                // Views may only be changed on the main thread, so the result is posted there.
                runOnUiThread {
                    status.text = msg
                    button.isEnabled = true
                    button.text = getString(R.string.login_button)
                }
            }
        }
    }

    private fun onLoggedIn() {
        // Push is started before the navigation, while the session just saved is already in Store.
        PushService.start(this)
        goMain()
        val prefs = getSharedPreferences("ezai_flags", Context.MODE_PRIVATE)
        // The flag is written before the guide is launched, so the guide appears only on the first
        // login on this install.
        if (!prefs.getBoolean("guide_seen", false)) {
            prefs.edit().putBoolean("guide_seen", true).apply()
            startActivity(Intent(this, SetupGuideActivity::class.java))
        }
    }

    override fun onDestroy() {
        bg.shutdown()
        super.onDestroy()
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back from MainActivity does
        // not return here.
        finish()
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on. The request
        // is not waited for, and login goes on whatever the user picks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }
}
