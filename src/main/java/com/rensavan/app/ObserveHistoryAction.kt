/*
 * Applies a new watch-history list to the downloads screen: stores it on the fragment, shows it in
 * the history list, and hides the see-all button when the list is empty.
 */
package com.rensavan.app

import android.view.View
import com.rensavan.app.db.HistoryEntity

class ObserveHistoryAction(
    private val fragment: DownloadsFragment
) {
    operator fun invoke(history: List<HistoryEntity>) {
        fragment.watchHistory = history
        fragment.historyAdapter.submitList(history)
        // Both download adapters are redrawn after watchHistory changes, although their own lists
        // are unchanged.
        fragment.downloadingAdapter.notifyDataSetChanged()
        fragment.downloadedAdapter.notifyDataSetChanged()
        fragment.requireView().findViewById<View>(R.id.btn_history_all).visibility =
            if (history.isEmpty()) View.GONE else View.VISIBLE
    }
}
