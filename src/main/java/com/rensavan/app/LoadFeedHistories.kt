/*
 * Returns the profile's first emitted watch history, or an empty list if the flow emits nothing.
 */
package com.rensavan.app

import com.rensavan.app.db.AppDao
import com.rensavan.app.db.HistoryEntity
import kotlinx.coroutines.flow.firstOrNull

suspend fun HomeFragment.loadFeedHistories(historyDao: AppDao, profile: String): List<HistoryEntity> =
    historyDao.getWatchHistory(profile).firstOrNull() ?: emptyList()
