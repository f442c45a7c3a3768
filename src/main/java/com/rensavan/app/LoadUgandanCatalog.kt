/*
 * Fetches the catalog JSON off the main thread and filters each category's items by profile, adult
 * setting and tab. It groups the survivors into Movie lists keyed by a VJ name or the raw category
 * name. The ordered keys feed the category tab row; fixed VJ names then become their own shelves,
 * and all other categories are shuffled into one capped "More Ugandan" shelf. UI work runs on
 * Dispatchers.Main in order: categories first, then sections, then an adapter notify. A network
 * failure or empty body ends the call silently, while other exceptions are logged.
 */
package com.rensavan.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun TvMainFragment.loadUgandanCatalog(base: String, kidsParam: String, isKidsProfile: Boolean, tabName: String, isAdultAllowed: Boolean) {
    try {
        val url = "$base?action=ug_catalog$kidsParam"
        val request = Request.Builder().url(url).build()
        
        val body = withContext(Dispatchers.IO) {
            try {
                // A failed call or null body yields "", so the check below returns before any UI
                // work.
                NetworkClient.valhallaClient.newCall(request).execute().use { it.body?.string() ?: "" }
            } catch (e: Exception) { "" }
        }
        if (body.isEmpty()) return
        
        val rootObj = JSONObject(body)
        // Accepts either a payload wrapped under "data" or one with categories at the root.
        val dataObj = rootObj.optJSONObject("data") ?: rootObj
        val catArray = dataObj.optJSONArray("categories") ?: return
        
        val fixedVJs = listOf("vj junior", "vj emmy", "vj jingo", "vj ice p", "vj kevo", "vj uncle t", "vj ulio")
        val moreUgandanMovies = mutableListOf<Movie>()
        
        val groupedCategories = linkedMapOf<String, MutableList<Movie>>()
        
        for (i in 0 until catArray.length()) {
            val catObj = catArray.getJSONObject(i)
            val rawName = catObj.optString("name", "")
            if (rawName.isBlank() || rawName.equals("Latest", ignoreCase = true)) continue
            
            val normalizedMap = mapOf(
                "junior" to "VJ Junior",
                "emmy" to "VJ Emmy",
                "jingo" to "VJ Jingo",
                "ice p" to "VJ Ice P",
                "kevo" to "VJ Kevo",
                "uncle t" to "VJ Uncle T",
                "ulio" to "VJ Ulio"
            )
            // The first map entry whose key appears in the name wins, so "Vj Junior HD" becomes
            // "VJ Junior"; names with no matching key pass through unchanged.
            val matchedName = normalizedMap.entries.find { rawName.contains(it.key, ignoreCase = true) }?.value ?: rawName
            
            // Items may sit under "movies", "items" or "list", tried in that order; a category
            // with none of these is skipped.
            val ugArray = catObj.optJSONArray("movies") ?: catObj.optJSONArray("items") ?: catObj.optJSONArray("list") ?: continue
            if (ugArray.length() == 0) continue
            
            val moviesInCat = mutableListOf<Movie>()
            for (j in 0 until ugArray.length()) {
                val m = ugArray.getJSONObject(j)
                val genre = m.optString("genre", "").lowercase()
                
                val isAdultContent = genre.contains("adult") || genre.contains("18+")
                val isSafeContent = genre.contains("family", ignoreCase = true) || genre.contains("animation", ignoreCase = true) || genre.contains("kids", ignoreCase = true) || genre.contains("cartoon", ignoreCase = true)
                // On a kids profile or the Kids tab, only items whose genre mentions family,
                // animation, kids or cartoon are kept.
                if ((isKidsProfile || tabName == "Kids") && !isSafeContent) continue
                if (!isAdultAllowed && isAdultContent) continue
                
                // Type 1 or isSeries true marks a series; the tab checks below drop mismatches,
                // and the Live Football tab drops every item.
                val isSeriesItem = m.optInt("type", 0) == 1 || m.optBoolean("isSeries", false)
                if (tabName == "Movie" && isSeriesItem) continue
                if (tabName == "TV Show" && !isSeriesItem) continue
                if (tabName == "Live Football") continue
                val coverUrlObj = m.optJSONObject("cover")
                var poster = coverUrlObj?.optString("url")
                // When cover is not a JSON object, the poster falls back to coverUrl, then to
                // cover read as a string.
                if (coverUrlObj == null || poster == null) {
                    poster = m.optString("coverUrl").takeIf { it.isNotBlank() } ?: m.optString("cover")
                }
                // A relative path gets the base URL prefixed, so "img/a.jpg" becomes base +
                // "/img/a.jpg"; blank values stay blank.
                if (poster.isNotBlank() && !poster.startsWith("http")) {
                    poster = "${SecurityUtils.getBaseUrl()}/$poster"
                }
                val backdropUrlObj = m.optJSONObject("backdrop")
                var backdrop = backdropUrlObj?.optString("url")
                if (backdropUrlObj == null || backdrop == null) {
                    backdrop = m.optString("backdropUrl").takeIf { it.isNotBlank() } ?: m.optString("backdrop")
                }
                if (backdrop.isNotBlank() && !backdrop.startsWith("http")) {
                    backdrop = "${SecurityUtils.getBaseUrl()}/$backdrop"
                }
                
                val extractedId = m.optString("subjectId").takeIf { it.isNotBlank() } ?: m.optString("id")
                val extractedTitle = m.optString("title").takeIf { it.isNotBlank() } ?: m.optString("name")
                val movie = Movie(
                    id = extractedId,
                    title = extractedTitle,
                    coverUrl = poster,
                    backdropUrl = backdrop.ifBlank { poster },
                    year = m.optString("year", ""),
                    rating = m.optString("rating", "0.0"),
                    description = m.optString("description", ""),
                    isSeries = isSeriesItem,
                    genre = genre,
                    vjName = matchedName
                )
                moviesInCat.add(movie)
            }
            if (moviesInCat.isNotEmpty()) {
                // Raw categories that normalize to the same VJ name merge into one list, and the
                // linked map keeps first-seen order.
                groupedCategories.getOrPut(matchedName) { mutableListOf() }.addAll(moviesInCat)
            }
        }
        
        // Compile Categories Tab Row List
        val autoCatList = mutableListOf("All")
        autoCatList.addAll(groupedCategories.keys)
        
        // Sort autoCatList by categoryPriority order to ensure Junior is first, etc.
        val categoryPriority = listOf("junior", "emmy", "jingo", "ice p", "kevo", "uncle t")
        // Keeps "All" first, then priority names in list order. Other names compare equal, so the
        // stable sort leaves them in fetched order after the prioritized ones: ["All","Drama","VJ
        // Emmy","VJ Junior"] becomes ["All","VJ Junior","VJ Emmy","Drama"].
        autoCatList.sortWith { a, b ->
            if (a == "All") return@sortWith -1
            if (b == "All") return@sortWith 1
            val aIdx = categoryPriority.indexOfFirst { a.equals(it, ignoreCase = true) || a.equals("vj $it", ignoreCase = true) }
            val bIdx = categoryPriority.indexOfFirst { b.equals(it, ignoreCase = true) || b.equals("vj $it", ignoreCase = true) }
            when {
                aIdx != -1 && bIdx != -1 -> aIdx.compareTo(bIdx)
                aIdx != -1 -> -1
                bIdx != -1 -> 1
                else -> 0 // leave others as is
            }
        }

        withContext(Dispatchers.Main) {
            UpdateCategoriesJob(this@loadUgandanCatalog, autoCatList)()
        }
        
        // Compile Shelves
        val newSectionsList = ArrayList<HomeSection>()

        for (categoryName in autoCatList) {
            if (categoryName == "All") continue
            val movies = groupedCategories[categoryName] ?: continue
            
            // The fixed list also holds "vj ulio", so VJ Ulio gets its own shelf even though it
            // has no priority slot.
            val isFixedVJ = fixedVJs.any { categoryName.equals(it, ignoreCase = true) || categoryName.equals("vj $it", ignoreCase = true) }
            
            if (isFixedVJ) {
                newSectionsList.add(HomeSection(categoryName, movies.toMutableList(), tabName = tabName))
            } else {
                moreUgandanMovies.addAll(movies)
            }
        }
        
        if (moreUgandanMovies.isNotEmpty()) {
            // Shuffling before taking 20 means each load shows a different random subset of at
            // most 20 items.
            moreUgandanMovies.shuffle()
            val slice = moreUgandanMovies.take(20).toMutableList()
            newSectionsList.add(HomeSection("More Ugandan", slice, tabName = tabName))
        }
        
        withContext(Dispatchers.Main) {
            // Sections are added before the outer adapter is notified, so the notify sees the new
            // shelves.
            AddSectionsJob(this@loadUgandanCatalog, newSectionsList)()
            NotifyOuterAdapterJob(this@loadUgandanCatalog)()
        }
    } catch (e: Exception) {
        Log.e("TvMainFragment", "Error loading Ugandan catalog", e)
    }
}
