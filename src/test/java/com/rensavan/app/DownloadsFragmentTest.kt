/*
 * Opens MainActivity on its downloads tab and checks the downloads fragment. Rows are written
 * straight into the emptied database and files into the app's Movies folder. The fragment is
 * expected to split rows into downloading and downloaded lists, group a series' episodes into one
 * folder row, play finished items from their local file, save items to the gallery, and list the
 * device's own videos after asking for read permission. The two nested ContentProvider classes are
 * registered under the MediaStore authority only in the tests that use them, so the fragment's
 * MediaStore calls reach them. Each RecyclerView is measured and laid out by hand so its row views
 * exist to click.
 */
package com.rensavan.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DownloadsFragmentTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getDatabase(app).appDao()

    @Before
    fun start() { backend = TestHost.backend(); TestHost.clearDatabase() }

    @After
    fun stop() = backend.stop()

    /**
     * An empty seriesId gives a film titled "Film <id>" whose series id is its own id; otherwise
     * the row is an episode of "Show" under that seriesId. The file name is the local path the
     * player receives. The trailing 2048 matches the "2.0 kB/s" a downloading row must show,
     * because 2048 / 1024 = 2.0.
     */
    private fun row(id: String, status: Int, file: String, seriesId: String = "", episode: String = "") =
        DownloadEntity(id, seriesId.ifEmpty { id }, if (seriesId.isEmpty()) "Film $id" else "Show", "", seriesId.isNotEmpty(),
            seriesId.ifEmpty { id }, "Show", episode, status, 500, 1000, file, backend.url() + "/files/media/$id.mp4",
            System.currentTimeMillis(), 2048)

    private fun openDownloadsTab(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("OPEN_TAB", "downloads")).setup().get()
        // Found by its "downloads" tag; requireView fails the test if the fragment has no view
        // yet.
        return main.supportFragmentManager.findFragmentByTag("downloads")!!.requireView()
    }

    @Test
    fun listsDownloadingAndDownloadedAndPlaysOffline() {
        val movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.apply { mkdirs() }
        for (f in listOf("Film.mp4", "Show_E1.mp4", "Show_E2.mp4")) File(movies, f).writeBytes(ByteArray(1000) { it.toByte() })
        runBlocking {
            dao.insertDownload(row("m1", 3, "Film.mp4"))
            dao.insertDownload(row("s1_Episode 1", 3, "Show_E1.mp4", "s1", "Episode 1"))
            dao.insertDownload(row("s1_Episode 2", 3, "Show_E2.mp4", "s1", "Episode 2"))
            dao.insertDownload(row("m2", 1, "Other.mp4"))
        }
        val root = openDownloadsTab()
        val downloading = root.findViewById<TextView>(R.id.tv_downloading_header)
        val downloaded = root.findViewById<TextView>(R.id.tv_downloaded_header)
        // The header counts each episode on its own, giving 3 even though the two s1 episodes
        // share one folder row.
        TestHost.settle { downloaded.text.toString() == "Downloaded (3)" }
        assertEquals("Downloaded (3)", downloaded.text.toString())
        assertEquals("Downloading (1)", downloading.text.toString())
        // Three finished items of 1000 bytes each give the "Cache: 3.0" prefix.
        assertTrue(root.findViewById<TextView>(R.id.tv_storage_cache).text.startsWith("Cache: 3.0"))
        assertTrue(root.findViewById<TextView>(R.id.tv_storage_available).text.endsWith("available"))
        // Measuring and laying out by hand makes the list create its row views before getChildAt
        // reads them.
        val active = root.findViewById<RecyclerView>(R.id.rv_downloading).apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        assertEquals("2.0 kB/s", active.getChildAt(0).findViewById<TextView>(R.id.tv_download_speed).text)

        val done = root.findViewById<RecyclerView>(R.id.rv_downloaded).apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        val rows = (0 until done.childCount).map { done.getChildAt(it) }
        val filmRow = rows.first { it.findViewById<TextView>(R.id.tv_completed_title).text == "Film m1" }
        // The only other finished row is the folder that holds both s1 episodes.
        val folderRow = rows.first { it !== filmRow }
        assertEquals(" 2 Episodes", folderRow.findViewById<TextView>(R.id.tv_completed_folder).text)
        folderRow.performClick()
        // A folder row opens an activity for the series instead of playing; only its series_id is
        // checked.
        assertEquals("s1", shadowOf(app).nextStartedActivity.getStringExtra("series_id"))

        filmRow.performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The player gets the bare file name stored on the row, not a full path.
        assertEquals("Film.mp4", play.getStringExtra("local_file_path"))
    }

    @Test
    fun historyStripPlaysTheDownloadedEpisodeAndSeeAllOpensHistory() {
        runBlocking {
            dao.insertDownload(row("s1_Episode 2", 3, "Show_E2.mp4", "s1", "Episode 2"))
            // The history id "s1_2" names series s1 and episode 2, the episode the download row
            // holds, so the strip item plays that local file.
            dao.insertHistory(HistoryEntity("s1_2", "Show - Ep 2", "", true, 50, 100, 1))
        }
        val root = openDownloadsTab()
        val strip = root.findViewById<RecyclerView>(R.id.rv_watch_history)
        assertTrue(TestHost.settle { strip.adapter!!.itemCount == 1 })
        strip.measure(0, 0); strip.layout(0, 0, 1080, 600)
        strip.getChildAt(0).performClick()
        assertTrue(TestHost.settle { shadowOf(app).peekNextStartedActivity() != null })
        val play = shadowOf(app).nextStartedActivity
        assertEquals("s1", play.getStringExtra("movie_id"))
        assertEquals(2, play.getIntExtra("episode", 0))
        assertEquals("Show_E2.mp4", play.getStringExtra("local_file_path"))

        root.findViewById<View>(R.id.btn_history_all).performClick()
        assertEquals(WatchHistoryActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** The device's gallery (MediaStore), keeping each saved video as a file in [galleryDir]. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each insert gets the id after the number of files already in galleryDir. openFile then
         * opens the file named by that id in the caller's mode, so each saved video becomes one
         * file there.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri = ContentUris.withAppendedId(uri, galleryDir.list()!!.size + 1L)
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(galleryDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * Only insert and openFile do any work here.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /**
         * In the companion object, so the provider, which is built with no arguments, and the test
         * share one folder; it is made once per JVM and never emptied between tests.
         */
        val galleryDir: File by lazy { kotlin.io.path.createTempDirectory("gallery").toFile() }
    }

    @Test
    fun aTitleAndASeriesFolderAreSavedToTheGallery() {
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.apply { mkdirs() }
        for (f in listOf("Film.mp4", "Show_E1.mp4", "Show_E2.mp4")) File(movies, f).writeBytes(ByteArray(1000) { it.toByte() })
        runBlocking {
            dao.insertDownload(row("m1", 3, "Film.mp4"))
            dao.insertDownload(row("s1_Episode 1", 3, "Show_E1.mp4", "s1", "Episode 1"))
            dao.insertDownload(row("s1_Episode 2", 3, "Show_E2.mp4", "s1", "Episode 2"))
        }
        val done = openDownloadsTab().findViewById<RecyclerView>(R.id.rv_downloaded)
        assertTrue(TestHost.settle { done.adapter!!.itemCount == 2 })
        done.measure(0, 0); done.layout(0, 0, 1080, 4000)
        // Child 1 is the series folder, whose save writes two files; child 0 is the film, adding a
        // third. Only files of the full 1000 bytes are counted.
        for ((row, saved) in listOf(1 to 2, 0 to 3)) {
            done.getChildAt(row).findViewById<View>(R.id.btn_save_to).performClick()
            val dialog = ShadowDialog.getLatestDialog().window!!.decorView
            dialog.findViewById<View>(R.id.btn_confirm_save).performClick()
            val status = dialog.findViewById<TextView>(R.id.tv_saving_status)
            // The status text must read "Saved successfully!" before the files are counted.
            assertTrue(TestHost.settle { status.text == "Saved successfully!" })
            assertEquals(saved, galleryDir.listFiles()!!.count { it.length() == 1000L })
        }
    }

    /** The device's MediaStore video table, as the fragment queries it. */
    class DeviceVideos : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p!!).apply { addRow(arrayOf(7L, "Holiday.mp4", 65_000L, 2048L, "/sdcard/Movies/Holiday.mp4")) }
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun localVideosAskForReadPermissionThenListAndPlay() {
        Robolectric.setupContentProvider(DeviceVideos::class.java, MediaStore.AUTHORITY)
        val root = openDownloadsTab()
        root.findViewById<View>(R.id.tab_local_videos).performClick()
        // Without the permission the tab shows the prompt instead of the list.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.layout_permission_prompt).visibility)

        root.findViewById<View>(R.id.btn_grant_permission).performClick()
        val activity = root.context as MainActivity
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        // The grant is recorded, then the result is handed to the activity with the request code
        // it used.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val list = root.findViewById<RecyclerView>(R.id.rv_local_videos)
        assertTrue(TestHost.settle { list.adapter!!.itemCount == 1 && list.visibility == View.VISIBLE })
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        val row = list.getChildAt(0)
        assertEquals("Holiday", row.findViewById<TextView>(R.id.tv_local_title).text)
        // 65,000 ms is 65 seconds, shown as 1:05, and the title drops the .mp4 extension.
        assertEquals("1:05", row.findViewById<TextView>(R.id.tv_local_duration).text)
        row.findViewById<View>(R.id.btn_local_play).performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The player gets a content URI built from id 7 under MediaStore's external video table.
        assertEquals("content://media/external/video/media/7", play.getStringExtra("local_uri"))
    }
}
