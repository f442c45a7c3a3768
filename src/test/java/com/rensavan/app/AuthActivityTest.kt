/*
 * Drives AuthActivity under Robolectric against a BackendStub that setUp starts and tearDown stops
 * for every test, so each test begins from the stub's seeded accounts. Each test types into the
 * activity's fields or into the latest dialog, clicks, and then checks the inline error, toasts,
 * dialogs, the session values in "pica_prefs" and the class of the next started activity. Checks
 * that depend on a server reply go through TestHost.settle, while checks made straight after a
 * click cover what the activity decides on its own. Email codes are read back from the stub's
 * /test/otp endpoint.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.rensavan.stub.BackendStub
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees what the activity last committed to "pica_prefs".
     */
    private val prefs get() = app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() { backend = TestHost.backend() }
    @After fun tearDown() { backend.stop() }

    /**
     * setup() drives the activity through create, start and resume, so its views are ready for
     * typing at once.
     */
    private fun start(intent: Intent = Intent(app, AuthActivity::class.java)) =
        Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    private fun type(v: View, id: Int, text: String) = v.findViewById<TextView>(id).setText(text)
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()
    private fun error(a: AuthActivity) = a.findViewById<TextView>(R.id.auth_error).text.toString()
    /**
     * Returns the "otp" field the stub holds for this email at the moment of the call; after a
     * resend it gives the new code.
     */
    private fun otp(email: String) = JSONObject(TestHost.call(backend, "/test/otp?email=$email")).getString("otp")
    /**
     * Always the decor view of the most recent dialog, so when one sheet replaces another the
     * helpers reach the new one; the !! fails the test if that dialog has no window.
     */
    private fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Waits for a started activity, then takes it off Robolectric's started list, so each call
     * consumes one start and gives null if none came.
     */
    private fun opened(): String? {
        TestHost.settle { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun logInRefusesThenStoresSessionAndOpensPayment() {
        // The redirect_to_payment extra is what makes a good login open SubscriptionActivity; the
        // other tests, without it, land on MainActivity.
        val a = start(Intent(app, AuthActivity::class.java).putExtra("redirect_to_payment", true))
        type(a.window.decorView, R.id.auth_email, "jane@example.com")
        click(a.window.decorView, R.id.btn_auth)
        // No settle here: an empty password is refused before any request is made.
        assertEquals("Please check your email and password", error(a))
        type(a.window.decorView, R.id.auth_password, "wrong-pass")
        click(a.window.decorView, R.id.btn_auth)
        assertTrue(TestHost.settle { error(a) == "Invalid email or password." })
        type(a.window.decorView, R.id.auth_password, "secret123")
        click(a.window.decorView, R.id.btn_auth)
        assertEquals(SubscriptionActivity::class.java.name, opened())
        assertTrue(prefs.getBoolean("is_logged_in", false) && prefs.getString("user_token", "")!!.isNotEmpty())
        assertEquals(listOf("jane@example.com", "Jane", "inactive"),
            listOf("user_email", "user_name", "subscription_status").map { prefs.getString(it, null) })
    }

    @Test
    fun signUpInTwoStepsWithEmailCode() {
        val a = start(); val root = a.window.decorView
        click(root, R.id.tab_signup)
        type(root, R.id.auth_name, "Ann"); type(root, R.id.auth_email, "ann@example.com")
        type(root, R.id.auth_password, "ann12345"); type(root, R.id.auth_confirm_password, "ann12345")
        a.findViewById<CheckBox>(R.id.auth_terms_checkbox).isChecked = true
        click(root, R.id.btn_auth)
        assertTrue(TestHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        val code = otp("ann@example.com")
        // Always a wrong code: "000000", or "111111" if the real code happens to be "000000". No
        // button is pressed, so entering the code submits it.
        type(sheet(), R.id.et_register_otp, if (code == "000000") "111111" else "000000")
        assertTrue(TestHost.settle { ShadowToast.getTextOfLatestToast()?.startsWith("Invalid code") == true })
        val timer = sheet().findViewById<TextView>(R.id.tv_register_resend_timer)
        assertTrue(timer.text.startsWith("Resend code in"))
        // Moves the main looper's clock 31 seconds so the countdown has run out before the resend
        // is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // A resend the server refuses says so rather than announcing a code.
        System.setProperty("rensavan.backend.url", backend.url() + "/gone")
        click(sheet(), R.id.tv_register_resend_timer)
        assertTrue(TestHost.settle { ShadowToast.getTextOfLatestToast() == "Could not send OTP email." })
        // Restored so the next resend reaches the stub, and the clock is advanced once more before
        // it.
        System.setProperty("rensavan.backend.url", backend.url())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        click(sheet(), R.id.tv_register_resend_timer)
        // The stub's code changing shows the resend reached it; the fresh code is what gets typed
        // next.
        assertTrue(TestHost.settle { otp("ann@example.com") != code })
        assertTrue(TestHost.settle { ShadowToast.getTextOfLatestToast() == "A new code has been sent" })
        type(sheet(), R.id.et_register_otp, otp("ann@example.com"))
        assertTrue(TestHost.settle { a.findViewById<View>(R.id.auth_security_layout).visibility == View.VISIBLE })
        click(root, R.id.btn_auth)
        // Entering the right code only reveals the questions; the button now refuses until three
        // distinct ones are picked.
        assertEquals("Please select 3 distinct security questions", error(a))
        val picks = listOf("What is your favorite book?", "What city were you born in?", "What street did you grow up on?")
        listOf(R.id.auth_sec_q1, R.id.auth_sec_q2, R.id.auth_sec_q3).forEachIndexed { i, id ->
            val s = a.findViewById<Spinner>(id)
            // Selects by item text rather than index, so the adapter's question order does not
            // matter; first{} throws if a question is missing.
            s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it) == picks[i] })
            // Lets the selection listener run before the next spinner is set.
            TestHost.settle(1)
        }
        type(root, R.id.auth_sec_a1, "Dune"); type(root, R.id.auth_sec_a2, "Gulu"); type(root, R.id.auth_sec_a3, "Main St")
        click(root, R.id.btn_auth)
        assertEquals(MainActivity::class.java.name, opened())
        assertEquals("Ann", prefs.getString("user_name", null))
    }

    @Test
    fun termsOpenInTheirSheet() {
        val a = start()
        click(a.window.decorView, R.id.tab_signup)
        click(a.window.decorView, R.id.auth_terms_text)
        val web = sheet().findViewById<WebView>(R.id.dialog_webview)
        // The sheet's WebView must load terms.php from the backend base URL.
        assertEquals(backend.url() + "/terms.php", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun forgotPasswordByEmailCode() {
        val a = start(); val root = a.window.decorView
        type(root, R.id.auth_email, "jane@example.com")
        click(root, R.id.auth_forgot_password)
        assertTrue(TestHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        // Kept as the Dialog object so the later isShowing check watches this sheet, while sheet()
        // always fetches the latest one.
        val sheet = ShadowDialog.getLatestDialog()
        type(sheet(), R.id.et_dialog_otp, otp("jane@example.com"))
        assertTrue(TestHost.settle { sheet().findViewById<View>(R.id.layout_new_password).visibility == View.VISIBLE })
        type(sheet(), R.id.et_dialog_new_pass_otp, "fresh-pass")
        click(sheet(), R.id.btn_dialog_reset_otp)
        assertTrue(TestHost.settle { !sheet.isShowing })
        // After the reset the old password must be refused and the new one accepted.
        type(root, R.id.auth_password, "secret123")
        click(root, R.id.btn_auth)
        assertTrue(TestHost.settle { error(a) == "Invalid email or password." })
        type(root, R.id.auth_password, "fresh-pass")
        click(root, R.id.btn_auth)
        assertEquals(MainActivity::class.java.name, opened())
    }

    @Test
    fun forgotPasswordBySecurityQuestions() {
        val a = start(); val root = a.window.decorView
        type(root, R.id.auth_email, "jane@example.com")
        click(root, R.id.auth_forgot_password)
        assertTrue(TestHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        click(sheet(), R.id.btn_fallback_security)
        // The fallback opens another dialog; the presence of tv_dialog_q1 tells it apart from the
        // code sheet.
        assertTrue(TestHost.settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_dialog_q1) != null })
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("What was the name of your first pet?", sheet.findViewById<TextView>(R.id.tv_dialog_q1).text.toString())
        listOf(R.id.et_dialog_a1 to "Rex", R.id.et_dialog_a2 to "Kampala", R.id.et_dialog_a3 to "Things Fall Apart").forEach { type(sheet(), it.first, it.second) }
        type(sheet(), R.id.et_dialog_new_pass, "fresh-pass")
        click(sheet(), R.id.btn_dialog_reset)
        assertTrue(TestHost.settle { ShadowToast.getTextOfLatestToast() == "The answers do not match our records." })
        // Only the first answer changes, so the other two answers already match Jane's stored
        // ones.
        type(sheet(), R.id.et_dialog_a1, "bingo")
        click(sheet(), R.id.btn_dialog_reset)
        assertTrue(TestHost.settle { !sheet.isShowing })
        click(root, R.id.btn_auth)
        assertEquals(MainActivity::class.java.name, opened())
    }

    @Test
    fun deviceLimitDialogLogsOutASessionAndLogsIn() {
        // Two logins made straight against the stub leave Jane with two sessions, so the
        // activity's own login is expected to show a dialog with one LOGOUT button per session.
        repeat(2) { TestHost.call(backend, "/mobile_proxy_v2.php?action=login&email=jane@example.com&password=secret123") }
        val a = start(); val root = a.window.decorView
        type(root, R.id.auth_email, "jane@example.com"); type(root, R.id.auth_password, "secret123")
        click(root, R.id.btn_auth)
        // Walks the view tree depth first and collects every TextView whose text is exactly
        // "LOGOUT".
        fun buttons(v: View): List<TextView> = when {
            v is TextView && v.text.toString() == "LOGOUT" -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
            else -> emptyList()
        }
        assertTrue(TestHost.settle { ShadowDialog.getLatestDialog()?.let { buttons(it.window!!.decorView).size == 2 } == true })
        // Logging out the first listed session lets the pending login through, opening
        // MainActivity and storing a token.
        buttons(sheet()).first().performClick()
        assertEquals(MainActivity::class.java.name, opened())
        assertTrue(prefs.getString("user_token", "")!!.isNotEmpty())
    }

    @Test
    fun continueAsGuest() {
        click(start().window.decorView, R.id.btn_skip_auth)
        assertEquals(MainActivity::class.java.name, opened())
    }
}
