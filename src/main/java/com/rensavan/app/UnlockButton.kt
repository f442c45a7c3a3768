/*
 * Hides the given view after suspending for three seconds, without blocking the thread.
 */
package com.rensavan.app

import android.view.View
import kotlinx.coroutines.delay

suspend fun PlayerActivity.showUnlockButtonTemporarily(btn: View) {
    delay(3000L)
    btn.visibility = View.GONE
}
