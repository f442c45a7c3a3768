/*
 * Runs a blocking GET on a URL and returns the body text, or "{}" when the response has no body.
 */
package com.rensavan.app

import okhttp3.Request

internal fun SearchFragment.fetchTrendingBody(url: String): String {
    val request = Request.Builder().url(url).build()
    val response = client.newCall(request).execute()
    return response.use { it.body?.string() ?: "{}" }
}
