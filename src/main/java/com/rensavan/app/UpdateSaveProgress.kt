/*
 * Sets the bar and the status text to the same whole-number percentage.
 */
package com.rensavan.app

import android.widget.ProgressBar
import android.widget.TextView

internal fun updateSaveProgress(pbSaving: ProgressBar, p: Int, tvStatus: TextView) { pbSaving.progress = p; tvStatus.text = "Saving to gallery... $p%" }
