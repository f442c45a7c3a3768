/*
 * One Room row per downloadId in the downloads table. AppDao splits rows on status 3 versus any
 * other value, and progressBytes against totalBytes gives how far a transfer has got.
 */
package com.rensavan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey
    val downloadId: String,
    val movieId: String, // Actual movie/show ID
    val title: String,
    val coverUrl: String,
    val isSeries: Boolean,
    val seriesId: String,
    val seriesTitle: String,
    val episodeName: String,
    val status: Int,
    val progressBytes: Long,
    val totalBytes: Long,
    val filePath: String,
    val url: String, // Source URL
    val timestamp: Long,
    val downloadSpeedBytes: Long // speed in bytes/sec
)
