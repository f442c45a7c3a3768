/*
 * Drives the main screen's Profile tab under Robolectric against a stub backend. The tests cover
 * the account header and plan data, the device list, password change, feedback, terms, referrals,
 * payment history, the adult-content switch, the navigation rows and log-out. Before each test,
 * start() seeds the stub with one title tagged Adult and logs a user in. Each test then calls
 * profileTab(), which builds a fresh MainActivity and waits for get_profile to answer. Server
 * replies arrive asynchronously, so every server-dependent check is wrapped in TestHost.settle and
 * its Boolean result is asserted. Preferences are read directly to confirm what the UI stored.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.rensavan.stub.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class ProfileFragmentTest {

    private lateinit var backend: BackendStub
    private lateinit var main: MainActivity
    /**
     * A getter, so each read asks the current Robolectric application for the preferences; the
     * application is replaced between tests, so a value stored once would go stale.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    @Before
    fun start() {
        // The only seeded title has Adult in its genre, so the adult-switch test can show it
        // reaching search results only after adult content is allowed.
        backend = TestHost.backendWith(
            """{"id":"1901","title":"Velvet Room","type":"movie","genre":"Adult, Drama","date":"1999-01-01","rating":"5.0","hot":1}""")
        TestHost.login(backend, "jane@example.com", "secret123")
    }

    @After
    fun stop() = backend.stop()

    /**
     * Looks up against whatever main currently holds; tests reassign main when they rebuild the
     * activity, so later lookups see the new screen.
     */
    private fun <T : View> view(id: Int): T = main.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Takes the next queued start intent off the queue, so two calls return two different starts.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    /**
     * Root view of the most recently shown dialog, so its fields can be found by id.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The phone start's main screen, Profile tab, once get_profile has answered. */
    private fun profileTab() {
        // A new activity on every call, so calling this again after a server-side change reloads
        // the profile instead of reusing the old screen.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        view<View>(R.id.nav_btn_profile).performClick()
        // The member-since field is used as the signal that get_profile has answered and the tab
        // has been filled.
        assertTrue(TestHost.settle { text(R.id.tv_val_member) == "2024-10-20" })
    }

    @Test
    fun headerAndLiveDataShowTheAccountAndItsPlan() {
        profileTab()
        // Before activation the header shows the plan as not subscribed and expired, zero credits
        // and one referral, with the avatar showing the name's initial.
        assertEquals(listOf("Jane", "jane@example.com", "J", "Not Subscribed", "Expired", "0", "1"),
            listOf(R.id.tv_username, R.id.tv_email, R.id.tv_avatar, R.id.tv_sub_status, R.id.tv_val_expire, R.id.tv_val_credits, R.id.tv_val_referrals).map(::text))

        // The stub's test endpoint activates the plan and returns its expiry, which must then
        // appear unchanged in the expire field after a reload.
        val expires = JSONObject(TestHost.call(backend, "/test/activate?email=jane@example.com")).getString("plan_expires")
        profileTab()
        assertEquals("Premium Member", text(R.id.tv_sub_status))
        assertEquals(expires, text(R.id.tv_val_expire))
    }

    @Test
    fun activeDevicesMarkThisOneAndLogOutAnother() {
        // A second login through the proxy opens another session for the same account, so two
        // device rows are expected.
        TestHost.call(backend, "/mobile_proxy_v2.php?action=login&email=jane@example.com&password=secret123")
        profileTab()
        val rows = view<LinearLayout>(R.id.ll_devices_container)
        assertTrue(TestHost.settle { rows.childCount == 2 })
        // partition splits the rows by the "(This Device)" suffix, and single() on each side
        // asserts exactly one of each.
        val (mine, other) = (0 until 2).map { rows.getChildAt(it) }.partition {
            it.findViewById<TextView>(R.id.tv_device_id).text.endsWith("(This Device)")
        }
        // The current device's own row offers no log-out button.
        assertEquals(View.GONE, mine.single().findViewById<View>(R.id.btn_logout_device).visibility)
        other.single().findViewById<View>(R.id.btn_logout_device).performClick()
        assertTrue(TestHost.settle { ShadowToast.getTextOfLatestToast() == "Device logged out" })

        // A reload confirms that the other session was ended on the server, leaving one row.
        profileTab()
        assertTrue(TestHost.settle { view<LinearLayout>(R.id.ll_devices_container).childCount == 1 })
    }

    @Test
    fun changePasswordChecksTheOldOneAndRefusesAShortNewOne() {
        profileTab()
        view<View>(R.id.row_change_password).performClick()
        val form = dialog()
        // Fills both fields on the same open form and presses submit, so repeated calls reuse one
        // dialog.
        fun submit(old: String, new: String) {
            form.findViewById<EditText>(R.id.et_old_password).setText(old)
            form.findViewById<EditText>(R.id.et_new_password).setText(new)
            form.findViewById<View>(R.id.btn_submit_password).performClick()
        }
        // A three-character new password is refused on the client without a request, so the toast
        // is read without waiting.
        submit("secret123", "abc")
        assertEquals("New password must be at least 6 characters", ShadowToast.getTextOfLatestToast())
        // A wrong old password gets the generic error back from the server, and the form stays
        // open for another try.
        submit("wrong-one", "newpass1")
        assertTrue(TestHost.settle { ShadowToast.getTextOfLatestToast() == AppErrors.GENERIC })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Only a correct old password together with a long enough new one closes the dialog.
        submit("secret123", "newpass1")
        assertTrue(TestHost.settle { !ShadowDialog.getLatestDialog().isShowing })
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast())
        // Logging in with the new password returns code 0, showing that the change was stored on
        // the server.
        assertTrue(TestHost.call(backend, "/mobile_proxy_v2.php?action=login&email=jane@example.com&password=newpass1").contains("\"code\":0"))
    }

    @Test
    fun feedbackTermsReferralsAndPaymentHistory() {
        profileTab()
        view<View>(R.id.row_feedback).performClick()
        val sheet = dialog()
        sheet.findViewById<EditText>(R.id.et_dialog_subject).setText("Playback")
        sheet.findViewById<EditText>(R.id.et_dialog_message).setText("The video stops after a minute.")
        sheet.findViewById<View>(R.id.btn_dialog_send).performClick()
        // Sending feedback closes the sheet only once the server has accepted the report.
        assertTrue(TestHost.settle { !ShadowDialog.getLatestDialog().isShowing })
        assertEquals("Thank you! Your report has been received.", ShadowToast.getTextOfLatestToast())

        view<View>(R.id.row_terms).performClick()
        // The terms row starts WebActivity, which is built from the captured intent so its title
        // and loaded URL can be read.
        val web = Robolectric.buildActivity(WebActivity::class.java, nextStarted()).setup().get()
        assertEquals("Terms & Conditions", web.findViewById<TextView>(R.id.tv_web_title).text.toString())
        // The page URL is the backend base plus terms.php, so it follows whichever backend the
        // test runs against.
        assertEquals(backend.url() + "/terms.php", shadowOf(web.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)

        view<View>(R.id.row_referrals).performClick()
        // The referrals and payment-history rows each open a dialog filled from the stub's data;
        // findViewById reads the first matching field.
        assertEquals("sam@example.com", dialog().findViewById<TextView>(R.id.tv_ref_email).text.toString())
        view<View>(R.id.row_payment_history).performClick()
        assertEquals("FAILED", dialog().findViewById<TextView>(R.id.tv_tx_status).text.toString())
    }

    @Test
    fun adultSwitchOnlyAfterTheConfirmationChangesSearch() {
        profileTab()
        val switch = view<SwitchCompat>(R.id.switch_adult_content)
        // A tap alone does not turn the switch on; it first asks for age confirmation, so the
        // switch stays unchecked.
        switch.performClick()
        assertFalse(switch.isChecked)
        dialog().findViewById<View>(R.id.btn_cancel_18).performClick()
        // Cancelling leaves the preference unset.
        assertFalse(prefs.getBoolean("pref_allow_adult", false))

        switch.performClick()
        // Confirming both checks the switch and stores the preference.
        dialog().findViewById<View>(R.id.btn_confirm_18).performClick()
        assertTrue(switch.isChecked && prefs.getBoolean("pref_allow_adult", false))

        view<View>(R.id.nav_btn_search).performClick()
        // Not asserted; it only waits until the search fragment has inflated its input.
        TestHost.settle { main.findViewById<View>(R.id.et_search) != null }
        view<EditText>(R.id.et_search).setText("Velvet")
        // With adult content now allowed, the Adult-tagged title appears as the first search
        // result.
        assertTrue(TestHost.settle {
            view<androidx.recyclerview.widget.RecyclerView>(R.id.rv_search_results).getChildAt(0)
                ?.findViewById<TextView>(R.id.movie_title)?.text == "Velvet Room"
        })
    }

    @Test
    fun listHistoryAndDownloadsRows() {
        profileTab()
        view<View>(R.id.row_my_list).performClick()
        // My List opens SeeAllActivity rather than a screen of its own, passing a title and a list
        // URL that ends with the stored token.
        val list = nextStarted()!!
        assertEquals(SeeAllActivity::class.java.name, list.component!!.className)
        assertEquals("My List", list.getStringExtra("category_title"))
        assertTrue(list.getStringExtra("category_url")!!.endsWith("action=get_my_list&token=" + prefs.getString("user_token", "")))

        view<View>(R.id.row_watch_history).performClick()
        assertEquals(WatchHistoryActivity::class.java.name, nextStarted()!!.component!!.className)

        view<View>(R.id.row_downloads).performClick()
        // Downloads are shown as a fragment inside the main activity, not as a new activity.
        TestHost.settle(1)
        assertTrue(main.supportFragmentManager.findFragmentByTag("downloads")!!.isVisible)
    }

    @Test
    fun logOutClearsTheSessionAndOpensLogIn() {
        profileTab()
        // The token is read before log-out, because log-out removes it from the preferences.
        val token = prefs.getString("user_token", "")
        view<View>(R.id.btn_logout_main).performClick()
        val auth = nextStarted()!!
        assertEquals(AuthActivity::class.java.name, auth.component!!.className)
        // NEW_TASK with CLEAR_TASK makes the log-in screen replace the whole back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, auth.flags)
        assertFalse(prefs.getBoolean("is_logged_in", true) || prefs.contains("user_token"))
        // The old token is retried until the server reports an invalid session, because the
        // log-out request may still be in flight.
        assertTrue(TestHost.settle {
            TestHost.call(backend, "/mobile_proxy_v2.php?action=get_profile&token=$token").contains("Invalid session")
        })

        // A new main screen built without a session turns the log-out button into LOG IN, and
        // tapping it leads to AuthActivity.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        view<View>(R.id.nav_btn_profile).performClick()
        TestHost.settle(1)
        assertEquals("LOG IN", text(R.id.btn_logout_main))
        view<View>(R.id.btn_logout_main).performClick()
        assertEquals(AuthActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
