/*
 * Holds a hero entry: identity fields are fixed at construction, and detail fields are mutable and
 * default to empty, zero or false.
 */
package com.rensavan.app

data class HeroModel(
    val movieId: String,
    val movieTitle: String,
    val movieCover: String,
    val isSeries: Boolean,
    var description: String = "",
    var episodesCount: Int = 0,
    var rating: String = "",
    var year: String = "",
    var genre: String = "",
    var backdropUrl: String = "",
    var trailerUrl: String = "",
    var isPremium: Boolean = false
)
