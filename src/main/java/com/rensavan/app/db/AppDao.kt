/*
 * Room DAO over two tables: watch_history, keyed by movieId together with profile, and downloads,
 * keyed by downloadId. Flow queries emit again whenever their table changes, while the suspend
 * queries return a single snapshot. Both inserts replace on a key conflict, so saving history for
 * an existing movieId and profile overwrites that row.
 */
package com.rensavan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {

    // --- Watch History ---
    @Query("SELECT * FROM watch_history WHERE profile = :profile ORDER BY timestamp DESC")
    fun getWatchHistory(profile: String): Flow<List<HistoryEntity>>

    /**
     * Returns the newest rows first, capped at limit; with limit 5 you get the five most recent
     * entries for that profile.
     */
    @Query("SELECT * FROM watch_history WHERE profile = :profile ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getWatchHistorySync(profile: String, limit: Int): List<HistoryEntity>

    /**
     * The same movie under a different profile is a separate row; returns null when no row
     * matches.
     */
    @Query("SELECT * FROM watch_history WHERE movieId = :movieId AND profile = :profile LIMIT 1")
    suspend fun getHistorySync(movieId: String, profile: String): HistoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: HistoryEntity)

    /**
     * Removes only the given profile's row, leaving the same movieId under other profiles.
     */
    @Query("DELETE FROM watch_history WHERE movieId = :movieId AND profile = :profile")
    suspend fun deleteHistory(movieId: String, profile: String)

    /**
     * Other profiles' history is untouched.
     */
    @Query("DELETE FROM watch_history WHERE profile = :profile")
    suspend fun clearAllHistory(profile: String)

    /**
     * Deletes the series' own id and its episode ids "<id>_<n>"; "12" does not match "123_1".
     */
    @Query("DELETE FROM watch_history WHERE (movieId = :movieIdPrefix OR substr(movieId, 1, length(:movieIdPrefix) + 1) = :movieIdPrefix || '_') AND profile = :profile")
    suspend fun deleteHistoryForSeries(movieIdPrefix: String, profile: String)


    // --- Downloads ---
    @Query("SELECT * FROM downloads WHERE status != 3 ORDER BY timestamp DESC")
    fun getActiveDownloads(): Flow<List<DownloadEntity>>

    /**
     * Status 3 here and status != 3 in getActiveDownloads split every row between the two flows,
     * with no overlap.
     */
    @Query("SELECT * FROM downloads WHERE status = 3 ORDER BY timestamp DESC")
    fun getCompletedDownloads(): Flow<List<DownloadEntity>>

    /**
     * episodeName is compared as text, so "E10" sorts before "E2".
     */
    @Query("SELECT * FROM downloads WHERE status = 3 AND isSeries = 1 AND seriesId = :seriesId ORDER BY episodeName ASC")
    fun getCompletedEpisodesForSeries(seriesId: String): Flow<List<DownloadEntity>>

    /**
     * Same query as the Flow version, returned once as a list.
     */
    @Query("SELECT * FROM downloads WHERE status = 3 AND isSeries = 1 AND seriesId = :seriesId ORDER BY episodeName ASC")
    suspend fun getCompletedEpisodesForSeriesSync(seriesId: String): List<DownloadEntity>

    @Query("SELECT * FROM downloads")
    suspend fun getAllDownloadsSync(): List<DownloadEntity>

    /**
     * Returns null when no row has that downloadId.
     */
    @Query("SELECT * FROM downloads WHERE downloadId = :downloadId LIMIT 1")
    suspend fun getDownloadById(downloadId: String): DownloadEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(download: DownloadEntity)

    /**
     * Matches the row by downloadId and overwrites every column; does nothing if no such row
     * exists.
     */
    @Update
    suspend fun updateDownload(download: DownloadEntity)

    /**
     * Changes only the status column, leaving progress, speed and the other fields as they were.
     */
    @Query("UPDATE downloads SET status = :status WHERE downloadId = :downloadId")
    suspend fun updateDownloadStatus(downloadId: String, status: Int)

    @Query("DELETE FROM downloads WHERE downloadId = :downloadId")
    suspend fun deleteDownload(downloadId: String)
}
