/*
 * Executes the request on the activity's client and returns its body text, or "{}" when there is
 * none.
 */
package com.rensavan.app

import okhttp3.Request

class ResetOtpBodyFetch(
    private val activity: AuthActivity,
    private val request: Request
) {
    suspend fun fetch() = activity.client.newCall(request).execute().body?.string() ?: "{}"
}
