/*
 * Fetches a URL with the player's HTTP client and returns the body text, or {} when there is no
 * body.
 */
package com.rensavan.app

import okhttp3.Request

suspend fun PlayerActivity.fetchEpisodeSheetBody(url: String): String {
    return client.newCall(Request.Builder().url(url).build()).execute().body?.string() ?: "{}"
}
