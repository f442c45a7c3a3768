/*
 * Refreshes the downloading section: the header shows the number of active downloads and is hidden
 * when there are none, and the adapter receives the list.
 */
package com.rensavan.app

import android.view.View
import com.rensavan.app.db.DownloadEntity

class ShowActiveDownloadsAction(
    private val fragment: DownloadsFragment
) {
    operator fun invoke(active: List<DownloadEntity>) {
        fragment.tvDownloadingHeader.text = "Downloading (${active.size})"
        fragment.tvDownloadingHeader.visibility = if (active.isEmpty()) View.GONE else View.VISIBLE
        fragment.downloadingAdapter.submitList(active)
    }
}
