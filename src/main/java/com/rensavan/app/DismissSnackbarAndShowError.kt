/*
 * Dismisses an optional snackbar and toasts the exception's friendly message, but only while the
 * activity is still live.
 */
package com.rensavan.app

import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

fun dismissSnackbarAndShowError(activity: MovieDetailActivity, snackbar: Snackbar?, e: Exception) {
    if (activity.isDestroyed || activity.isFinishing) return
    snackbar?.dismiss()
    Toast.makeText(activity, AppErrors.friendly(e), Toast.LENGTH_SHORT).show()
}
