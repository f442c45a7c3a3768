package com.rensavan.app

import okhttp3.Request

/**
 * Blocks the calling thread; a missing response body becomes "{}".
 */
fun fetchDebugBody1(activity: MovieDetailActivity, debugUrl: String): String {
    return activity.client.newCall(Request.Builder().url(debugUrl).build()).execute().body?.string() ?: "{}"
}
