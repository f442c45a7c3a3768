/*
 * Exercises MovieDetailActivity and the screens it starts: playback, the premium sheet, episode
 * lists, downloads, My List, cast, related titles, the trailer and problem reports. Every test
 * gets its own BackendStub. The open helper builds the screen from the extras the Home tab sends,
 * and login signs in through the real AuthActivity form. Launched activities and services are read
 * from Robolectric's shadow application queue, where started() takes one launch per call. Tests
 * clear that queue before a launch they want to read on its own. Download results are read
 * straight from the Room table.
 */
package com.rensavan.app

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.DownloadService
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MovieDetailActivityTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read again on each access; this is the pica_prefs file whose user_token login waits for.
     */
    private val prefs get() = app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    /**
     * Each test creates its own BackendStub here, and tearDown stops it.
     */
    @Before fun setUp() { backend = TestHost.backend() }
    @After fun tearDown() { backend.stop() }

    /** The detail screen as the Home tab opens it (HomeFragment.openDetail extras). */
    private fun open(id: String, title: String, series: Boolean = false, vj: String = "", genre: String = "Drama, Crime"): MovieDetailActivity {
        // movie_premium comes from vj: "VJ Junior" gives true and the default "" gives false. The
        // cover URL is built on the backend URL, so poster requests go to the BackendStub.
        val i = Intent(app, MovieDetailActivity::class.java)
            .putExtra("movie_id", id).putExtra("movie_title", title)
            .putExtra("movie_cover", "${backend.url()}/files/img/poster_$id.png").putExtra("movie_desc", "About $title")
            .putExtra("movie_year", "2023").putExtra("movie_rating", "7.5").putExtra("movie_vj", vj)
            .putExtra("movie_genre", genre).putExtra("movie_premium", vj.isNotEmpty()).putExtra("movie_series", series)
        // setup() takes the activity through create, start and resume, so it is visible when
        // returned.
        return Robolectric.buildActivity(MovieDetailActivity::class.java, i).setup().get()
    }

    /**
     * Signs in by filling and submitting the AuthActivity form, then waits up to settle(10) for a
     * non-empty user_token.
     */
    private fun login() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.findViewById<EditText>(R.id.auth_email).setText("jane@example.com")
        auth.findViewById<EditText>(R.id.auth_password).setText("secret123")
        auth.findViewById<View>(R.id.btn_auth).performClick()
        assertTrue(TestHost.settle(10) { !prefs.getString("user_token", "").isNullOrEmpty() })
        // Drops any launches the sign-in queued, so a later started() sees only launches the test
        // itself triggers.
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * Null while the row at that adapter position is not laid out, which is why callers scroll or
     * settle first.
     */
    private fun rowOf(rv: RecyclerView, pos: Int): View? = rv.findViewHolderForAdapterPosition(pos)?.itemView
    /**
     * Always the most recently shown dialog, so after each press the tests act on whichever sheet
     * opened last.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun started(): Intent {
        TestHost.settle(2) { shadowOf(app).peekNextStartedActivity() != null }  // cards start after their press animation
        // nextStartedActivity removes the intent from the queue, so each call takes exactly one
        // launch.
        return shadowOf(app).nextStartedActivity
    }
    /**
     * Reads every download row from the app's Room database, blocking the test thread until the
     * DAO returns.
     */
    private fun downloads() = runBlocking { AppDatabase.getDatabase(app).appDao().getAllDownloadsSync() }

    @Test
    fun showsPosterMetaDescriptionAndQualityBadges() {
        val a = open("1001", "Iron Harbor", genre = "Action, Thriller")
        // Waiting for the second badge makes sure the quality list has loaded before any badge
        // text is read.
        assertTrue(TestHost.settle { a.findViewById<View>(R.id.detail_badge_2).visibility == View.VISIBLE })
        assertEquals("Iron Harbor", a.findViewById<TextView>(R.id.detail_title).text.toString())
        // The genre extra "Action, Thriller" splits at the comma into two pills, without the space
        // before the second.
        assertEquals("Action", a.findViewById<TextView>(R.id.pill_genre1).text.toString())
        assertEquals("Thriller", a.findViewById<TextView>(R.id.pill_genre2).text.toString())
        assertEquals("7.5", a.findViewById<TextView>(R.id.detail_rating_badge).text.toString())
        // The shown description is replaced by the backend's text: the extra said "About Iron
        // Harbor" but the view ends up starting with "A dock worker".
        assertTrue(TestHost.settle { a.findViewById<TextView>(R.id.detail_desc).text.startsWith("A dock worker") })
        assertEquals("720P", a.findViewById<TextView>(R.id.detail_badge_1).text.toString())
        assertEquals("1080P", a.findViewById<TextView>(R.id.detail_badge_2).text.toString())
    }

    @Test
    fun playOpensPlayerOrPremiumSheet() {
        open("1001", "Iron Harbor").findViewById<View>(R.id.btn_watch).performClick()
        // A title without a VJ goes straight to PlayerActivity and carries its movie_id.
        started().let { assertEquals(PlayerActivity::class.java.name, it.component?.className); assertEquals("1001", it.getStringExtra("movie_id")) }

        // A VJ title on a guest: premium sheet, Upgrade -> sign-in that leads on to payment
        open("ug_3001", "Thunder Road", vj = "VJ Junior").findViewById<View>(R.id.btn_watch).performClick()
        // The watch press on a VJ title showed the premium sheet, which is the latest dialog.
        dialog().findViewById<View>(R.id.btn_premium_upgrade).performClick()
        started().let { assertEquals(AuthActivity::class.java.name, it.component?.className); assertTrue(it.getBooleanExtra("redirect_to_payment", false)) }

        // Signed in but not active: Upgrade -> SubscriptionActivity
        login()
        open("ug_3001", "Thunder Road", vj = "VJ Junior").findViewById<View>(R.id.btn_watch).performClick()
        dialog().findViewById<View>(R.id.btn_premium_upgrade).performClick()
        assertEquals(SubscriptionActivity::class.java.name, started().component?.className)
    }

    @Test
    fun seriesListsEpisodesPerSeasonWithProgress() {
        // The history id "2001_2" joins the series id and the episode number. Its 50 of 100 is the
        // 50 that episode 2's progress bar should show.
        runBlocking { AppDatabase.getDatabase(app).appDao().insertHistory(HistoryEntity("2001_2", "Kampala Nights", "", true, 50, 100, 1L)) }
        val a = open("2001", "Kampala Nights", series = true)
        val rv = a.findViewById<RecyclerView>(R.id.rv_episodes)
        assertTrue(TestHost.settle { rv.adapter?.itemCount == 5 })  // "All" + 4 episodes of season 1
        // Adapter position 2 is episode 2 because position 0 holds the "All" row. Scrolling and
        // settling make its view holder exist.
        rv.scrollToPosition(2)
        TestHost.settle(1)
        rowOf(rv, 2)!!.findViewById<ProgressBar>(R.id.episode_progress).let { assertEquals(View.VISIBLE, it.visibility); assertEquals(50, it.progress) }

        a.findViewById<View>(R.id.btn_season_selector).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the second menu item, which picks season 2.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        assertEquals("Season 02 ▼", a.findViewById<TextView>(R.id.btn_season_selector).text.toString())
        // Season 2 has 4 rows: "All" plus 3 episodes. Added to season 1's 4 episodes, that gives
        // the 7 the batch download expects.
        assertEquals(4, rv.adapter?.itemCount)
        rv.scrollToPosition(3)
        TestHost.settle(1)
        // Season 2 numbers on from season 1: its second episode is 6 and has no progress of its own.
        assertEquals(View.GONE, rowOf(rv, 2)!!.findViewById<ProgressBar>(R.id.episode_progress).visibility)
        // Row 3 is season 2's third episode. It is numbered 4 + 3 = 7 across the series, so both
        // the episode extra and global_episode carry 7.
        rowOf(rv, 3)!!.performClick()
        started().let { assertEquals(PlayerActivity::class.java.name, it.component?.className); assertEquals(7, it.getIntExtra("episode", 0)); assertEquals("7", it.getStringExtra("global_episode")) }

        // A season past 20 episodes shows 20 until "load all"
        val long = open("2011", "River Road Diaries", series = true, genre = "Documentary")
        val rvLong = long.findViewById<RecyclerView>(R.id.rv_episodes)
        // 21 rows is "All" plus the first 20 episodes. Load more raises it to 25, which is "All"
        // plus all 24.
        assertTrue(TestHost.settle { rvLong.adapter?.itemCount == 21 })
        long.findViewById<View>(R.id.btn_load_more_episodes).performClick()
        assertEquals(25, rvLong.adapter?.itemCount)
    }

    @Test
    fun downloadMovieWithQuality() {
        val a = open("1001", "Iron Harbor")
        // Lets pending loads finish before the download button is pressed.
        TestHost.settle(2)
        a.findViewById<View>(R.id.btn_download).performClick()
        // The quality sheet can appear after a load, so the test waits for its list before reading
        // it.
        assertTrue(TestHost.settle { dialog().findViewById<View>(R.id.rv_quality_options) != null })
        val rv = dialog().findViewById<RecyclerView>(R.id.rv_quality_options)
        TestHost.settle(1)
        rowOf(rv, 1)!!.performClick()  // 720P
        dialog().findViewById<View>(R.id.btn_start_download).performClick()
        // Both must hold: the download row is written and the confirmation dialog is shown.
        assertTrue(TestHost.settle { downloads().isNotEmpty() && dialog().findViewById<View>(R.id.tv_download_started_title) != null })
        val row = downloads().single { it.seriesId == "1001" }
        // A movie's download id is the bare movie id, while episodes use "<series>_Episode <n>".
        assertEquals("1001", row.downloadId)
        // The stored URL must match the 720P pick. The URL itself is the failure message, so a
        // wrong value is printed.
        assertTrue(row.url, row.url.endsWith("_720p.mp4"))
        assertEquals("Downloading 1 file(s)", dialog().findViewById<TextView>(R.id.tv_download_started_title).text.toString())
        assertTrue(TestHost.settle { shadowOf(app).peekNextStartedService() != null })
        // DownloadService is started with the same id as the Room row.
        shadowOf(app).nextStartedService.let { assertEquals(DownloadService::class.java.name, it.component?.className); assertEquals("1001", it.getStringExtra("EXTRA_DOWNLOAD_ID")) }

        // Clears earlier launches so that started() returns the one Watch Now makes.
        shadowOf(app).clearNextStartedActivities()
        dialog().findViewById<View>(R.id.btn_watch_now).performClick()
        assertEquals(PlayerActivity::class.java.name, started().component?.className)
    }

    @Test
    fun downloadChosenEpisodes() {
        val a = open("2001", "Kampala Nights", series = true)
        // The result is not asserted; the call only gives the season data time to load.
        TestHost.settle { a.findViewById<View>(R.id.layout_seasons).visibility == View.VISIBLE }
        TestHost.settle(1)
        a.findViewById<View>(R.id.btn_download).performClick()
        assertTrue(TestHost.settle { dialog().findViewById<View>(R.id.iv_select_all) != null })
        // Select all followed by the batch start button queues every episode.
        dialog().findViewById<View>(R.id.iv_select_all).performClick()
        dialog().findViewById<View>(R.id.btn_start_download_batch).performClick()
        // Both seasons: one row and one file per episode.
        assertTrue(TestHost.settle(10) { downloads().count { it.seriesId == "2001" } == 7 && dialog().findViewById<View>(R.id.tv_download_started_title) != null })
        val rows = downloads().filter { it.seriesId == "2001" }
        // Ids follow "<series>_Episode <n>", with n running from 1 to 7 across both seasons.
        assertEquals((1..7).map { "2001_Episode $it" }.toSet(), rows.map { it.downloadId }.toSet())
        assertEquals(7, rows.map { it.url }.distinct().size)
        assertEquals("Downloading 7 file(s)", dialog().findViewById<TextView>(R.id.tv_download_started_title).text.toString())
        assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        shadowOf(app).clearNextStartedActivities()
        dialog().findViewById<View>(R.id.btn_view_downloads).performClick()
        // View downloads reopens MainActivity on its downloads tab through the OPEN_TAB extra.
        started().let { assertEquals(MainActivity::class.java.name, it.component?.className); assertEquals("downloads", it.getStringExtra("OPEN_TAB")) }
    }

    @Test
    fun myListButtonShowsAndTogglesState() {
        login()
        // The second child of the list button is its label, which reads either "My List" or "In
        // List".
        val label = { a: MovieDetailActivity -> (a.findViewById<android.view.ViewGroup>(R.id.btn_list).getChildAt(1) as TextView).text.toString() }
        val a = open("2002", "Blue Precinct", series = true)
        TestHost.settle(2)
        // A new account starts without this title on its list.
        assertEquals("My List", label(a))
        a.findViewById<View>(R.id.btn_list).performClick()
        assertTrue(TestHost.settle { label(a) == "In List" })
        // A second detail screen reloads the state, which shows the toggle was stored and not only
        // drawn on the first screen.
        val again = open("2002", "Blue Precinct", series = true)
        assertTrue(TestHost.settle { label(again) == "In List" })

        // Opened again from the My List tab, the series keeps its episodes
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.nav_btn_movies).performClick()
        // The ?.let gives null while rv_my_list is not yet inflated, so the wait keeps going until
        // a first row exists.
        assertTrue(TestHost.settle { main.findViewById<RecyclerView>(R.id.rv_my_list)?.let { rowOf(it, 0) } != null })
        shadowOf(app).clearNextStartedActivities()
        rowOf(main.findViewById(R.id.rv_my_list), 0)!!.performClick()
        started().let { assertEquals("2002", it.getStringExtra("movie_id")); assertTrue(it.getBooleanExtra("movie_series", false)) }

        // Pressing again on the second screen takes the title off the list, and the label returns
        // to "My List".
        again.findViewById<View>(R.id.btn_list).performClick()
        assertTrue(TestHost.settle { label(again) == "My List" })
    }

    @Test
    fun castOpensActorTitlesAndRelatedOpenTheirDetail() {
        val a = open("2001", "Kampala Nights", series = true)
        val rvCast = a.findViewById<RecyclerView>(R.id.rv_cast)
        val rvRelated = a.findViewById<RecyclerView>(R.id.rv_related)
        // Both rows must be laid out before either one is clicked.
        assertTrue(TestHost.settle { rowOf(rvCast, 0) != null && rowOf(rvRelated, 0) != null })
        rowOf(rvCast, 0)!!.performClick()
        val seeAll = started()
        assertEquals(SeeAllActivity::class.java.name, seeAll.component?.className)
        // category_title carries the actor's name, which SeeAllActivity uses as the list it shows.
        assertEquals("Daniel Kato", seeAll.getStringExtra("category_title"))
        // Replays the captured intent into a real SeeAllActivity to check that it loads a
        // non-empty list.
        val list = Robolectric.buildActivity(SeeAllActivity::class.java, seeAll).setup().get().findViewById<RecyclerView>(R.id.rv_see_all)
        assertTrue(TestHost.settle { (list.adapter?.itemCount ?: 0) > 0 })

        // A series gets the "Similar Shows" heading. For a VJ title the heading names the VJ
        // instead.
        assertEquals("Similar Shows", a.findViewById<TextView>(R.id.detail_related_title).text.toString())
        rowOf(rvRelated, 0)!!.performClick()
        // A series' similar shows are other Drama series, not Drama movies.
        started().let { assertEquals(MovieDetailActivity::class.java.name, it.component?.className); assertTrue(it.getStringExtra("movie_id") in listOf("2003", "2010")) }

        val ug = open("ug_3001", "Thunder Road", vj = "VJ Junior", genre = "Action")
        assertTrue(TestHost.settle { ug.findViewById<View>(R.id.rv_related).visibility == View.VISIBLE })
        assertEquals("More from VJ Junior", ug.findViewById<TextView>(R.id.detail_related_title).text.toString())
    }

    @Test
    fun trailerStartsMutedAndMuteToggles() {
        val a = open("1001", "Iron Harbor")
        val view = a.findViewById<PlayerView>(R.id.detail_trailer_player)
        assertTrue(TestHost.settle { view.player != null })
        // The trailer starts at volume 0, and one press on mute raises it to 1.
        assertEquals(0f, view.player!!.volume)
        // The trailer URL is keyed by the movie id under /files/trailer.
        assertTrue(view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/files/trailer/1001.mp4"))
        a.findViewById<View>(R.id.btn_trailer_mute).performClick()
        assertEquals(1f, view.player!!.volume)
    }

    @Test
    fun reportProblemSendsAndRefusesEmptyMessage() {
        val a = open("1001", "Iron Harbor")
        a.findViewById<View>(R.id.btn_report_problem).performClick()
        val d = dialog()
        // Sending an empty message is refused with a toast, and the dialog stays open.
        d.findViewById<View>(R.id.btn_dialog_send).performClick()
        assertEquals("Please describe the problem in more detail", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.et_dialog_message).setText("The sound is out of sync.")
        d.findViewById<View>(R.id.btn_dialog_send).performClick()
        // With a message entered, the dialog closes once the send finishes, and a thank-you toast
        // follows.
        assertTrue(TestHost.settle { !d.isShowing })
        assertEquals("Thank you! Your report has been received.", ShadowToast.getTextOfLatestToast())
    }
}
