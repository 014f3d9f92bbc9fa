/*
 * Keeps the logged-in session in SharedPreferences. A session counts only when both host and token
 * are saved; clearToken drops the token alone, so the login form can prefill the last host.
 */
package ltd.ezai.inbox

import android.content.Context
import android.content.SharedPreferences

/** 本地保存的登录会话。 */
object Store {
    private const val PREFS = "ezai_session"
    private const val KEY_HOST = "host"
    private const val KEY_TOKEN = "token"
    private const val KEY_STAFF_ID = "staff_id"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_ROLE = "role"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveSession(
        ctx: Context, host: String, token: String, staffId: String, displayName: String, role: String,
    ) {
        prefs(ctx).edit()
            .putString(KEY_HOST, host)
            .putString(KEY_TOKEN, token)
            .putString(KEY_STAFF_ID, staffId)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_ROLE, role)
            .apply()
    }

    fun isLoggedIn(ctx: Context): Boolean = host(ctx) != null && token(ctx) != null

    fun host(ctx: Context): String? = prefs(ctx).getString(KEY_HOST, null)

    fun token(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    fun role(ctx: Context): String = prefs(ctx).getString(KEY_ROLE, null) ?: "staff"

    fun clearToken(ctx: Context) {
        prefs(ctx).edit().remove(KEY_TOKEN).apply()
    }
}
