package com.rensavan.app

// Shows the results only while the query is still the current one
internal fun HomeFragment.showUgandanSearchResults(query: String, finalResults: List<Movie>) {
    // Results from an older query that finish after a newer search started are dropped.
    if (currentUgandanSearchQuery != query) return
    
    ugandanAdapter.clear()
    ugandanAdapter.addSection("Search Results", finalResults)
}
