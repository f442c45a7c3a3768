package com.rensavan.app

import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadDownloadAndOpenAction(
    private val fragment: DownloadsFragment,
    private val item: HistoryEntity
) {
    suspend operator fun invoke() {
        // Series history ids are "seriesId_episode" while their downloads are keyed by episode name,
        // so an episode is found by its series and the "_E<episode>" its file is named with.
        val db = AppDatabase.getDatabase(fragment.requireContext()).appDao()
        val download = if (item.isSeries) db.getCompletedEpisodesForSeriesSync(item.movieId.substringBeforeLast("_"))
            .find { it.filePath.endsWith("_E${item.movieId.substringAfterLast("_")}.mp4") } else db.getDownloadById(item.movieId)
        // The player is started on the main thread.
        withContext(Dispatchers.Main) {
            OpenPlayerAction(fragment, item, download).invoke()
        }
    }
}
