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
        // The lookup uses the full movieId, not the series prefix.
        val db = AppDatabase.getDatabase(fragment.requireContext()).appDao()
        val download = db.getDownloadById(item.movieId)
        // The player is started on the main thread.
        withContext(Dispatchers.Main) {
            OpenPlayerAction(fragment, item, download).invoke()
        }
    }
}
