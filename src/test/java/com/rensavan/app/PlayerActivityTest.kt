/*
 * Drives PlayerActivity against a BackendStub and checks which stream URL the Media3 player
 * receives. The cases are a movie started from its detail screen, a VJ title that needs an active
 * account, episodes resumed from Room history, and downloaded files played from disk or a content
 * URI with no backend. Streams are compared as full URLs under the backend's /files/media path,
 * named by id, episode and quality, with e0 for a movie. Other tests cover the quality and episode
 * panels, mute, lock, picture-in-picture, the history saved on pause, and the error shown when no
 * stream comes back.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.db.HistoryEntity
import com.rensavan.stub.BackendStub
import java.io.File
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {


    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the DAO is fetched from the app's Room database on each read.
     */
    private val dao get() = AppDatabase.getDatabase(app).appDao()

    @Before
    fun start() {
        backend = TestHost.backend()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Returns the controller rather than the activity, so a test can drive lifecycle steps such as
     * userLeaving and pause.
     */
    private fun player(intent: Intent): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

    /**
     * is_series is true exactly when an episode is given, and the episode extra is added only in
     * that case.
     */
    private fun playerIntent(id: String, title: String, episode: Int? = null) = Intent(app, PlayerActivity::class.java)
        .putExtra("movie_id", id).putExtra("movie_title", title).putExtra("is_series", episode != null)
        .apply { episode?.let { putExtra("episode", it) } }

    /**
     * Null until the player exists and has a media item, which is why assertPlays waits.
     */
    private fun stream(a: PlayerActivity) = a.player?.currentMediaItem?.localConfiguration?.uri?.toString()

    /**
     * Builds the expected URL under /files/media and waits until the player's URI equals it. The
     * failure message shows both values.
     */
    private fun assertPlays(a: PlayerActivity, file: String) {
        val url = "${backend.url()}/files/media/$file"
        assertTrue("expected $url, got ${stream(a)}", TestHost.settle { stream(a) == url })
    }

    /**
     * Flattens a view tree depth-first, listing each group before its children.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * The wait is not asserted, so an empty panel returns an empty list.
     */
    private fun panelRows(a: PlayerActivity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.side_panel_rv)
        TestHost.settle { rv.childCount > 0 }
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun rowText(row: View) = row.findViewById<TextView>(R.id.tv_episode_title).text.toString()

    /**
     * Clicks the first row whose title matches. first throws if no row matches.
     */
    private fun pick(a: PlayerActivity, text: String) = panelRows(a).first { rowText(it) == text }.performClick()

    @Test
    fun movieFromDetailPlaysItsResolvedStreamWithSubtitlesAndTheChosenQuality() {
        // Only the id and title are passed; the rest of the title's data comes from the backend.
        val detail = Robolectric.buildActivity(MovieDetailActivity::class.java, Intent(app, MovieDetailActivity::class.java)
            .putExtra("movie_id", "1001").putExtra("movie_title", "Iron Harbor")).setup().get()
        detail.findViewById<View>(R.id.btn_watch).performClick()
        // Feeds the intent queued by the detail screen into a real PlayerActivity.
        val a = player(shadowOf(app).nextStartedActivity).get()
        // With no quality chosen, the movie starts at 1080p.
        assertPlays(a, "1001_e0_1080p.mp4")

        val subtitles = a.player!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations
        assertEquals(listOf("English", "French"), subtitles.map { it.label })
        // Each subtitle is routed through the backend's srt2vtt action, which takes the original
        // file URL as its url parameter.
        assertTrue(subtitles.all { it.uri.toString().startsWith(backend.url() + "/mobile_proxy_v2.php?action=srt2vtt&url=") })

        a.findViewById<View>(R.id.player_quality_btn).performClick()
        // Auto comes first, then the qualities from highest to lowest.
        assertEquals(listOf("Auto / Default", "1080p", "720p", "480p", "360p"), panelRows(a).map { rowText(it) })
        pick(a, "720p")
        assertPlays(a, "1001_e0_720p.mp4")
    }

    @Test
    fun vjTitlePlaysWithItsTokenOnlyForAnActiveAccount() {
        TestHost.login(backend, "jane@example.com", "secret123")
        // Signed in but not active, the player finishes at once with a denial toast.
        val denied = player(playerIntent("ug_3001", "Thunder Road")).get()
        assertTrue(denied.isFinishing)
        assertEquals("Subscription expired or unavailable. Access Denied.", ShadowToast.getTextOfLatestToast())

        // The backend's activate action marks the account active, and the second login stores a
        // session made after that change.
        TestHost.call(backend, "/test/activate?email=jane@example.com")
        TestHost.login(backend, "jane@example.com", "secret123")
        // Once the account is active, the VJ title plays at 720p.
        assertPlays(player(playerIntent("ug_3001", "Thunder Road")).get(), "ug_3001_e0_720p.mp4")
    }

    @Test
    fun episodeResumesFromHistoryThenNextAndTheEpisodesPanelSwitchEpisode() {
        // Season 2's second episode (6) keeps its own file and position apart from season 1's second (2).
        runBlocking {
            dao.insertHistory(HistoryEntity("2001_2", "Kampala Nights - Ep 2", "", true, 30_000L, 1_200_000L, 1L, "adult"))
            dao.insertHistory(HistoryEntity("2001_6", "Kampala Nights - Ep 6", "", true, 90_000L, 1_200_000L, 2L, "adult"))
        }
        // Asking for episode 6 resumes at its own 90000 ms, not at episode 2's 30000 ms.
        val a = player(playerIntent("2001", "Kampala Nights", 6)).get()
        assertPlays(a, "2001_e6_1080p.mp4")
        assertEquals(90_000L, a.player!!.currentPosition)

        // Next moves to episode 7, which has no history, so playback starts at 0.
        a.findViewById<View>(R.id.player_next_ep_btn).performClick()
        assertPlays(a, "2001_e7_1080p.mp4")
        assertEquals(0L, a.player!!.currentPosition)

        // Picking Episode 1 in the episodes panel switches both the file and the title text.
        a.findViewById<View>(R.id.player_episodes_btn).performClick()
        pick(a, "Episode 1")
        assertPlays(a, "2001_e1_1080p.mp4")
        assertEquals("Kampala Nights - Episode 1", a.findViewById<TextView>(R.id.player_title_text).text.toString())
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    fun muteLockPipAndLeavingSavesHistoryThatContinueWatchingResumes() {
        // As with ug_3001, the account is activated and signed in before this ug_ title plays.
        TestHost.call(backend, "/test/activate?email=jane@example.com")
        TestHost.login(backend, "jane@example.com", "secret123")
        val cover = backend.url() + "/files/img/poster_ug_3002.png"
        val c = player(playerIntent("ug_3002", "Kingdom of Ash", 2).putExtra("movie_cover", cover))
        val a = c.get()
        assertPlays(a, "ug_3002_e2_720p.mp4")

        a.findViewById<View>(R.id.player_mute_btn).performClick()
        // Mute sets the volume to exactly 0.
        assertEquals(0f, a.player!!.volume, 0f)
        a.findViewById<View>(R.id.player_lock_btn).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.lock_overlay).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_unlock).visibility)
        // Unlocking hides the overlay and hands the controls back to the PlayerView.
        a.findViewById<View>(R.id.btn_unlock).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.lock_overlay).visibility)
        assertTrue(a.findViewById<PlayerView>(R.id.exo_player_view).useController)

        // Seeking to 120000 ms sets the position that the pause must save.
        a.player!!.seekTo(120_000L)
        // userLeaving must put the activity into picture-in-picture. The pause that follows is
        // what the save is checked after.
        c.userLeaving()
        assertTrue(a.isInPictureInPictureMode)
        c.pause()
        // The thumbnail is named by id and episode, ug_3002_2.jpg, the same key as the history
        // row.
        val thumb = File(app.getDir("thumbnails", Context.MODE_PRIVATE), "ug_3002_2.jpg")
        // Waits until the thumbnail has content and the "ug_3002_2" history row exists under
        // "adult" before its position is read.
        assertTrue(TestHost.settle { thumb.length() > 0 && runBlocking { dao.getHistorySync("ug_3002_2", "adult") } != null })
        assertEquals(120_000L, runBlocking { dao.getHistorySync("ug_3002_2", "adult") }!!.progress)

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Finds the shown "Continue Watching" heading, climbs its parents to the first one that
        // holds an rv_section_row, and returns that row only once it has cards.
        fun cwRow() = views(home.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == "Continue Watching" }
            ?.let { t -> generateSequence(t) { it.parent as? View }.first { it.findViewById<View>(R.id.rv_section_row) != null } }
            ?.findViewById<RecyclerView>(R.id.rv_section_row)?.takeIf { it.childCount > 0 }
        assertTrue(TestHost.settle(15) { cwRow() != null })
        cwRow()!!.getChildAt(0).performClick()
        TestHost.settle { shadowOf(app).peekNextStartedActivity() != null }
        val resume = shadowOf(app).nextStartedActivity
        assertEquals("ug_3002", resume.getStringExtra("movie_id"))
        // The default of 1 means the check passes only if episode 2 was really passed.
        assertEquals(2, resume.getIntExtra("episode", 1))
    }

    @Test
    fun downloadedFilePlaysOfflineFromItsPathOrUri() {
        // Points the backend URL property away from the BackendStub, so the player has no server
        // to reach.
        System.setProperty("rensavan.backend.url", "http://127.0.0.1:9")
        // A 16-byte file in the app's external Movies folder, where local_file_path names are
        // looked up.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Iron_Harbor.mp4").apply { writeBytes(ByteArray(16)) }
        val fromPath = player(playerIntent("1001", "Iron Harbor").putExtra("local_file_path", "Iron_Harbor.mp4")).get()
        // The bare file name is resolved inside that folder and played as a file URI.
        assertTrue(TestHost.settle { stream(fromPath) == file.toURI().toString() })

        val uri = "content://media/external/video/media/7"
        // A content URI is played exactly as given.
        val fromUri = player(playerIntent("local_7", "Clip").putExtra("local_uri", uri)).get()
        assertTrue(TestHost.settle { stream(fromUri) == uri })
    }

    @Test
    fun offlineADownloadedEpisodePicksItsFileAndTheNextEpisodeStreamsAgain() {
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        runBlocking {
            (1..2).forEach { n ->
                File(dir, "KN_e$n.mp4").writeBytes(ByteArray(16))
                // Rows use the "2001_Episode n" id that a batch download writes, and name the file
                // just written.
                dao.insertDownload(DownloadEntity("2001_Episode $n", "2001", "Kampala Nights Episode $n", "", true, "2001",
                    "Kampala Nights", "Episode $n", 3, 16, 16, "KN_e$n.mp4", "", n.toLong(), 0))
            }
        }
        val a = player(playerIntent("2001", "Kampala Nights", 1)).get()
        // Online, episode 1 streams from the backend even though a download exists for it.
        assertPlays(a, "2001_e1_1080p.mp4")
        // Offline, the episodes panel lists the downloads and a pick plays its file.
        System.setProperty("rensavan.backend.url", "http://127.0.0.1:9")
        a.findViewById<View>(R.id.player_episodes_btn).performClick()
        pick(a, "Episode 2")
        assertTrue(TestHost.settle { stream(a) == File(dir, "KN_e2.mp4").toURI().toString() })
        // Back online, the next episode streams rather than replaying that file.
        System.setProperty("rensavan.backend.url", backend.url())
        a.findViewById<View>(R.id.player_next_ep_btn).performClick()
        assertPlays(a, "2001_e3_1080p.mp4")
    }

    @Test
    fun streamTheStandInCannotGiveShowsTheError() {
        // The backend gives no stream for episode 99 of 2003.
        val a = player(playerIntent("2003", "Seoul Letters", 99)).get()
        val error = a.findViewById<TextView>(R.id.player_error)
        assertTrue(TestHost.settle { error.visibility == View.VISIBLE })
        assertEquals("Stream not available", error.text.toString())
        // No media item is set, so nothing plays behind the error.
        assertEquals(null, a.player?.currentMediaItem)
    }
}
