/*
 * Returns the downloaded series episodes that belong to the title the player is currently showing.
 */
package com.rensavan.app

import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity

suspend fun PlayerActivity.downloadedEpisodesFor(db: AppDatabase): List<DownloadEntity> {
    return db.appDao().getAllDownloadsSync()
        .filter {
            // A series id match comes first. The empty-title guard matters because contains() with
            // an empty string matches every title.
            it.isSeries &&
                    (it.seriesId == movieId ||
                            (movieTitle.isNotEmpty() &&
                                    (it.seriesTitle.equals(movieTitle, true) ||
                                            it.title.contains(movieTitle, true))))
        }
}
