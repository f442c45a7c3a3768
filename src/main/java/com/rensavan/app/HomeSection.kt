package com.rensavan.app

/**
 * Paging fields are changed in place, so equality and hashCode shift as pages load.
 */
data class HomeSection(
    val title: String,
    var movies: MutableList<Movie>,
    val isHero: Boolean = false,
    val isCategories: Boolean = false,
    var categories: List<String> = emptyList(),
    val tabName: String = "",
    var currentPage: Int = 1,           // lazy load page tracker
    var isLoadingMore: Boolean = false, // prevent duplicate loads
    var hasMore: Boolean = true         // stop when no more pages
)
