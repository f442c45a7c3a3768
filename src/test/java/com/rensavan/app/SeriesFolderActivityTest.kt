/*
 * Checks the folder screen for one downloaded series: episode order, watch progress, playing a
 * local file and deleting an episode. The database is cleared before the test. The test inserts
 * three download rows out of order, each with a real file in the app's external Movies directory,
 * and a history row for episode 2. It then opens the activity with the series id and title.
 * Deleting passes through a popup menu and a confirm dialog, then a DownloadService start that the
 * test runs itself before checking the list and the file.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.DownloadService
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class SeriesFolderActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds one download row whose id, title, file name and one Long field all carry the episode
     * number n.
     */
    private fun episode(n: Int) = DownloadEntity("s1_Episode $n", "s1", "Show", "", true, "s1", "Show", "Episode $n",
        3, 1000, 1000, "Show_E$n.mp4", "", n.toLong(), 0)

    @Before
    fun start() = TestHost.clearDatabase()

    @Test
    fun episodesInOrderWithProgressPlayAndDelete() {
        val dao = AppDatabase.getDatabase(app).appDao()
        val movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.apply { mkdirs() }
        runBlocking {
            // Inserted as 10, 2, 1, so the expected 1, 2, 10 shows sorting by episode number; a
            // text sort would put 10 before 2.
            for (n in listOf(10, 2, 1)) { dao.insertDownload(episode(n)); File(movies, "Show_E$n.mp4").writeText("x") }
            // A history row keyed s1_2 with 50 of 100 gives episode 2 the progress bar checked
            // below.
            dao.insertHistory(HistoryEntity("s1_2", "Show - Ep 2", "", true, 50, 100, 1))
        }
        val screen = Robolectric.buildActivity(SeriesFolderActivity::class.java,
            Intent(app, SeriesFolderActivity::class.java).putExtra("series_id", "s1").putExtra("series_title", "Show")).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_folder_episodes)
        assertTrue(TestHost.settle { list.adapter!!.itemCount == 3 })
        // An explicit measure and layout make RecyclerView create child views for all three rows
        // under the test runner.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Show - Episode 1", "Show - Episode 2", "Show - Episode 10"),
            rows.map { it.findViewById<TextView>(R.id.tv_completed_title).text.toString() })
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.pb_download_history).visibility)

        rows[1].performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(2, play.getIntExtra("episode", 0))
        // The play intent carries only the file name as local_file_path, plus the episode number.
        assertEquals("Show_E2.mp4", play.getStringExtra("local_file_path"))

        rows[1].findViewById<View>(R.id.btn_completed_menu).performClick()
        // Triggers the menu item with id 1, which here leads to the delete confirmation.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(1, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_delete).performClick()
        // Confirming only queues a DownloadService start, so the test creates the service from
        // that intent and runs one command to perform the deletion.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(TestHost.settle { list.adapter!!.itemCount == 2 })
        assertFalse(File(movies, "Show_E2.mp4").exists())
    }
}
