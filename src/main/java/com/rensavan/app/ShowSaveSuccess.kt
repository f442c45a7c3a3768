/*
 * Marks the save as finished by filling the progress bar and showing the saved icon and green
 * status text, unless the fragment is detached.
 */
package com.rensavan.app

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

internal fun DownloadsFragment.showSaveSuccess(pbSaving: ProgressBar, ivSaved: View, tvStatus: TextView, view: View, dialog: Dialog) {
    if (!isAdded) return; pbSaving.progress = 100; ivSaved.visibility = View.VISIBLE; tvStatus.text = "Saved successfully!"; tvStatus.setTextColor(Color.parseColor("#00E676"))
    // The dialog closes 1.5 seconds later.
    view.postDelayed({ dialog.dismiss() }, 1500)
}
