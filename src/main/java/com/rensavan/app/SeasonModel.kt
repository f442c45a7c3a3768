/*
 * Holds one season's display title, its number and its episodes as Movie items.
 */
package com.rensavan.app

data class SeasonModel(
    val title: String,
    val seasonNum: Int,
    val episodes: List<Movie>
)
