package com.rensavan.app

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.stub.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvSeeAllActivityTest {

    private lateinit var backend: BackendStub

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    private fun open(title: String): TvSeeAllActivity {
        // As a shelf's "See all" sends it.
        val intent = Intent(RuntimeEnvironment.getApplication(), TvSeeAllActivity::class.java)
            .putExtra("section_title", title).putExtra("tab_name", "")
        return Robolectric.buildActivity(TvSeeAllActivity::class.java, intent).setup().get()
    }

    @Test
    fun seeAllPagesTheShelfIntoTheGridWithItsCount() {
        // "Latest Ugandan" pages ug_latest and keeps the 13 VJ movies (the 4 series are left out).
        val latest = open("Latest Ugandan")
        assertTrue(TestHost.settle(10) { latest.findViewById<TextView>(R.id.seeAllCount).text.toString() == "13 titles" })
        assertEquals(13, latest.findViewById<RecyclerView>(R.id.seeAllRecycler).adapter!!.itemCount)

        // A VJ shelf pages that VJ's catalogue.
        val vj = open("VJ Junior Translated")
        assertTrue(TestHost.settle(10) { vj.findViewById<TextView>(R.id.seeAllCount).text.toString() == "3 titles" })

        // A catalogue shelf pages its own section: Trending Movies' 23 titles come in pages of 20 as the grid fills.
        backend.stop()
        backend = TestHost.backendWith(*(1..3).map { """{"id":"190$it","title":"Late Laugh $it","type":"movie","genre":"Comedy","date":"2019-01-0$it","hot":-$it}""" }.toTypedArray())
        fun count(a: TvSeeAllActivity) = a.findViewById<TextView>(R.id.seeAllCount).text.toString()
        val trending = open("Trending Movies")
        assertTrue(TestHost.settle(10) { count(trending) == "23 titles" })
        val comedy = open("Comedy")
        assertTrue(TestHost.settle(10) { count(comedy) == "7 titles" })
    }
}
