/*
 * Blocking GET of quickPlayUrl on the activity's client, giving "{}" when the response has no
 * body; network errors propagate.
 */
package com.rensavan.app

import okhttp3.Request

fun fetchUgandanQuickPlayBody(activity: MovieDetailActivity, quickPlayUrl: String): String {
    return activity.client.newCall(Request.Builder().url(quickPlayUrl).build()).execute().body?.string() ?: "{}"
}
