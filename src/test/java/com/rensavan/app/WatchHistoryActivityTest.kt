/*
 * Robolectric test of the phone watch-history screen against seeded Room rows. It checks that the
 * screen shows one card per show with its latest episode and that a long press plus confirmation
 * removes a show. It also checks Clear all from the options menu and opening MovieDetailActivity
 * from a recommendation. start also calls TestHost.clearDatabase before each test.
 */
package com.rensavan.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import com.rensavan.stub.BackendStub
import kotlinx.coroutines.runBlocking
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WatchHistoryActivityTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() { backend = TestHost.backend(); TestHost.clearDatabase() }

    @After
    fun stop() = backend.stop()

    /**
     * Measures and lays out the list at 1080x6000 by hand so every card becomes a child view, then
     * reads each card_title in child order.
     */
    private fun RecyclerView.titles(): List<String> {
        measure(0, 0); layout(0, 0, 1080, 6000)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.card_title).text.toString() }
    }

    /**
     * Both removals confirm through the same dialog, reached as Robolectric's latest dialog.
     */
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_delete).performClick()

    @Test
    fun latestPerShowRemoveClearAllAndRecommendationsOpenDetail() {
        val dao = AppDatabase.getDatabase(app).appDao()
        runBlocking {
            // s1 has episodes with last arguments 1 and 3, film m1 has 2, and s11 has 0. The
            // expected order Show, Film, Other Show matches the highest value per show, in
            // descending order.
            dao.insertHistory(HistoryEntity("s1_1", "Show - Ep 1", "", true, 10, 100, 1))
            dao.insertHistory(HistoryEntity("s1_2", "Show - Ep 2", "", true, 10, 100, 3))
            dao.insertHistory(HistoryEntity("m1", "Film", "", false, 10, 100, 2))
            dao.insertHistory(HistoryEntity("s11_1", "Other Show - Ep 1", "", true, 10, 100, 0))
        }
        val screen = Robolectric.buildActivity(WatchHistoryActivity::class.java).setup().get()
        val history = screen.findViewById<RecyclerView>(R.id.rv_history)
        val recs = screen.findViewById<RecyclerView>(R.id.rv_recommendations)
        // Four rows give three cards because the two s1 episodes merge.
        assertTrue(TestHost.settle { history.adapter!!.itemCount == 3 && recs.adapter!!.itemCount > 0 })
        assertEquals(listOf("Show", "Film", "Other Show"), history.titles())

        // Removing "s1" keeps the series "s11", whose id it begins.
        history.getChildAt(0).performLongClick()
        confirm()
        assertTrue(TestHost.settle { history.adapter!!.itemCount == 2 })
        assertEquals(listOf("Film", "Other Show"), history.titles())

        // The menu item is fired directly with a RoboMenuItem, so no options menu has to be
        // inflated.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_clear_all))
        confirm()
        assertTrue(TestHost.settle { history.adapter!!.itemCount == 0 })

        // Called only to lay out the recommendations so getChildAt(0) returns a card.
        recs.titles()
        recs.getChildAt(0).performClick()
        // peekNextStartedActivity leaves the intent queued, so the nextStartedActivity below still
        // finds it.
        assertTrue(TestHost.settle { shadowOf(app).peekNextStartedActivity() != null })
        assertEquals(MovieDetailActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
