/*
 * Polls qualitiesLoaded every 100 ms, then dismisses the progress dialog and opens the download
 * dialog.
 */
package com.rensavan.app

import android.app.AlertDialog
import kotlinx.coroutines.delay

internal suspend fun MovieDetailActivity.showDownloadDialogWhenReady(pd: AlertDialog, title: String, movieId: String) {
    // Wait until qualities loading actually finishes
    while (!qualitiesLoaded) {
        delay(100)
    }
    pd.dismiss()
    showDownloadDialog(movieId, title, isSeries)
}
