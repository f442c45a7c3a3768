package com.rensavan.app

/**
 * Takes results that are already fetched, with no filtering or network work here.
 */
internal fun HomeFragment.appendUgandanSearchResults(serverResults: List<Movie>) {
            // Append the server results.
            ugandanAdapter.addMovies(serverResults)
}
