/*
 * Tests the Live Football tab of TvMainActivity and TvFootballDetailActivity against the stub's
 * match data on a TV-sized configuration. The tab test reads match badges from the rows laid out
 * in footballRecycler. It checks the live and upcoming order, checks that the nearest countdown
 * changes, switches to finished matches, opens one, and rebuilds the fragment's view to see the
 * matches fetched again. The detail test opens a live match and a finished one and checks which
 * media URL the watch button hands to the player.
 */
package com.rensavan.app

import android.content.Intent
import android.view.View
import android.widget.TextView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvFootballTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Reads only the children laid out at the time, not every adapter item; each row must have a
     * tv_match_badge view.
     */
    private fun badges(grid: VerticalGridView) =
        (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tv_match_badge).text.toString() }

    @Test
    fun footballTabListsLiveAndUpcomingWithCountdownsAndFinishedMatches() {
        val main = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        // Clicks the tab directly at index 5 of the tab bar, with no D-pad focus.
        main.findViewById<android.view.ViewGroup>(R.id.tabContainer).getChildAt(5).performClick()
        // The safe call covers the time before the football view exists; the count in the label
        // appears once the matches have loaded.
        assertTrue(TestHost.settle { main.findViewById<TextView>(R.id.btn_finished)?.text == "Finished (3)" })
        val finished = main.findViewById<TextView>(R.id.btn_finished)
        val grid = main.findViewById<VerticalGridView>(R.id.footballRecycler)
        // One more second so the grid lays out its rows before the badges are read.
        TestHost.settle(1)
        val before = badges(grid)
        assertEquals(listOf("● LIVE", "● LIVE"), before.take(2))
        // The nearest upcoming match shows a running countdown whose hour part is 01; only its
        // format is checked, since the exact seconds vary.
        assertTrue(before[2].matches(Regex("Upcoming - 01:\\d\\d:\\d\\d")))
        // Later matches show whole days, with "day" singular for one.
        assertEquals(listOf("Upcoming - 1 day", "Upcoming - 2 days"), before.drop(3))
        TestHost.settle(2)
        // Two seconds on, the countdown text must have changed, so it keeps updating while on
        // screen.
        assertTrue(badges(grid)[2] != before[2])

        finished.performClick()
        TestHost.settle(1)
        // Three rows after the filter, matching the "(3)" in the button label.
        assertEquals(listOf("FINISHED", "FINISHED", "FINISHED"), badges(grid))
        grid.getChildAt(0).performClick()
        val next = shadowOf(app).nextStartedActivity!!
        // Pairs let one assertion check both the started screen and its MATCH_ID extra.
        assertEquals(TvFootballDetailActivity::class.java.name to "m106", next.component!!.className to next.getStringExtra("MATCH_ID"))

        // A view made again on the same fragment fetches the matches again.
        val fm = main.supportFragmentManager
        val tab = fm.findFragmentById(R.id.tv_main_content)!!
        // Detaching and then attaching destroys and rebuilds the fragment's view but keeps the
        // same instance; commitNow applies each step at once.
        fm.beginTransaction().detach(tab).commitNow()
        fm.beginTransaction().attach(tab).commitNow()
        assertTrue(TestHost.settle { main.findViewById<TextView>(R.id.btn_finished)?.text == "Finished (3)" })
    }

    @Test
    fun matchDetailShowsTeamsScoreAndStatusAndWatchOpensThePlayer() {
        // Builds the detail screen with only the MATCH_ID extra, as the grid's click sends it.
        fun open(id: String) = Robolectric.buildActivity(TvFootballDetailActivity::class.java,
            Intent(app, TvFootballDetailActivity::class.java).putExtra("MATCH_ID", id)).setup().get()
        val live = open("m101")
        // The score is set only after the match detail loads, so it is polled.
        assertTrue(TestHost.settle { live.findViewById<TextView>(R.id.tv_detail_score).text == "1 - 0" })
        assertEquals("KCCA FC VS Vipers SC", live.findViewById<TextView>(R.id.tv_detail_title).text.toString())
        assertEquals("\u25CF LIVE", live.findViewById<TextView>(R.id.tv_detail_status).text.toString())
        live.findViewById<View>(R.id.btn_watch_live).performClick()
        // The watch button passes the stub's live media URL for this match as the local_uri extra.
        assertEquals("${backend.url()}/files/media/live_m101.mp4", shadowOf(app).nextStartedActivity!!.getStringExtra("local_uri"))

        val ended = open("m106")
        val btn = ended.findViewById<TextView>(R.id.btn_watch_live)
        // For a finished match the label becomes "Watch Highlights" once loaded, and the button
        // then plays the replay file instead.
        assertTrue(TestHost.settle { btn.text == "Watch Highlights" })
        assertEquals("3 - 1" to "FINISHED", ended.findViewById<TextView>(R.id.tv_detail_score).text.toString() to
            ended.findViewById<TextView>(R.id.tv_detail_status).text.toString())
        btn.performClick()
        val play = shadowOf(app).nextStartedActivity!!
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("${backend.url()}/files/media/replay_m106.mp4", play.getStringExtra("local_uri"))
    }
}
