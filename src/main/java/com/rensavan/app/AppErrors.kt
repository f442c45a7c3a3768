/*
 * Turns raw error text into one of a fixed set of user-facing messages. The Throwable overload
 * passes the exception's message to the String overload. That overload lowercases the text and
 * returns the message of the first keyword group found in it, or the generic message if none
 * matches.
 */
package com.rensavan.app

/**
 * Maps raw backend / network / exception strings to short,
 * user-friendly copy.
 */
object AppErrors {

    // Canonical user-facing messages
    const val NO_INTERNET = "No internet connection. Please check your network and try again."
    const val CONTENT_UNAVAILABLE = "This content is currently unavailable. Please try again later."
    const val CONTENT_NOT_FOUND = "Content not found. It may have been removed."
    const val PREMIUM_REQUIRED = "This content is for Premium members. Upgrade to watch."
    const val SESSION_EXPIRED = "Your session has expired. Please log out and sign in again."
    const val DOWNLOAD_FAILED = "Download failed. Please check your connection and try again."
    const val SERVER_ERROR = "Our servers are busy. Please try again in a moment."
    const val LOGIN_REQUIRED = "Please log in to continue."
    const val EPISODE_LOAD_FAILED = "Unable to load this episode. Please try again."
    const val STREAM_NOT_READY = "Stream is not ready yet. Please try again in a moment."
    const val FILE_NOT_FOUND = "The file could not be found. Please try downloading again."
    const val GENERIC = "Something went wrong. Please try again."

    /** Convert any raw error string into a friendly message. */
    fun friendly(raw: String?): String {
        // Null, empty or whitespace-only input skips matching and gets the generic message.
        if (raw.isNullOrBlank()) return GENERIC
        // Lowercasing makes every keyword check case-insensitive, so "Socket Timeout" matches the
        // network group.
        val m = raw.trim().lowercase()
        return when {
            // Branches are tested top to bottom and the first hit wins, so text holding both
            // "token" and "timeout" gets the session message.
            m.contains("invalid session") || m.contains("session expired") ||
                m.contains("not logged in") || m.contains("unauthorized") ||
                m.contains("unauthenticated") || m.contains("token") -> SESSION_EXPIRED

            m.contains("premium") || m.contains("subscription") ||
                m.contains("access denied") || m.contains("locked") -> PREMIUM_REQUIRED

            // This runs before the not-found branch, so "URL not found" gets the unavailable
            // message instead.
            m.contains("stream") || m.contains("url not found") ||
                m.contains("no stream") -> CONTENT_UNAVAILABLE

            m.contains("network") || m.contains("timeout") || m.contains("connect") ||
                m.contains("socket") || m.contains("unreachable") -> NO_INTERNET

            // Text such as "download timeout" never reaches this branch, because the network
            // branch above matches it first.
            m.contains("download") -> DOWNLOAD_FAILED

            m.contains("not found") || m.contains("404") -> CONTENT_NOT_FOUND

            m.contains("server") || m.contains("500") || m.contains("502") ||
                m.contains("503") -> SERVER_ERROR

            else -> GENERIC
        }
    }

    /** Convert a throwable / nullable cause into a friendly message. */
    fun friendly(e: Throwable?): String = friendly(e?.message)
}
