/*
 * Runs DownloadService under Robolectric with a fresh BackendStub serving media files and an
 * emptied database. Each step calls DownloadManagerApp, which starts the service. runNextCommand
 * then takes that start intent and feeds it to a newly built service, so the test decides when
 * each command runs. Results are read back as the download row's status code and as the file under
 * the app's Movies folder.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Environment
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.download.DownloadManagerApp
import com.rensavan.app.download.DownloadService
import com.rensavan.stub.BackendStub
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {

    private lateinit var backend: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getDatabase(app).appDao()

    @Before
    fun start() { backend = TestHost.backend(); TestHost.clearDatabase() }

    @After
    fun stop() = backend.stop()

    /** Hands the service the command DownloadManagerApp last sent, as the system would. */
    private fun runNextCommand() {
        assertTrue(TestHost.settle { shadowOf(app).peekNextStartedService() != null })
        // Each command gets its own service instance; startCommand(0, 1) passes flags 0 and start
        // id 1.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Null once the row is gone, which is how the cancel is checked.
     */
    private fun status(id: String) = runBlocking { dao.getDownloadById(id)?.status }

    @Test
    fun queuedUrlIsFetchedIntoMoviesThenPausedResumedAndDeleted() {
        val url = backend.url() + "/files/media/m1_e1_720p.mp4"
        val media = URL(url).readBytes()
        DownloadManagerApp.enqueueDownload(app, "m1", "Film", "", false, url = url, filePath = "Film.mp4")
        runNextCommand()
        // The test expects status 3 once the whole file is on disk, 2 after a pause and 4 after a
        // failed fetch.
        assertTrue(TestHost.settle(10) { status("m1") == 3 })
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Film.mp4")
        assertArrayEquals(media, file.readBytes())
        assertEquals(media.size.toLong(), runBlocking { dao.getDownloadById("m1")!!.totalBytes })

        // A paused download keeps its partial file; resume fetches only the rest.
        file.writeBytes(media.copyOf(1000))
        runBlocking { dao.updateDownloadStatus("m1", 1) }
        DownloadManagerApp.pauseDownload(app, "m1")
        runNextCommand()
        assertTrue(TestHost.settle { status("m1") == 2 })
        DownloadManagerApp.resumeDownload(app, "m1")
        runNextCommand()
        assertTrue(TestHost.settle(10) { status("m1") == 3 })
        assertArrayEquals(media, file.readBytes())

        // Cancel must remove both the row and the file.
        DownloadManagerApp.cancelDownload(app, "m1")
        runNextCommand()
        assertTrue(TestHost.settle { status("m1") == null })
        assertFalse(file.exists())
    }

    @Test
    fun failedFetchIsMarkedFailed() {
        // The stub does not serve gone.mkv, so the fetch fails.
        DownloadManagerApp.enqueueDownload(app, "m2", "Gone", "", false, url = backend.url() + "/files/media/gone.mkv", filePath = "Gone.mp4")
        runNextCommand()
        assertTrue(TestHost.settle(10) { status("m2") == 4 })
    }
}
