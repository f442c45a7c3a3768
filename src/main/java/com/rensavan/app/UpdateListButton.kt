/*
 * Shows on the button whether the movie is in the user's list and toasts the change, unless the
 * activity is closing.
 */
package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

fun updateListButton(activity: MovieDetailActivity, btn: View, inList: Boolean) {
    if (activity.isDestroyed || activity.isFinishing) return
    // The button is expected to hold an icon at index 0 and a label at index 1
    val iv = (btn as? ViewGroup)?.getChildAt(0) as? ImageView
    val tv = (btn as? ViewGroup)?.getChildAt(1) as? TextView
    if (inList) {
        iv?.setImageResource(R.drawable.ic_check)
        tv?.text = "In List"
        Toast.makeText(btn.context, "Added to My List", Toast.LENGTH_SHORT).show()
    } else {
        iv?.setImageResource(R.drawable.ic_add)
        tv?.text = "My List"
        Toast.makeText(btn.context, "Removed from My List", Toast.LENGTH_SHORT).show()
    }
}
