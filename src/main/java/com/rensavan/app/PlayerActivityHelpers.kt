package com.rensavan.app

import org.json.JSONArray
import org.json.JSONObject

import okhttp3.Request

// ─── Stream loading helper functions ───────

/** Handle 'message' type response from getStream. */
internal fun handleStreamMessage(activity: PlayerActivity, json: JSONObject, serverMsg: String) {
    // These helpers can run after the activity is gone; the UI is skipped then.
    if (activity.isDestroyed || activity.isFinishing) return
    // Code 2 or "premium" anywhere in the message, in any case, shows the premium text instead of
    // the server message.
    if (json.optInt("code") == 2 || serverMsg.lowercase().contains("premium")) {
        activity.showError("This content is for Premium members. Upgrade to watch.")
    } else if (serverMsg.isNotEmpty()) {
        activity.showError(serverMsg)
    } else {
        activity.showError("This content is currently unavailable. Please try again later.")
    }
}

/** Shows the premium-only message. */
internal fun showPremiumNotice(activity: PlayerActivity) {
    if (activity.isDestroyed || activity.isFinishing) return

    activity.showError("This content is for Premium members. Upgrade to watch.")
}

/** Fetches the given URL, returning "{}" when there is no body. */
internal fun fetchBodyOne(activity: PlayerActivity, url: String): String {
    // execute() blocks the calling thread until the response arrives.
    val response = activity.client.newCall(
        Request.Builder().url(url).build()
    ).execute()
    // The body is returned whatever the HTTP status; "{}" keeps JSON parsing working when it is
    // null.
    return response.body?.string() ?: "{}"
}

/** Fetches the given URL, returning "{}" when there is no body. */
internal fun fetchBodyTwo(activity: PlayerActivity, url: String): String {
    val response = activity.client.newCall(
        Request.Builder().url(url).build()
    ).execute()
    return response.body?.string() ?: "{}"
}

/** Fetch episode list. */
internal fun fetchEpsBody(activity: PlayerActivity, epsUrl: String): String {
    val response = activity.client.newCall(
        Request.Builder().url(epsUrl).build()
    ).execute()
    return response.body?.string() ?: "{}"
}

/** Plays the resolved stream URL. */
internal fun startPlayback(activity: PlayerActivity, streamUrl: String, subtitles: JSONArray?) {
    if (activity.isDestroyed || activity.isFinishing) return
    // An empty URL is shown as unavailable and never reaches the player.
    if (streamUrl.isNotEmpty()) {
        activity.initPlayer(streamUrl, subtitles)
    } else {
        activity.showError("This content is currently unavailable. Please try again later.")
    }
}

/** Translates a stream-loading exception into a user-friendly message. */
internal fun showFriendlyError(activity: PlayerActivity, e: Exception) {
    if (activity.isDestroyed || activity.isFinishing) return
    activity.showError(AppErrors.friendly(e))
}

/** Reloads the stream if the activity is still alive. */
internal fun reloadStream(activity: PlayerActivity) {
    if (activity.isDestroyed || activity.isFinishing) return
    activity.loadStream()
}
