/*
 * Shows a failed save's exception message in red and relabels the cancel button CLOSE, doing
 * nothing once the fragment is detached.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.View
import android.widget.TextView

internal fun DownloadsFragment.showSaveError(tvStatus: TextView, e: Exception, btnCancel: View) {
    if (!isAdded) return; tvStatus.text = "Error: ${e.message}"; tvStatus.setTextColor(Color.RED); btnCancel.visibility = View.VISIBLE; (btnCancel as TextView).text = "CLOSE"
}
