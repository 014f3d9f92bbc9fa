/*
 * Shown once after the first login: tells the user how to keep push notifications arriving, with a
 * button that opens this app's page in the system settings and one that closes the guide. Built in
 * code, like the login screen, in the same colours.
 */
package ltd.ezai.inbox

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** 首次登录后的设置引导：保证推送消息能及时到达。 */
class SetupGuideActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad * 2, pad, pad)
            setBackgroundColor(Color.parseColor("#0d1117"))
        }
        root.addView(TextView(this).apply {
            text = "接收消息设置"
            setTextColor(Color.parseColor("#e6edf3"))
            textSize = 20f
            setPadding(0, 0, 0, pad)
        })
        root.addView(TextView(this).apply {
            text = "为了及时收到客户的新消息，请在系统设置中：\n\n" +
                "1. 允许本应用发送通知；\n" +
                "2. 将本应用设为不受电池优化限制；\n" +
                "3. 允许本应用在后台运行。"
            setTextColor(Color.parseColor("#c9d1d9"))
            textSize = 15f
            setPadding(0, 0, 0, pad)
        })
        root.addView(Button(this).apply {
            text = "打开应用设置"
            setOnClickListener {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    )
                )
            }
        })
        root.addView(Button(this).apply {
            text = "我知道了"
            setOnClickListener { finish() }
        })
        setContentView(root)
    }
}
