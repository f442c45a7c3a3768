/*
 * Hands the cast list to the adapter and shows the title and the row. When there are more than
 * three members, it also starts a slow horizontal auto-scroll on the main thread.
 */
package com.rensavan.app

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal fun MovieDetailActivity.updateCastView(castAdapter: CastAdapter, castList: MutableList<CastMember>, castTitle: TextView, rvCast: RecyclerView) {
    if (isDestroyed || isFinishing) return

    castAdapter.updateCast(castList)
    castTitle.visibility = View.VISIBLE
    rvCast.visibility = View.VISIBLE

    // Lists of three or fewer members are shown without any scrolling.
    if (castList.size > 3) {
        val handler = Handler(Looper.getMainLooper())
        // Slowly auto-scroll the cast row until its end is reached
        val runnable = object : Runnable {
            override fun run() {
                if (rvCast.canScrollHorizontally(1)) {
                    rvCast.scrollBy(2, 0)
                    // After the first 2000 ms delay, the row moves 2 px every 20 ms, about 100 px
                    // per second. The loop stops for good once the row cannot scroll further
                    // right.
                    handler.postDelayed(this, 20)
                }
            }
        }
        handler.postDelayed(runnable, 2000)
    }
}
