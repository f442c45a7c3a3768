/*
 * Fetches page 1 of the ug_latest action, keeps only items allowed for the profile and tab, and
 * adds them through addLatestSection on the main thread. Any exception is logged and no section is
 * added.
 */
package com.rensavan.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvMainFragment.loadUgandanLatest(
    base: String,
    kidsParam: String,
    isKidsProfile: Boolean,
    tabName: String,
    isAdultAllowed: Boolean
) {
    try {
        val latest = fetchSection("$base?action=ug_latest&page=1$kidsParam", false)
        // An empty fetch adds nothing; an empty filtered list is still passed on.
        if (latest.isNotEmpty()) {
            val filteredLatest = latest.filter { movie ->
                val mGenre = movie.genre.lowercase()
                val isAdult = mGenre.contains("adult") || mGenre.contains("18+")
                val isFamily = mGenre.contains("family", true) || mGenre.contains("animation", true) || mGenre.contains("kids", true) || mGenre.contains("cartoon", true)
                
                // Kids profile or Kids tab keeps only family genres, so "Drama" is dropped.
                val matchesScope = !((isKidsProfile || tabName == "Kids") && !isFamily)
                val passesAdult = !(isAdult && !isAdultAllowed)
                
                // Other tabs keep all.
                val matchesTab = when(tabName) {
                    "Movie" -> !movie.isSeries
                    "TV Show" -> movie.isSeries
                    else -> true
                }
                
                matchesScope && passesAdult && matchesTab
            }
            withContext(Dispatchers.Main) { addLatestSection(filteredLatest, tabName) }
        }
    } catch (e: Exception) {
        Log.e("TvMainFragment", "Error loading Ugandan latest", e)
    }
}
