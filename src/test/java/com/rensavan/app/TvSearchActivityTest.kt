/*
 * Robolectric tests of the TV search screen, typing through its on-screen keyboard buttons. They
 * check that typed keys build the query label and that the search runs only after a delay. They
 * check that scrolling to the end of the results appends one more page without duplicates. They
 * also check that search history is kept per profile in search_prefs, under history for adult and
 * history_kids for kids. The kids screen shows only kids titles and a FallingIconsView.
 */
package com.rensavan.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
class TvSearchActivityTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Finds the key afresh for each press: keyboard_grid holds rows of Buttons, and the first
     * button whose text equals the key is clicked. A grid child that is not a ViewGroup throws on
     * the cast, while non-Button children of a row are skipped. If no button matches, first throws
     * NoSuchElementException.
     */
    private fun press(a: TvSearchActivity, vararg keys: String) = keys.forEach { key ->
        val grid = a.findViewById<ViewGroup>(R.id.keyboard_grid)
        (0 until grid.childCount).map { grid.getChildAt(it) as ViewGroup }
            .flatMap { r -> (0 until r.childCount).mapNotNull { r.getChildAt(it) as? Button } }.first { it.text == key }.performClick()
    }

    /**
     * Reads movieAdapter directly, so results can be checked without laying out the grid.
     */
    private fun titles(a: TvSearchActivity) = a.movieAdapter.movies.map { it.title }

    private fun history(a: TvSearchActivity): RecyclerView = a.findViewById(R.id.rv_search_history)

    @Test
    fun keyboardTypesAQueryThatSearchesAfterTheDebounce() {
        val a = Robolectric.buildActivity(TvSearchActivity::class.java).setup().get()
        // SPACE adds a blank and DEL deletes the x just typed, so the query ends as junior 20.
        press(a, "j", "u", "n", "i", "o", "r", "SPACE", "2", "0", "x", "DEL")
        assertEquals("junior 20", a.findViewById<TextView>(R.id.tv_search_query).text.toString())
        // Right after typing, no search has run yet; results appear only once settling lets the
        // delay pass.
        assertTrue(titles(a).isEmpty())
        assertTrue(TestHost.settle { titles(a).isNotEmpty() })
        assertEquals(listOf("Kingdom of Ash", "Thunder Road", "Wild Pursuit"), titles(a).sorted())
        // A finished search saves its query under the adult history key.
        assertEquals("junior 20", app.getSharedPreferences("search_prefs", Context.MODE_PRIVATE).getString("history", ""))
    }

    @Test
    fun resultsPageOnWhenTheGridScrollsToTheirEnd() {
        backend.stop()
        // Restarts the backend with five extra titles so the vj query matches 22 titles, more than
        // one page of 20.
        backend = TestHost.backendWith(*(1..5).map { """{"id":"ug_390$it","title":"Late Reel $it","type":"movie","vj":"VJ Kevo","genre":"Drama","date":"2019-01-0$it","hot":-$it}""" }.toTypedArray())
        val a = Robolectric.buildActivity(TvSearchActivity::class.java).setup().get()
        press(a, "v", "j")
        assertTrue(TestHost.settle { titles(a).size == 20 })
        // Two scroll steps before the load starts still ask for page 2 once.
        a.findViewById<RecyclerView>(R.id.rv_search_results).run { scrollBy(0, 10); scrollBy(0, 10) }
        // Exactly 22 distinct titles means page 2 was appended once, with no repeated entries.
        assertTrue(TestHost.settle { titles(a).size == 22 })
        assertEquals(22, titles(a).distinct().size)
    }

    @Test
    fun historyIsPerProfileReusedAndClearedAndKidsSeeOnlyKidsTitles() {
        // commit, not apply, so the history is written before the activity reads it.
        app.getSharedPreferences("search_prefs", Context.MODE_PRIVATE).edit().putString("history", "emmy").commit()
        val a = Robolectric.buildActivity(TvSearchActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_search_history).visibility)
        // Settles once so the history list has a child at index 0 to click.
        TestHost.settle(1)
        history(a).getChildAt(0).performClick()
        assertTrue(TestHost.settle { titles(a).isNotEmpty() })
        assertEquals(listOf("Love in Lagos", "The Negotiator"), titles(a).sorted())
        // Clearing takes two clicks, tv_clear_btn and then btn_clear_history, after which the
        // history panel is hidden.
        a.findViewById<TextView>(R.id.tv_clear_btn).performClick()
        a.findViewById<View>(R.id.btn_clear_history).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.layout_search_history).visibility)

        // The adult history is seeded again, this time with the kids profile selected.
        app.getSharedPreferences("search_prefs", Context.MODE_PRIVATE).edit().putString("history", "emmy").commit()
        app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit().putString("pref_tv_profile", "kids").commit()
        val k = Robolectric.buildActivity(TvSearchActivity::class.java).setup().get()
        assertTrue((k.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) is FallingIconsView)
        // Kids do not see the adult history.
        assertEquals(View.GONE, k.findViewById<View>(R.id.layout_search_history).visibility)
        press(k, "f", "a", "m", "i", "l", "y")
        assertTrue(TestHost.settle { titles(k).isNotEmpty() })
        assertEquals(listOf("Cartoon Safari", "Funny Family", "Lion Cub Tales"), titles(k).sorted())
        val prefs = app.getSharedPreferences("search_prefs", Context.MODE_PRIVATE)
        // The kids query goes to history_kids and leaves the adult history as it was.
        assertEquals("family" to "emmy", prefs.getString("history_kids", "") to prefs.getString("history", ""))
    }
}
