/*
 * Reads a profile's watch history through AppDao's getWatchHistorySync, passing 50 with the
 * profile.
 */
package com.rensavan.app

import com.rensavan.app.db.AppDao
import com.rensavan.app.db.HistoryEntity

// === LOAD WATCH HISTORY ===
internal suspend fun TvMainFragment.loadWatchHistory(historyDao: AppDao, profile: String): List<HistoryEntity> {
    return historyDao.getWatchHistorySync(profile, 50)
}
