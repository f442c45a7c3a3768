/*
 * Dismisses an optional snackbar and toasts a fixed unavailable-content message; the early return
 * skips both once the activity is finishing or destroyed.
 */
package com.rensavan.app

import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

fun showUnavailableMessage(activity: MovieDetailActivity, snackbar: Snackbar?) {
    if (activity.isDestroyed || activity.isFinishing) return
    snackbar?.dismiss()
    Toast.makeText(activity, "This content is currently unavailable. Please try again later.", Toast.LENGTH_SHORT).show()
}
