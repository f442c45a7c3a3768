/*
 * Holds one title's catalogue and playback data; every field is read-only except description,
 * which can be reassigned after construction.
 */
package com.rensavan.app

/**
 * subjectId defaults to id, and watchProgress and watchDuration default to zero, which the adapter
 * treats as no progress to show.
 */
data class Movie(
    val id: String,
    val title: String,
    val coverUrl: String,
    var description: String = "",
    val year: String = "",
    val rating: String = "",
    val duration: String = "",
    val isPremium: Boolean = false,
    val isFree: Boolean = false,
    val isNew: Boolean = false,
    val vjName: String = "",
    val streamUrl: String = "",
    val subjectId: String = id,
    val genre: String = "",
    val isSeries: Boolean = false,
    val watchProgress: Long = 0,
    val watchDuration: Long = 0,
    val episode: Int = 1,
    val cast: List<CastMember> = emptyList(),
    val backdropUrl: String = "",
)
