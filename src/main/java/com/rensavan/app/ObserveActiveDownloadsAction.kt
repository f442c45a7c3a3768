/*
 * Forwards every list emitted by the DAO's active-downloads flow to ShowActiveDownloadsAction.
 */
package com.rensavan.app

import com.rensavan.app.db.AppDao
import kotlinx.coroutines.flow.collectLatest

class ObserveActiveDownloadsAction(
    private val dao: AppDao,
    private val fragment: DownloadsFragment
) {
    suspend operator fun invoke() {
        // collectLatest cancels handling of an older list once a newer one arrives.
        dao.getActiveDownloads().collectLatest { active ->
            ShowActiveDownloadsAction(fragment).invoke(active)
        }
    }
}
