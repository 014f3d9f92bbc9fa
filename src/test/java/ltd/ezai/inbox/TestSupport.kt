package ltd.ezai.inbox

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.InboxServer

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds, while the app's own threads do their work. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", done())
}

/** Starts whatever activity the manifest's MAIN/LAUNCHER intent names, as Android does. */
fun launch(): ActivityController<out Activity> {
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(cls, intent).setup()
}

/** The view an activity built in code and set as its content. */
fun contentView(activity: Activity): View =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

/** The login form's rows, in the order LoginActivity adds them. */
class LoginForm(activity: Activity) {
    private val root = contentView(activity) as ViewGroup
    val title = root.getChildAt(0) as TextView
    val host = root.getChildAt(1) as EditText
    val user = root.getChildAt(2) as EditText
    val pass = root.getChildAt(3) as EditText
    val status = root.getChildAt(4) as TextView
    val button = root.getChildAt(5) as Button
}

/** Fills the launcher's login form with the stand-in's user and submits it. */
fun submitLogin(): Activity {
    val login = launch().get()
    val form = LoginForm(login)
    form.user.setText("anna")
    form.pass.setText("pw-anna")
    form.button.performClick()
    return login
}

/** Logs in through the app's own login screen, forgets what that started and gives its push start. */
fun loginThroughApp(): Intent {
    val login = submitLogin()
    waitFor("login") { login.isFinishing }
    val push = shadowOf(app).nextStartedService
    shadowOf(app).clearNextStartedActivities()
    shadowOf(app).clearStartedServices()
    return push
}

fun startStub(vararg extra: String): InboxServer =
    InboxServer("--user", "anna:pw-anna:Anna:admin", *extra).apply { start() }

fun Intent.componentName(): String? = component?.className
