package com.rensavan.app

import okhttp3.Request

/** Executes the request and returns the response body, or "{}" when there is none. */
internal class SubmitSyncBodyStr(
    private val activity: AuthActivity,
    private val request: Request
) {
    suspend operator fun invoke(): String {
        // execute() blocks the calling thread; the caller picks the dispatcher.
        return activity.client.newCall(request).execute().body?.string() ?: "{}"
    }
}
