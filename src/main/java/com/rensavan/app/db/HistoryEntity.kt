package com.rensavan.app.db

import androidx.room.Entity

/**
 * (movieId, profile) is the primary key, so history holds at most one row per movie and profile.
 */
@Entity(tableName = "watch_history", primaryKeys = ["movieId", "profile"])
data class HistoryEntity(
    val movieId: String,
    val title: String,
    val coverUrl: String,
    val isSeries: Boolean,
    val progress: Long,
    val duration: Long,
    val timestamp: Long,
    val profile: String = "adult"
)
