/*
 * Exercises the Search tab against a stub seeded with two titles, one tagged Adult and one with
 * Hindi in its name, plus a catalogue already filled by the home load. The tests cover search, its
 * filters, popular chips, recent searches, category tabs with paging and opening a result.
 * searchTab() builds MainActivity and waits until GlobalCatalogManager can answer a local search.
 * It then opens Search and waits for the first trending rows. type() sets the query and asserts
 * that the given condition becomes true through TestHost.settle, because results arrive
 * asynchronously.
 */
package com.rensavan.app

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class SearchFragmentTest {

    private lateinit var backend: BackendStub
    /**
     * A getter, so each read uses the current test's application rather than one captured in an
     * earlier test.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    @Before
    fun start() {
        // With default settings neither title should be listed: the first is Adult and the second
        // carries the Hindi tag.
        backend = TestHost.backendWith(
            """{"id":"1901","title":"Velvet Room","type":"movie","genre":"Adult, Drama","date":"1999-01-01","rating":"5.0","hot":1}""",
            """{"id":"1902","title":"Velvet Room [Hindi]","type":"movie","genre":"Drama","date":"1999-01-01","rating":"5.0","hot":2}""")
        TestHost.login(backend, "jane@example.com", "secret123")
    }

    @After
    fun stop() = backend.stop()

    private lateinit var main: MainActivity
    private fun <T : View> view(id: Int): T = main.findViewById(id)
    /**
     * Reads only laid-out children, so this lists the visible titles rather than everything in the
     * adapter.
     */
    private fun rows(): List<String> = view<RecyclerView>(R.id.rv_search_results).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.movie_title).text.toString() }
    }

    /** The phone start's main screen with Home loaded, then the Search tab with its trending list. */
    private fun searchTab() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Not asserted; it waits for the catalogue so that local search has data before the tab
        // opens.
        TestHost.settle(8) { GlobalCatalogManager.searchLocal("iron harbor").isNotEmpty() }
        view<View>(R.id.nav_btn_search).performClick()
        TestHost.settle { rows().isNotEmpty() }
    }

    private fun type(text: String, done: () -> Boolean) {
        view<EditText>(R.id.et_search).setText(text)
        assertTrue(TestHost.settle(done = done))
    }

    @Test
    fun typingSearchesLocalCatalogueThenServerHidingHindiAndAdult() {
        searchTab()
        // With adult content off and the Hindi title filtered out, the query ends on the
        // empty-state view with no rows.
        type("Velvet") { view<View>(R.id.search_empty_container).isShown }
        assertEquals(emptyList<String>(), rows())

        // commit() writes synchronously, so the next query already sees the setting.
        prefs.edit().putBoolean("pref_allow_adult", true).commit()
        // With adult content allowed only the plain title shows; the Hindi one stays hidden.
        type("velvet room") { rows() == listOf("Velvet Room") }

        // An empty query returns to the recommendations view with its list.
        type("") { view<View>(R.id.layout_recommendations).isShown && rows().isNotEmpty() }

        backend.stop()
        // With the server stopped only the local catalogue answers, and the misspelt query still
        // ranks Iron Harbor first.
        type("harbr") { rows().firstOrNull() == "Iron Harbor" }
    }

    @Test
    fun popularChipRunsItsSearch() {
        searchTab()
        val chips = view<ChipGroup>(R.id.cg_trending)
        (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == "Horror" }.performClick()
        // Tapping a popular chip both runs its search and copies its label into the search box.
        assertTrue(TestHost.settle { rows().contains("The Quiet House") })
        assertEquals("Horror", view<EditText>(R.id.et_search).text.toString())
    }

    @Test
    fun recentSearchesAreKeptNewestFirstTappedAndCleared() {
        // Seeds ten recent searches, stored pipe-separated, with Horror last at index 9.
        prefs.edit().putString("recent_searches", ((1..9).map { "old$it" } + "Horror").joinToString("|")).commit()
        searchTab()
        val recent = view<ChipGroup>(R.id.cg_recent_searches)
        // Chips follow the stored order, so child 9 is the Horror chip.
        recent.getChildAt(9).performClick()
        assertTrue(TestHost.settle { rows().contains("The Quiet House") })
        // A search picked from the recent list moves to the front.
        assertEquals("Horror", prefs.getString("recent_searches", "")!!.split("|")[0])

        type("Kampala") { rows() == listOf("Kampala Nights") && prefs.getString("recent_searches", "")!!.startsWith("Kampala|") }
        val kept = prefs.getString("recent_searches", "")!!.split("|")
        // A new query goes to the front and the list stays at ten entries. From Horror, old1..old9
        // the new list is Kampala, Horror, old1..old8, so old9 drops off.
        assertEquals(listOf("Kampala", "Horror", "old1"), kept.take(3))
        assertEquals(10, kept.size)
        assertEquals(10, recent.childCount)

        view<View>(R.id.btn_clear_history).performClick()
        // Clearing removes the key entirely rather than storing an empty string, and hides the
        // section.
        assertEquals(null, prefs.getString("recent_searches", null))
        assertEquals(View.GONE, view<View>(R.id.layout_recent_searches).visibility)
    }

    @Test
    fun trendingByCategoryTabWithMorePagesOnScroll() {
        searchTab()
        val tabs = view<TabLayout>(R.id.tabs_categories)
        // Each tab loads its own trending list, checked here by its first title.
        tabs.getTabAt(1)!!.select()
        assertTrue(TestHost.settle { rows().firstOrNull() == "Kampala Nights" })
        tabs.getTabAt(3)!!.select()
        assertTrue(TestHost.settle { rows().firstOrNull() == "Paper Wings" })

        tabs.getTabAt(0)!!.select()
        assertTrue(TestHost.settle { rows().firstOrNull() == "Iron Harbor" })
        val rv = view<RecyclerView>(R.id.rv_search_results)
        // Repeated scrolls toward the end append pages; the adapter ends at 22 items after twenty
        // scrolls.
        repeat(20) { rv.scrollBy(0, 2000); TestHost.settle(1) }
        assertEquals(22, rv.adapter!!.itemCount)
    }

    @Test
    fun resultOpensItsDetailAndBackLeavesSearch() {
        searchTab()
        type("Kampala") { rows().isNotEmpty() }
        // Opening a result starts MovieDetailActivity with that title's id as movie_id.
        view<RecyclerView>(R.id.rv_search_results).getChildAt(0).performClick()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, next.component!!.className)
        assertEquals("2001", next.getStringExtra("movie_id"))

        // Back from Search hides the search fragment and shows home again rather than finishing
        // the activity.
        view<View>(R.id.btn_back).performClick()
        TestHost.settle(1)
        assertTrue(main.supportFragmentManager.findFragmentByTag("search")!!.isHidden)
        assertTrue(main.supportFragmentManager.findFragmentByTag("home")!!.isVisible)
    }
}
