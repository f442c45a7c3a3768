/*
 * Turns completed downloads into the downloaded list. Movies stay as single entries, and series
 * episodes are gathered by seriesId into one FolderItem per series. The mixed list is then sorted
 * in descending order by DescendingByValueComparator's key.
 */
package com.rensavan.app

import android.view.View
import com.rensavan.app.db.DownloadEntity

class ShowCompletedDownloadsAction(
    private val fragment: DownloadsFragment
) {
    operator fun invoke(completed: List<DownloadEntity>) {
        val groupedList = mutableListOf<Any>()
        val seriesMap = mutableMapOf<String, MutableList<DownloadEntity>>()
        completed.forEach { d ->
            if (d.isSeries) {
                val sId = d.seriesId
                if (!seriesMap.containsKey(sId)) {
                    seriesMap[sId] = mutableListOf()
                }
                seriesMap[sId]!!.add(d)
            } else {
                groupedList.add(d)
            }
        }
        // Title, cover and seriesId come from the group's first episode, and the size is the sum
        // of totalBytes, so episodes of 300 and 500 give 800.
        seriesMap.forEach { (_, eps) ->
            groupedList.add(
                DownloadsFragment.FolderItem(
                    seriesId = eps[0].seriesId,
                    title = eps[0].seriesTitle,
                    coverUrl = eps[0].coverUrl,
                    episodeCount = eps.size,
                    totalSizeBytes = eps.sumOf { it.totalBytes },
                    episodes = eps
                )
            )
        }
        if (groupedList.size > 1) {
            groupedList.sortWith(DescendingByValueComparator())
        }
        // The header counts individual downloads rather than grouped rows, so three episodes of
        // one series add three.
        fragment.tvDownloadedHeader.text = "Downloaded (${completed.size})"
        fragment.tvDownloadedHeader.visibility = if (completed.isEmpty()) View.GONE else View.VISIBLE
        fragment.downloadedAdapter.submitList(groupedList)
    }
}
