package com.rensavan.app

import android.content.Context

/**
 * Synchronizes the user profile through [UserProfileManager].
 */
internal class SubmitSyncProfileTask(private val appContext: Context) {
    suspend operator fun invoke() {
        try {
            // Any exception from the sync is swallowed, so callers never see failures.
            UserProfileManager.syncProfile(appContext)
        } catch (_: Exception) {
            // Sync failures are ignored
        }
    }
}
