/*
 * Starts one download job for each fetched episode whose number is selected, waits for all of
 * them, then dismisses the progress snackbar. The popup appears only if the activity is still
 * alive.
 */
package com.rensavan.app

import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun MovieDetailActivity.downloadSelectedEpisodes(
    selectedEpisodes: Set<Int>,
    movieId: String,
    movieTitle: String,
    targetQuality: Int,
    progressDialog: Snackbar
) {
    val jobs = mutableListOf<Job>()
    allFetchedEpisodes.forEach { ep ->
        val epNum = ep.optInt("episode")
        if (selectedEpisodes.contains(epNum)) {
            var epTitle = ep.optString("title")
            // Untitled episodes fall back to "Episode N".
            if (epTitle.isNullOrBlank() || epTitle == "null") epTitle = "Episode $epNum"
            val gCode = ep.optString("globalEpisode", "")
            val job = startDownload(movieId, movieTitle, epNum, epTitle, targetQuality, false, false, gCode)
            jobs.add(job)
        }
    }
    // Joining every job holds the popup until all downloads have been started.
    jobs.forEach { it.join() }

    withContext(Dispatchers.Main) {
        progressDialog.dismiss()
        if (!isDestroyed && !isFinishing) {
            showDownloadStartedPopup(selectedEpisodes.size)
        }
    }
}
