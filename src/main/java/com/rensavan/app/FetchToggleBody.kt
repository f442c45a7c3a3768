/*
 * Blocks on the call and returns its body text, or an empty JSON object.
 */
package com.rensavan.app

import okhttp3.Request

fun fetchToggleBody(activity: MovieDetailActivity, req: Request): String {
    return activity.client.newCall(req).execute().body?.string() ?: "{}"
}
