/*
 * Runs the request with a blocking execute on the current thread and returns the body text, or
 * "{}" when there is no body.
 */
package com.rensavan.app

import okhttp3.Request

internal suspend fun MovieDetailActivity.requestCastBody(req: Request): String {
    return client.newCall(req).execute().body?.string() ?: "{}"
}
