package com.rensavan.app

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loads one section, appends its items to the home list and advances the section index. Any
 * failure ends paging.
 */
internal suspend fun HomeFragment.loadNextHomeSection(def: HomeFragment.SectionDef) {
        try {
            val resp = withContext(Dispatchers.IO) { fetchSectionBody(def) }

            // A response without a "data" object is treated as an empty object instead of failing.
            val data  = JSONObject(resp).optJSONObject("data") ?: JSONObject()
            var items = extractItems(data)

            // Apply client-side filter for sections that use local filtering
            def.filterKeyword?.let { kw ->
                items = items.filter { it.title.contains(kw, ignoreCase = true) }
            }

            withContext(Dispatchers.Main) {
                loadedSectionCount = 1
                homeLoadedMovies.addAll(items)
                // Takes a snapshot copy, so later appends to homeLoadedMovies do not change
                // filterPool.
                filterPool         = homeLoadedMovies.toList()
                currentPoolTotal   = homeSections.size
                // Example: with 4 sections, loading index 3 moves the index to 4, so hasMorePages
                // becomes false.
                loadedSectionIndex++
                hasMorePages       = loadedSectionIndex < homeSections.size
                movieAdapter.updateFooterSection(loadedSectionCount, homeSections.size)

                // Show trailing skeleton if more sections remain
                if (hasMorePages) movieAdapter.setLoadingMore(true)
                else              movieAdapter.setLoadingMore(false)

                // Reset filters and search bar
                isFetchingSeries  = false
                seriesPage        = 1
                currentPath       = ""
                currentFilterType = "All"
                searchDebounceRunnable?.let { h.removeCallbacks(it) }
                searchBar.hint = "Search movies, series..."
                chipScrollView.visibility = View.GONE

                movieAdapter.updateData(items, isLoadMore = items.isNotEmpty())
                // Deferred to a later message-loop pass, after the adapter update above.
                binding.rvMovies.post { checkVisibilityAndFill() }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // Failed section: mark no more pages
                hasMorePages = false
                movieAdapter.setLoadingMore(false)
            }
        } finally {
            // Runs after both success and failure, so the paging flag never stays set.
            withContext(Dispatchers.Main) { isUgandanPaginating = false }
        }
    }
