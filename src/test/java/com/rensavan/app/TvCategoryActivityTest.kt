/*
 * Checks TvCategoryActivity's filter chips on a TV-sized landscape configuration, using a stub
 * seeded with one extra Action title. The screen is opened with the extras the Home tab's
 * categories row sends. After each chip change the grid adapter's titles are read as a set and
 * polled with TestHost.settle, because results arrive asynchronously. The genre, VJ and decade
 * chips narrow the results together: each new chip keeps the earlier ones.
 */
package com.rensavan.app

import android.content.Intent
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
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
class TvCategoryActivityTest {

    private lateinit var backend: BackendStub

    @Before
    fun start() {
        // The extra title has the same VJ and genre as seeded titles, and the last assertion
        // expects it alone under "2010s".
        backend = TestHost.backendWith("""{"id":"ug_3090","title":"Old Road","type":"movie","vj":"VJ Junior","genre":"Action","date":"2015-05-01"}""")
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun theHomeCategoryAndTheVjChipFilterTheSevenColumnGrid() {
        // As the Home tab's categories row sends it for its "Action" chip.
        val intent = Intent(RuntimeEnvironment.getApplication(), TvCategoryActivity::class.java)
            .putExtra("category_name", "Action").putExtra("tab_name", "Home")
            .putStringArrayListExtra("categories_list", arrayListOf("All", "Action", "Romance", "Comedy", "Sci-Fi", "Fantasy", "Horror"))
        val screen = Robolectric.buildActivity(TvCategoryActivity::class.java, intent).setup().get()
        val grid = screen.findViewById<VerticalGridView>(R.id.rvMovies)
        // A lambda, so each call reads the adapter's current list after a filter; comparing sets
        // ignores order.
        val titles = { (grid.adapter as TvFilterMovieAdapter).movies.map { it.title }.toSet() }
        val actionMovies = setOf("Iron Harbor", "Last Light Protocol", "Spirit Blade [English]", "Steel Fist", "Desert Run")
        assertTrue(TestHost.settle(10) { titles() == actionMovies })

        // D-pad focus on the "VJ Junior" chip selects it; the Action genre chip stays.
        val vjChip = screen.findViewById<HorizontalGridView>(R.id.rvVjs).getChildAt(1).findViewById<TextView>(R.id.tvChipText)
        assertEquals("VJ Junior", vjChip.text.toString())
        // Only focus is given, no click: focusing the chip is enough to select it.
        vjChip.requestFocus()
        // Four titles that match both Action and this VJ, including the added one.
        assertTrue(TestHost.settle(10) { titles() == setOf("Thunder Road", "Kingdom of Ash", "Wild Pursuit", "Old Road") })

        // A decade chip keeps the VJ's titles from that decade.
        val years = screen.findViewById<HorizontalGridView>(R.id.rvYears)
        // Only laid-out children are reachable through getChildAt, so the row is scrolled to bind
        // the later decade chips, and settle(1) lets layout run.
        years.scrollToPosition(8)
        TestHost.settle(1)
        (0 until years.childCount).map { years.getChildAt(it).findViewById<TextView>(R.id.tvChipText) }.first { it.text == "2010s" }.requestFocus()
        assertTrue(TestHost.settle(10) { titles() == setOf("Old Road") })
    }
}
