/*
 * Dismisses an optional snackbar and, if asked, shows the download popup, unless the activity is
 * closing.
 */
package com.rensavan.app

import com.google.android.material.snackbar.Snackbar

fun dismissSnackbarAndPopup(activity: MovieDetailActivity, snackbar: Snackbar?, showPopup: Boolean) {
    if (activity.isDestroyed || activity.isFinishing) return
    snackbar?.dismiss()
    if (showPopup) activity.showDownloadStartedPopup(1)
}
