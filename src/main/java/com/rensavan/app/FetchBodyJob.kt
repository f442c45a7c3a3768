package com.rensavan.app

import kotlinx.coroutines.withContext
import okhttp3.Request

class FetchBodyJob(private val fragment: TvMainFragment, private val request: Request) {
    // Empty string when the call is unsuccessful or has no body
    suspend operator fun invoke(): String = withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Blocking execute() runs on IO; network failures throw instead of returning empty.
        val response = fragment.client.newCall(request).execute()
        if (response.isSuccessful) response.body?.string() ?: "" else ""
    }
}
