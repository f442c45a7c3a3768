/*
 * Robolectric tests of the TV My List screen on a 960x540 dp landscape television configuration.
 * Each test uses a BackendStub from TestHost.backend(), which stop shuts down afterwards. One test
 * checks where My List comes from: LocalMyListManager while logged out, and the server after
 * TestHost.login. It also checks that a long press plus confirmation removes the entry at that
 * source. The other test seeds Room watch history and checks that the history row shows one card
 * per show, resumes its latest episode and removes the whole show.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import com.rensavan.stub.BackendStub
import java.net.URL
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvMyListActivityTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Reads titles from the adapter's data rather than from bound views, so no layout is needed;
     * the cast throws if a list uses another adapter type.
     */
    private fun titles(rv: RecyclerView) = (rv.adapter as TvFilterMovieAdapter).movies.map { it.title }

    /** Long-presses the card at [index] and confirms the Remove dialog. */
    private fun remove(rv: RecyclerView, index: Int) {
        // Settles first because findViewHolderForAdapterPosition gives null for a row not yet laid
        // out, and the !! would turn that into a NullPointerException.
        TestHost.settle(1)
        rv.findViewHolderForAdapterPosition(index)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle(1)
    }

    @Test
    fun listIsLocalWhenLoggedOutAndFromTheServerWhenLoggedInAndLongPressRemoves() {
        LocalMyListManager.toggleList(app, "1005", "Laugh Track", "", false, "")
        val a = Robolectric.buildActivity(TvMyListActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvMyList)
        assertEquals(listOf("Laugh Track"), titles(rv))
        remove(rv, 0)
        assertTrue(titles(rv).isEmpty())
        // The removal must reach LocalMyListManager, not only the adapter.
        assertFalse(LocalMyListManager.isInList(app, "1005"))

        val token = TestHost.login(backend, "jane@example.com", "secret123")
        // Adds title 2002 on the server directly over HTTP; Accounts starts each per-profile list
        // empty, so this toggle adds rather than removes.
        URL("${backend.url()}/mobile_proxy_v2.php?action=toggle_my_list&token=$token&profile=adult&subject_id=2002").readText()
        val b = Robolectric.buildActivity(TvMyListActivity::class.java).setup().get()
        val server = b.findViewById<RecyclerView>(R.id.rvMyList)
        // Server data arrives asynchronously, so the expected title is waited for instead of read
        // at once.
        assertTrue(TestHost.settle { titles(server) == listOf("Blue Precinct") })
        remove(server, 0)
        assertTrue(TestHost.settle { titles(server).isEmpty() })
        // A total of 0 from get_my_list shows the long press removed the title on the server, not
        // only from the grid.
        assertTrue(URL("${backend.url()}/mobile_proxy_v2.php?action=get_my_list&token=$token&profile=adult").readText().contains("\"total\":0"))
    }

    @Test
    fun historyRowResumesTheLatestEpisodeAndLongPressRemovesTheShow() {
        val dao = AppDatabase.getDatabase(app).appDao()
        runBlocking {
            // The ids end in _<episode>, and the order asserted below matches the last argument in
            // descending order.
            dao.insertHistory(HistoryEntity("2001_3", "Kampala Nights - Ep 3", "", true, 10, 100, 1000))
            dao.insertHistory(HistoryEntity("2001_5", "Kampala Nights - Ep 5", "", true, 10, 100, 2000))
            dao.insertHistory(HistoryEntity("ug_3002_2", "Kingdom of Ash - Ep 2", "", true, 10, 100, 3000))
        }
        val a = Robolectric.buildActivity(TvMyListActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvHistory)
        // The three rows are expected to collapse into two cards, one per show.
        assertTrue(TestHost.settle { titles(rv).size == 2 })
        assertEquals(listOf("Kingdom of Ash", "Kampala Nights"), titles(rv))
        TestHost.settle(1)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val play = shadowOf(app).nextStartedActivity!!
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The older show's card resumes episode 5, its latest, with the episode suffix split off
        // movie_id.
        assertEquals("2001" to 5, play.getStringExtra("movie_id") to play.getIntExtra("episode", 0))
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val vj = shadowOf(app).nextStartedActivity!!
        // An id that itself contains an underscore still splits at the last one, giving ug_3002
        // and episode 2.
        assertEquals("ug_3002" to 2, vj.getStringExtra("movie_id") to vj.getIntExtra("episode", 0))

        remove(rv, 1)
        assertTrue(TestHost.settle { titles(rv) == listOf("Kingdom of Ash") })
        // Both rows of show 2001 are gone from Room, not just the episode on the card.
        assertEquals(listOf("ug_3002_2"), runBlocking { dao.getWatchHistorySync("adult", 10) }.map { it.movieId })
        assertEquals(View.VISIBLE, rv.visibility)
    }
}
