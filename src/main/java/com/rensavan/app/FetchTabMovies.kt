package com.rensavan.app

// Fetch movies for a tab
internal suspend fun TvMainFragment.fetchTabMovies(url: String, tabName: String): List<Movie> {
    // Only the exact tab name "Kids" asks for kids-only results.
    val kidsOnly = tabName == "Kids"
    return fetchSection(url, kidsOnly)
}
