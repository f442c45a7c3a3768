/*
 * Puts the description text into the detail view, doing nothing once the activity is finishing or
 * destroyed.
 */
package com.rensavan.app

import android.widget.TextView

internal fun MovieDetailActivity.showDetailDesc(detailDesc: String) {
    if (isDestroyed || isFinishing) return

    val desc: TextView = findViewById(R.id.detail_desc)
    desc.text = detailDesc
}
