package com.rensavan.app

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide store. Concurrent maps let callers on different threads read and write without
 * extra locking.
 */
object GlobalCatalogManager {
    private val catalog = ConcurrentHashMap<String, Movie>()
    private val searchCache = ConcurrentHashMap<String, List<Movie>>()

    /**
     * Adds a movie to the catalog.
     */
    fun addMovie(movie: Movie) {
        // The id is the map key, so movies with an empty id are dropped, and a repeated id
        // replaces the earlier entry.
        if (movie.id.isNotEmpty()) {
            catalog[movie.id] = movie
        }
    }

    /**
     * Adds a list of movies to the catalog.
     */
    fun addMovies(movies: List<Movie>) {
        for (m in movies) {
            addMovie(m)
        }
    }

    /**
     * Retrieves cached search results for a given query.
     */
    fun getCachedSearch(query: String): List<Movie>? {
        // Uses the same trim and lowercase as cacheSearch, so " Muki " and "muki" share one entry.
        val q = query.trim().lowercase()
        return searchCache[q]
    }

    /**
     * Caches search results for a query and loads the results into the catalog.
     */
    fun cacheSearch(query: String, results: List<Movie>) {
        val q = query.trim().lowercase()
        if (q.isNotEmpty()) {
            searchCache[q] = results
            addMovies(results)
        }
    }

    /**
     * Filters the indexed catalog locally for a given query.
     * Prioritizes exact matches, starts-with, substring, and scattered word matches.
     */
    fun searchLocal(query: String): List<Movie> {
        val q = query.trim().lowercase()
        // Queries shorter than two characters return nothing and are never cached.
        if (q.length < 2) return emptyList()

        // Return cached exact search results if available
        val cached = getCachedSearch(q)
        // A cached list is returned as is, even if the catalog has grown since.
        if (cached != null) {
            return cached
        }

        // Tokenize query by spaces to support scattered word matches (e.g. "muki kizungu")
        val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() }

        val results = ArrayList<Pair<Movie, Int>>()
        for (movie in catalog.values) {
            val title = movie.title.lowercase()
            val vj = movie.vjName.lowercase()
            val desc = movie.description.lowercase()

            var score = 0

            // Check exact match / starts-with / contains for complete query
            if (title == q) {
                score += 1000
            } else if (title.startsWith(q)) {
                score += 500
            } else if (title.fuzzyContains(q)) {
                score += 300
            }

            // Check scattered words match in title, VJ, or description
            var wordMatches = 0
            for (w in words) {
                if (title.fuzzyContains(w)) {
                    wordMatches++
                    score += 100
                } else if (vj.fuzzyContains(w) || desc.fuzzyContains(w)) {
                    wordMatches++
                    score += 20
                }
            }

            // A movie needs at least one word hit. A hit on the whole-query title alone does not
            // include it.
            if (score > 0 && wordMatches > 0) {
                results.add(Pair(movie, score))
            }
        }

        // Sort results by descending relevance score
        val sorted = results.sortedByDescending { it.second }
        val finalResults = sorted.map { it.first }

        // Cache result
        if (finalResults.isNotEmpty()) {
            searchCache[q] = finalResults
        }
        return finalResults
    }
}
