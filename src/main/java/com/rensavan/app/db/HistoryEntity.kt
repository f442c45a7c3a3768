package com.rensavan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * movieId is the primary key, so history holds at most one row per movie.
 */
@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey val movieId: String,
    val title: String,
    val coverUrl: String,
    val isSeries: Boolean,
    val progress: Long,
    val duration: Long,
    val timestamp: Long,
    val profile: String = "adult"
)
