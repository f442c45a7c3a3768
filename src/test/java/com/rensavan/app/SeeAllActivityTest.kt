/*
 * Checks the See All screen reached from the home feed's New Movies row. The tests cover its
 * collapsing header title, its shimmer placeholder, paging with descriptions, and the toast shown
 * when the first page fails. seeAllFromHome() logs in and builds MainActivity. It scrolls the feed
 * position by position until a bound row titled New Movies appears, taps that row's See All and
 * returns the captured intent. The test builds SeeAllActivity from that intent twice, once with
 * the server up and once after stopping it.
 */
package com.rensavan.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.rensavan.stub.BackendStub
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SeeAllActivityTest {

    private lateinit var backend: BackendStub

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /** The intent Home's "New Movies" row gives its See All. */
    private fun seeAllFromHome(): Intent {
        TestHost.login(backend, "jane@example.com", "secret123")
        val rv = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_home_feed)
        TestHost.settle(20) { rv.adapter!!.itemCount >= 5 }
        // RecyclerView binds only the rows on screen, so each position is scrolled into view
        // before its children are searched; firstNotNullOf throws if no row matches.
        val row = (0 until rv.adapter!!.itemCount).firstNotNullOf { p ->
            rv.scrollToPosition(p)
            TestHost.settle(1)
            (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView?>(R.id.section_title)?.text == "New Movies" }
        }
        row.findViewById<View>(R.id.btn_see_all).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun rowSeeAllShowsHeaderThenPagesWithDescriptionsAndNoDrama() {
        val intent = seeAllFromHome()
        val activity = Robolectric.buildActivity(SeeAllActivity::class.java, intent).setup().get()
        assertEquals("New Movies", activity.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title)
        val shimmer = activity.findViewById<View>(R.id.shimmer_view_container)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_see_all)
        TestHost.settle(20) { rv.adapter!!.itemCount > 0 && !shimmer.isShown }
        // The first page gives 9 items and the shimmer is hidden once it has arrived.
        assertEquals(9, rv.adapter!!.itemCount)
        assertFalse(shimmer.isShown)
        val first = rv.getChildAt(0)
        assertEquals("Nightfall Hollow", first.findViewById<TextView>(R.id.movie_title).text.toString())
        assertTrue(first.findViewById<TextView>(R.id.movie_desc).text.isNotBlank())
        rv.scrollBy(0, 100000)
        TestHost.settle(20) { rv.adapter!!.itemCount > 9 }
        // One scroll to the end loads a second page, reaching 17 items; a further scroll adds
        // nothing, so paging stops there.
        assertEquals(17, rv.adapter!!.itemCount)
        rv.scrollBy(0, 100000)
        TestHost.settle(2)
        assertEquals(17, rv.adapter!!.itemCount)

        // With the server gone the first page's failure is told, not left as a blank screen.
        backend.stop()
        // The same intent is reused, so the failure path runs with identical arguments.
        Robolectric.buildActivity(SeeAllActivity::class.java, intent).setup()
        assertTrue(TestHost.settle(10) { ShadowToast.getTextOfLatestToast() == AppErrors.NO_INTERNET })
    }
}
