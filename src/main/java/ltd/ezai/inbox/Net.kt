/*
 * Normalises a host the user typed into an HTTPS base URL and sends the JSON login POST to it.
 * baseUrl is the one place the host is normalised, and both displayHost and login go through it.
 * login turns any non-2xx reply into an HttpError whose message comes from detail, so a refused
 * login reaches the caller as one exception type that carries the status code.
 */
package ltd.ezai.inbox

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Thin client for the unauthenticated login endpoint. */
object Net {

    private const val BASE_DOMAIN = "inbox.example"

    fun baseUrl(input: String): String {
        var host = input.trim().trimEnd('/')
        host = host.removePrefix("https://").removePrefix("http://")
        if (!host.contains('.')) host = "$host.$BASE_DOMAIN"
        return "https://$host"
    }

    /** Display-friendly host (no scheme, no trailing slash) for the host chip. */
    fun displayHost(input: String): String = baseUrl(input).removePrefix("https://")

    /**
     * It extends IOException, so a caller that catches IOException also catches server refusals.
     */
    class HttpError(val code: Int, message: String) : IOException(message)

    /**
     * POST /api/inbox/login. Throws [HttpError] with the server's `detail` on a non-2xx
     * response so the screen can show it.
     */
    fun login(host: String, username: String, password: String): JSONObject {
        val conn = (URL("${baseUrl(host)}/api/inbox/login")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        try {
            val body = JSONObject()
                .put("username", username)
                .put("password", password)
                .put("long_lived", true)
                .toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // errorStream can be null, and then the body text becomes an empty string.
            val bodyText = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: ""
            if (code !in 200..299) {
                val detail = detail(bodyText) ?: "HTTP $code"
                throw HttpError(code, detail)
            }
            return JSONObject(bodyText)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns a string `detail` as it is, or any other value through toString. A body that isn't a
     * JSON object gives its first 200 characters instead, and a blank body gives null, so login
     * shows "HTTP <code>".
     */
    private fun detail(body: String): String? = try {
        when (val d = JSONObject(body).opt("detail")) {
            is String -> d
            null -> null
            else -> d.toString()
        }
    } catch (_: Exception) {
        body.take(200).ifBlank { null }
    }
}
