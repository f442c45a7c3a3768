package com.rensavan.app

import com.rensavan.app.db.DownloadEntity

// Descending order: downloads by timestamp, series folders by total size.
class DescendingByValueComparator : Comparator<Any> {
    /**
     * Swapping the arguments gives descending order; other types key to 0L.
     */
    override fun compare(a: Any, b: Any): Int = compareValuesBy(b, a) { item ->
        when (item) {
            is DownloadEntity -> item.timestamp
            is DownloadsFragment.FolderItem -> item.totalSizeBytes
            else -> 0L
        }
    }
}
