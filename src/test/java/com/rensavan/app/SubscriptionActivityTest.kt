/*
 * Follows a payment from the Profile tab's make-payment button into SubscriptionActivity. Picking
 * the monthly plan and Airtel and paying shows an initiated status and disables the pay button.
 * The test then reads the stub's profile with the token that the intent carried. The account must
 * still be inactive, and its newest transaction must be a pending monthly Airtel payment, so
 * starting a checkout does not activate the plan by itself.
 */
package com.rensavan.app

import android.view.View
import android.widget.TextView
import com.rensavan.stub.BackendStub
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

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {

    private lateinit var backend: BackendStub

    @Before
    fun start() {
        backend = TestHost.backend()
        TestHost.login(backend, "jane@example.com", "secret123")
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun planAndMobileMoneyStartACheckoutThatStaysPending() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.nav_btn_profile).performClick()
        // Not asserted; it waits until the Profile tab has inflated the payment button.
        TestHost.settle { main.findViewById<View>(R.id.btn_make_payment_main) != null }
        main.findViewById<View>(R.id.btn_make_payment_main).performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SubscriptionActivity::class.java.name, next.component!!.className)

        // Built from the captured intent so that it receives the user_token extra.
        val pay = Robolectric.buildActivity(SubscriptionActivity::class.java, next).setup().get()
        pay.findViewById<View>(R.id.card_monthly).performClick()
        pay.findViewById<View>(R.id.btn_airtel).performClick()
        pay.findViewById<View>(R.id.btn_pay).performClick()
        val status = pay.findViewById<TextView>(R.id.tv_pay_status)
        assertTrue(TestHost.settle { status.visibility == View.VISIBLE })
        assertTrue(status.text.startsWith("✅ Payment initiated!"))
        // The pay button stays disabled once a checkout has started.
        assertTrue(!pay.findViewById<View>(R.id.btn_pay).isEnabled)

        val token = next.getStringExtra("user_token")
        val profile = JSONObject(TestHost.call(backend, "/mobile_proxy_v2.php?action=get_profile&token=$token")).getJSONObject("data")
        assertEquals("inactive", profile.getString("status"))
        // The newest transaction is taken as the last array element, which is the one just
        // created.
        val tx = profile.getJSONArray("transactions").let { it.getJSONObject(it.length() - 1) }
        assertEquals(listOf("Monthly", "AIRTEL", "PENDING"), listOf(tx.getString("package"), tx.getString("method"), tx.getString("status")))
    }
}
