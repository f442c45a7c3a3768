package com.rensavan.app

import android.content.Context
import android.util.Base64
import kotlin.text.Charsets

object SecurityUtils {

    /** JVM system property that, when set, points every backend URL at another host (a local stand-in). */
    private const val BACKEND_PROPERTY = "rensavan.backend.url"

    /**
     * Base URL stored Base64-encoded and reversed.
     */
    private const val ENCRYPTED_BASE_URL = "bW9jLnNlaXZvbWFjaXAvLzpzcHR0aA=="

    /**
     * Decodes and un-reverses the base URL, falling back to a default on failure.
     */
    fun getBaseUrl(): String {
        System.getProperty(BACKEND_PROPERTY)?.let { return it }
        // Any exception while decoding, such as malformed Base64, returns the fixed fallback URL,
        // so callers always get a string.
        return try {
            val decoded = Base64.decode(ENCRYPTED_BASE_URL, Base64.DEFAULT)
            // Reversal runs on the decoded UTF-8 text, so it reverses characters, not bytes; the
            // stored value must be the Base64 of the reversed string.
            String(decoded, Charsets.UTF_8).reversed() 
        } catch (e: Exception) {
            "https://movies-app.example" 
        }
    }

    /**
     * Decodes and un-reverses the worker URL, falling back to a default on failure.
     */
    fun getWorkerUrl(): String = System.getProperty(BACKEND_PROPERTY) ?: try {
        val d = "dmVkLnNyZWtyb3cuZWRvbi1uZGMtbGFib2xnLmxkLXNlaXZvbWFjaXAvLzpzcHR0aA=="
        String(Base64.decode(d, Base64.DEFAULT), Charsets.UTF_8).reversed()
    } catch (_: Exception) { "https://movies-dl.example" }

    /**
     * Decodes and un-reverses the worker domain, falling back to a default on failure.
     */
    fun getWorkerDomain(): String = try {
        String(Base64.decode("dmVkLnNyZWtyb3c=", Base64.DEFAULT), Charsets.UTF_8).reversed()
    } catch (_: Exception) { "workers.dev" }

    /** The app's id, sent to the backend as the origin of a session request. */
    fun getAppId(context: Context): String = context.packageName
}
