/*
 * Starts a search for a term picked from history: saves the term, replaces the recommendations
 * with a loading message, empties the results adapter, then runs the shared search.
 */
package com.rensavan.app

import android.view.View

internal suspend fun SearchFragment.runHistorySearch(term: String) {
    isSearching = true
    currentSearchQuery = term
    saveSearchQuery(term)
    layoutRecommendations.visibility = View.GONE
    searchSpinner.visibility = View.VISIBLE
    searchLoadingContainer.visibility = View.VISIBLE
    tvSearchLoading.text = "Searching for \"$term\"..."
    searchEmptyContainer.visibility = View.GONE
    searchAdapter.clearMovies()
    rvSearchResults.adapter = searchAdapter
    search(term)
}
