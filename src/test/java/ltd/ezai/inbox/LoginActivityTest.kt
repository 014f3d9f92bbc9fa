package ltd.ezai.inbox

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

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
}
