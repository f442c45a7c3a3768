/*
 * Replaces the activity's watchHistory with the given list.
 */
package com.rensavan.app

import com.rensavan.app.db.HistoryEntity

private fun MovieDetailActivity.storeWatchHistory(list: List<HistoryEntity>) {
    watchHistory = list
}
