/*
 * Tests TvMovieDetailActivity, whose TvMovieDetailFragment keeps its rows in mAdapter, against the
 * stub on a TV-sized configuration. open supplies the extras the home cards send. cards waits for
 * a ListRow with a given header, selects it so leanback binds it, and returns the card views in
 * its row_content. Tests cover the hero detail and muted trailer, play routing for free and
 * premium titles, a My List stored locally when logged out and on the server when logged in,
 * season and episode rows, and the related row.
 */
package com.rensavan.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ShadowOverlayContainer
import androidx.media3.ui.PlayerView
import com.rensavan.stub.BackendStub
import java.net.URL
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvMovieDetailActivityTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /** Opens the detail screen with the extras the home cards send. */
    private fun open(id: String, title: String, series: Boolean = false, premium: Boolean = false): TvMovieDetailActivity {
        val intent = Intent(app, TvMovieDetailActivity::class.java).putExtra("movie_id", id).putExtra("movie_title", title)
            .putExtra("is_series", series).putExtra("movie_premium", premium).putExtra("movie_cover", "${backend.url()}/files/img/poster_$id.png")
        return Robolectric.buildActivity(TvMovieDetailActivity::class.java, intent).setup().get()
    }

    private fun fragment(a: TvMovieDetailActivity) = a.supportFragmentManager.findFragmentById(R.id.tv_detail_fragment) as TvMovieDetailFragment

    private fun nextActivity() = shadowOf(app).nextStartedActivity

    /** The card views shown in the detail row with [header] (null: the row without a header). */
    private fun cards(a: TvMovieDetailActivity, header: String?): List<View> {
        val f = fragment(a)
        // Waits for the row, but its result is not checked; the next line's first() throws if the
        // row never arrived.
        TestHost.settle { (0 until f.mAdapter.size()).any { f.mAdapter.get(it).let { r -> r is ListRow && r.headerItem?.name == header } } }
        val pos = (0 until f.mAdapter.size()).first { f.mAdapter.get(it).let { r -> r is ListRow && r.headerItem?.name == header } }
        // Selecting the row without smooth scrolling gives it a view holder, and settle(1) lets
        // its cards lay out.
        f.setSelectedPosition(pos, false)
        TestHost.settle(1)
        // The !! fails when the selected row still has no view holder.
        val grid = f.verticalGridView.findViewHolderForAdapterPosition(pos)!!.itemView
            .findViewById<ViewGroup>(androidx.leanback.R.id.row_content)
        // Leanback may wrap a card in a ShadowOverlayContainer, so the wrapped view is returned,
        // letting callers cast and click the presenter's own view.
        return (0 until grid.childCount).map { grid.getChildAt(it).let { v -> (v as? ShadowOverlayContainer)?.wrappedView ?: v } }
    }

    @Test
    fun heroShowsTheServersDetailWithAMutedTrailer() {
        val a = open("1001", "Iron Harbor")
        val desc = a.findViewById<TextView>(R.id.detail_description)
        assertTrue(TestHost.settle { desc.text.isNotEmpty() })
        assertEquals("Iron Harbor", a.findViewById<TextView>(R.id.detail_title).text.toString())
        // The metadata line joins rating, year and genres with " | ".
        assertEquals("⭐️ 7.4 | 2024 | Action, Thriller", a.findViewById<TextView>(R.id.detail_metadata).text.toString())
        assertEquals("A dock worker uncovers a smuggling ring and has one night to stop it.", desc.text.toString())
        val trailer = a.findViewById<PlayerView>(R.id.detail_trailer_player).player!!
        assertEquals("${backend.url()}/files/trailer/1001.mp4", trailer.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Volume 0 keeps the trailer muted.
        assertEquals(0f, trailer.volume)
    }

    @Test
    fun playOpensThePlayerAndAPremiumTitleOnAnInactiveAccountOpensPayments() {
        val a = open("1001", "Iron Harbor")
        a.findViewById<View>(R.id.btn_play_now).performClick()
        val play = nextActivity()!!
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("1001", play.getStringExtra("movie_id"))

        // Premium on a logged-out, inactive account leads to payments instead of the player.
        open("1002", "Last Light Protocol", premium = true).findViewById<View>(R.id.btn_play_now).performClick()
        assertEquals(TvPaymentsActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun myListIsLocalWhenLoggedOutAndOnTheServerWhenLoggedIn() {
        val a = open("1001", "Iron Harbor")
        val btn = a.findViewById<TextView>(R.id.btn_add_to_list)
        btn.performClick()
        // Logged out, the title goes to LocalMyListManager and the label flips at once.
        assertTrue(LocalMyListManager.isInList(app, "1001"))
        assertEquals("Remove from list", btn.text.toString())

        // login stores the session in pica_prefs, so screens opened after it use the server list.
        val token = TestHost.login(backend, "jane@example.com", "secret123")
        val b = open("1003", "The Quiet House").findViewById<TextView>(R.id.btn_add_to_list)
        // Waits until the label shows the server state before the click.
        assertTrue(TestHost.settle { b.text == "Add to list" })
        b.performClick()
        assertTrue(TestHost.settle { b.text == "Remove from list" })
        // Reads the adult profile's list straight from the stub with the session token.
        val list = URL("${backend.url()}/mobile_proxy_v2.php?action=get_my_list&token=$token&profile=adult").readText()
        assertTrue(list.contains("\"subjectId\":\"1003\""))
        b.performClick()
        assertTrue(TestHost.settle { b.text == "Add to list" })
        // The logged-in removal leaves nothing in the local list for this title.
        assertFalse(LocalMyListManager.isInList(app, "1003"))
    }

    @Test
    fun aSeriesShowsItsSeasonsAndAnEpisodePlays() {
        val a = open("2001", "Kampala Nights", series = true)
        // The Seasons row's cards are TextViews labelled per season.
        val seasons = cards(a, "Seasons").map { (it as TextView).text.toString() }
        assertEquals(listOf("S01", "S02"), seasons)
        // The row without a header holds the selected season's episodes: four for season 1.
        assertEquals(4, cards(a, null).size)
        // Season 2's second episode is episode 6 of the show and plays its own file.
        cards(a, "Seasons")[1].performClick()
        val episodes = cards(a, null)
        assertEquals(3, episodes.size)
        episodes[1].performClick()
        val play = nextActivity()!!
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // Episodes count across the show: season 1's four plus the second of season 2 gives 6.
        assertEquals(6, play.getIntExtra("episode", 0))
        val player = Robolectric.buildActivity(PlayerActivity::class.java, play).setup().get()
        // PlayerActivity must resolve episode 6 to its own 1080p file on the stub.
        assertTrue(TestHost.settle { player.player?.currentMediaItem?.localConfiguration?.uri.toString() == "${backend.url()}/files/media/2001_e6_1080p.mp4" })
    }

    @Test
    fun theRelatedRowOpensAnotherTitle() {
        val a = open("1001", "Iron Harbor")
        cards(a, "You May Also Like").first().performClick()
        val next = nextActivity()!!
        assertEquals(TvMovieDetailActivity::class.java.name, next.component!!.className)
        // Only a different movie_id is required, whichever related title comes first.
        assertTrue(next.getStringExtra("movie_id") != "1001")
    }
}
