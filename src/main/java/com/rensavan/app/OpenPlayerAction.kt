/*
 * Builds an intent for PlayerActivity from a history entry and an optional download record, then
 * starts it. Series entries pass the id before the last underscore plus an episode number. A local
 * file path is added only when the download has status 3.
 */
package com.rensavan.app

import android.content.Intent
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.db.HistoryEntity

class OpenPlayerAction(
    private val fragment: DownloadsFragment,
    private val entity: HistoryEntity,
    private val download: DownloadEntity?
) {
    operator fun invoke() {
        // Returns early when the fragment is detached, since requireContext would throw.
        if (!fragment.isAdded) return
        
        val intent = Intent(fragment.requireContext(), PlayerActivity::class.java)
        var actualMovieId = entity.movieId
        val isSeries = entity.isSeries
        
        // For series, only the text before the last underscore is passed on, e.g. "ug_3_2" becomes
        // "ug_3".
        actualMovieId = if (isSeries && actualMovieId.contains("_")) {
            actualMovieId.substringBeforeLast("_")
        } else {
            actualMovieId
        }

        intent.putExtra("movie_id", actualMovieId)
        // The episode comes from the text after the last underscore, so "ug_3_2" gives 2;
        // non-numeric text falls back to 1.
        if (isSeries) intent.putExtra("episode", entity.movieId.substringAfterLast("_").toIntOrNull() ?: 1)
        intent.putExtra("title", entity.title)
        intent.putExtra("is_series", isSeries)
        intent.putExtra("movie_cover", entity.coverUrl)
        
        if (download != null && download.status == 3) {
            intent.putExtra("local_file_path", download.filePath)
        }
        
        fragment.startActivity(intent)
    }
}
