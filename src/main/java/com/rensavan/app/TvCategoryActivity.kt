/*
 * Shows a leanback TV screen of filter chip rows (VJ, genre, year, sort) above a seven-column
 * poster grid, and reloads the grid from the proxy whenever a chip changes. onCreate reads the tab
 * and category extras, builds the chip lists for that tab, picks the starting chips, then wires
 * adapters and runs the first fetch. Each fetchMovies call cancels the previous job, turns the
 * chips into query parameters, and picks a route: VJ search, keyword search, catalog, decade
 * search or the filter endpoint. fetchUrl parses each page and applies the profile, year and genre
 * filters locally. The merged list is then shuffled or filtered by type and handed to the movie
 * adapter.
 */
package com.rensavan.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class TvCategoryActivity : FragmentActivity() {

    /**
     * Runs on the main thread with its own Job, so onDestroy can cancel every fetch still under
     * way in one call.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Holds the latest fetch so the next chip change can cancel it before starting another.
     */
    private var fetchJob: Job? = null
    private val client = NetworkModule.client

    /**
     * Stays empty until onCreate fills it for the tab; the Kids tab leaves it empty, which hides
     * the VJ row.
     */
    private var vjs = listOf<String>()

    private var genres = listOf(
        "All", "Action", "Adventure", "Animation", "Biography", "Comedy", "Crime", "Documentary",
        "Drama", "Family", "Fantasy", "Horror", "Romance", "Science-Fiction"
    )

    private var years = listOf(
        "All", "2026", "2025", "2024", "2023", "2022", "2021", "2020", "2010s", "2000s",
        "1990s", "1980s", "Other"
    )

    private var sorts = listOf("All", "Movie", "Series")
    
    /**
     * Chosen from the "tab_name" extra; it picks the chip sets in onCreate and, when it is
     * "Ugandan", routes every fetch through the UG search or catalog and turns on client-side
     * genre and year matching.
     */
    private var currentTabName = ""

    private lateinit var vjAdapter: TvFilterChipAdapter
    private lateinit var genreAdapter: TvFilterChipAdapter
    private lateinit var yearAdapter: TvFilterChipAdapter
    private lateinit var sortAdapter: TvFilterChipAdapter
    private lateinit var movieAdapter: TvFilterMovieAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_category)

        val category = intent.getStringExtra("category_name") ?: "All"
        currentTabName = intent.getStringExtra("tab_name") ?: ""

        if (currentTabName == "Ugandan") {
            // UG: VJ chips come from the passed list; no sort row
            val passedList = intent.getStringArrayListExtra("categories_list")
            // Any non-empty passed list replaces the defaults as-is, so the caller is expected to
            // include its own "All" entry if the row needs one.
            vjs = if (!passedList.isNullOrEmpty()) passedList.toList() else
                listOf("All","VJ Junior","VJ Jingo","VJ Emmy","VJ Ice P",
                    "VJ Uncle T","VJ Kevo","VJ Ulio","Others")
            sorts = listOf()

        } else if (currentTabName == "TV Show") {
            // TVS: wire passed list to GENRE chips (not VJs)
            val passedList = intent.getStringArrayListExtra("categories_list")
            // A one-entry list is treated like no list, so the TV Show tab never shows a genre row
            // with a single chip.
            genres = if (!passedList.isNullOrEmpty() && passedList.size > 1)
                passedList.toList()
            else
                listOf("All","Drama","K-Drama","Action","Comedy","Crime","Family")
            vjs = listOf("All", "VJ Junior", "VJ Jingo", "VJ Emmy", "VJ Ice P",
                "VJ Uncle T", "VJ Kevo", "VJ Ulio", "Others")
            
        } else if (currentTabName == "Kids") {
            // Kids: show only genre (Animation/Family)
            genres = listOf("All", "Animation", "Family")
            // Empty lists hide their rows in setupFilters, and their adapters fall back to a lone
            // "All" chip, which fetchMovies maps to no parameter.
            years  = listOf()   // hide year row
            sorts  = listOf()   // hide sort row
            vjs    = listOf()   // hide VJ row

        } else {
            // Movie (and others): show ALL filters
            vjs = listOf("All", "VJ Junior", "VJ Jingo", "VJ Emmy", "VJ Ice P",
                "VJ Uncle T", "VJ Kevo", "VJ Ulio", "Others")
        }


        // Pre-select the chip matching the passed category
        var initialGenreIndex = 0
        var initialVjIndex = 0
        
        // A category naming a VJ chip selects that VJ; any other category is matched against the
        // genre chips.
        if (vjs.any { it.equals(category, ignoreCase = true) }) {
            val matchedVjIndex = vjs.indexOfFirst { it.equals(category, ignoreCase = true) }
            initialVjIndex = if (matchedVjIndex != -1) matchedVjIndex else 0
        } else {
            val matchedGenreIndex = genres.indexOfFirst { it.equals(category, ignoreCase = true) }
            // Example: category "Sci-Fi" matches no chip, so the alias gives the index of
            // "Science-Fiction", 13 in the default list; on the TV Show tab that entry is absent
            // and indexOf returns -1.
            initialGenreIndex = if (matchedGenreIndex != -1) matchedGenreIndex else {
                // Aliases for category labels
                when (category.lowercase(Locale.ROOT)) {
                    "comedy" -> genres.indexOf("Comedy")
                    "sci-fi" -> genres.indexOf("Science-Fiction")
                    else -> 0
                }
            }
            // Catches the -1 that indexOf returns when an alias target is missing from this tab's
            // genre list.
            if (initialGenreIndex == -1) initialGenreIndex = 0
        }

        // Setup Filters
        setupFilters(initialGenreIndex, initialVjIndex)

        // Setup Movie Grid
        setupMovieGrid()

        // Perform Initial Fetch
        fetchMovies()
    }

    /**
     * Must run before fetchMovies, because fetchMovies reads the genre, year and sort adapters
     * without an initialization check and would throw on a lateinit field that is not yet set.
     */
    private fun setupFilters(initialGenreIndex: Int, initialVjIndex: Int) {
        val rvVjs = findViewById<HorizontalGridView>(R.id.rvVjs)
        val rvGenres = findViewById<HorizontalGridView>(R.id.rvGenres)
        val rvYears = findViewById<HorizontalGridView>(R.id.rvYears)
        val rvSort = findViewById<HorizontalGridView>(R.id.rvSort)
        // One callback shared by all four rows: it ignores the chosen label and refetches using
        // the current selection of every adapter.
        val onFilterChanged = { _: String -> fetchMovies() }

        // VJ Filter
        vjAdapter = TvFilterChipAdapter(if (vjs.isEmpty()) listOf("All") else vjs, initialVjIndex, onFilterChanged)
        rvVjs.adapter = vjAdapter
        rvVjs.visibility = if (vjs.isEmpty()) View.GONE else View.VISIBLE

        // Genre Filter
        genreAdapter = TvFilterChipAdapter(if (genres.isEmpty()) listOf("All") else genres, initialGenreIndex, onFilterChanged)
        rvGenres.adapter = genreAdapter
        // Unlike the VJ row, the genre, year and sort rows are also hidden when "All" is their
        // only chip, since such a row offers no real choice.
        rvGenres.visibility = if (genres.isEmpty() || genres == listOf("All")) View.GONE else View.VISIBLE

        // Year Filter
        yearAdapter = TvFilterChipAdapter(if (years.isEmpty()) listOf("All") else years, 0, onFilterChanged)
        rvYears.adapter = yearAdapter
        rvYears.visibility = if (years.isEmpty() || years == listOf("All")) View.GONE else View.VISIBLE

        // Sort Filter
        sortAdapter = TvFilterChipAdapter(if (sorts.isEmpty()) listOf("All") else sorts, 0, onFilterChanged)
        rvSort.adapter = sortAdapter
        rvSort.visibility = if (sorts.isEmpty() || sorts == listOf("All")) View.GONE else View.VISIBLE
    }

    /**
     * Moves focus to the lowest chip row that has entries, checking sort, then year, genre and VJ
     * in that order. On the Ugandan tab the sort list is empty, so focus lands on the year row.
     */
    fun focusBottomFilter() {
        if (sorts.isNotEmpty()) {
            findViewById<HorizontalGridView>(R.id.rvSort).requestFocus()
        } else if (years.isNotEmpty()) {
            findViewById<HorizontalGridView>(R.id.rvYears).requestFocus()
        } else if (genres.isNotEmpty()) {
            findViewById<HorizontalGridView>(R.id.rvGenres).requestFocus()
        } else if (vjs.isNotEmpty()) {
            findViewById<HorizontalGridView>(R.id.rvVjs).requestFocus()
        }
    }

    private fun setupMovieGrid() {
        val rvMovies = findViewById<VerticalGridView>(R.id.rvMovies)
        // Fixes the poster grid at seven columns.
        rvMovies.setNumColumns(7)
        movieAdapter = TvFilterMovieAdapter()
        rvMovies.adapter = movieAdapter
    }

    private fun fetchMovies() {
        // Guarded with isInitialized, unlike the other three adapters, so this line alone
        // tolerates running before setupFilters.
        val rawSelectedVj = if (::vjAdapter.isInitialized) vjAdapter.getSelectedItem() else ""
        // Spaces and hyphens become "+" so the genre can be put straight into a query string;
        // "Science-Fiction" becomes "Science+Fiction" and "K-Drama" becomes "K+Drama".
        val selectedGenre = genreAdapter.getSelectedItem().replace(" ", "+").replace("-", "+")
        val selectedYear = yearAdapter.getSelectedItem()
        val selectedSort = sortAdapter.getSelectedItem()

        // A newer selection replaces the fetch still under way, so its late result never lands.
        fetchJob?.cancel()
        fetchJob = scope.launch {
            try {
                // A kids profile forces adult titles off no matter what the stored preference
                // says.
                val isKidsProfile = UserProfileManager.isTvKidsProfile(this@TvCategoryActivity)
                val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
                val isAdultAllowed = if (isKidsProfile) false else prefs.getBoolean("pref_allow_adult", false)

                // Each "All" chip maps to an empty parameter, and an empty parameter means that
                // filter is not applied anywhere below.
                val vjParam = if (rawSelectedVj.equals("all", ignoreCase = true)) "" else rawSelectedVj
                val genreParam = if (selectedGenre.equals("all", ignoreCase = true)) "" else selectedGenre
                val yearParam = if (selectedYear.equals("all", ignoreCase = true)) "" else selectedYear
                // Any sort chip other than Movie or Series, including "All", gives an empty
                // sortParam, which later makes the list shuffled instead of filtered by type.
                val sortParam = when {
                    selectedSort.equals("movie", ignoreCase = true) -> "Movie"
                    selectedSort.equals("series", ignoreCase = true) -> "Series"
                    else -> ""
                }

                var moviesList = mutableListOf<Movie>()

                // Fetches one page and parses it into movies, applying the local filters
                suspend fun fetchUrl(url: String): List<Movie> {
                    val tempMovies = mutableListOf<Movie>()
                    try {
                        val req = okhttp3.Request.Builder().url(url).build()
                        val body = withContext(Dispatchers.IO) {
                            val resp = client.newCall(req).execute()
                            if (resp.isSuccessful) resp.body?.string() ?: "" else ""
                        }
                        if (body.isNotEmpty()) {
                            val json = org.json.JSONObject(body)
                            // A response without a "code" field counts as failure, because the
                            // default is 1 and only 0 is accepted.
                            if (json.optInt("code", 1) == 0) {
                                val data = json.optJSONObject("data")
                                var itemsArray = data?.optJSONArray("items") ?: data?.optJSONArray("list")
                                val cats = data?.optJSONArray("categories")
                                // When the payload has no flat item list but does have categories,
                                // each matching category's movies are merged into one array.
                                // Matching categories are all of them when no VJ is chosen, the
                                // one named like the chosen VJ, or, for "Others", every category
                                // whose name contains none of the known VJ names.
                                if (cats != null && (itemsArray == null || itemsArray.length() == 0)) {
                                    val tempItems = org.json.JSONArray()
                                    for (c in 0 until cats.length()) {
                                        val catObj = cats.getJSONObject(c)
                                        val cName = catObj.optString("name", "")
                                        if (vjParam.isEmpty() || vjParam == "Others" || cName.equals(vjParam, ignoreCase = true)) {
                                            if (vjParam == "Others") {
                                                val knownVjs = listOf("vj junior", "vj jingo", "vj emmy", "vj ice p", "vj uncle t", "vj kevo", "vj ulio")
                                                if (knownVjs.any { cName.contains(it, ignoreCase = true) }) continue
                                            }
                                            val cMovies = catObj.optJSONArray("movies") ?: catObj.optJSONArray("items") ?: catObj.optJSONArray("list")
                                            if (cMovies != null) {
                                                for (m in 0 until cMovies.length()) tempItems.put(cMovies.getJSONObject(m))
                                            }
                                        }
                                    }
                                    itemsArray = tempItems
                                }
                                if (itemsArray != null && itemsArray.length() > 0) {
                                    for (i in 0 until itemsArray.length()) {
                                        val it = itemsArray.getJSONObject(i)
                                        // A nested cover object's url wins; otherwise the first of
                                        // the string fields "cover", "coverVerticalUrl" and
                                        // "coverUrl" is used. Relative paths are then prefixed
                                        // with the base URL.
                                        var parsedCoverUrl = it.optJSONObject("cover")?.optString("url") ?: it.optString("cover", it.optString("coverVerticalUrl", it.optString("coverUrl", "")))
                                        if (parsedCoverUrl.isNotBlank() && !parsedCoverUrl.startsWith("http")) parsedCoverUrl = "${SecurityUtils.getBaseUrl()}/$parsedCoverUrl"
                                        // A blank "year" falls back to "releaseDate", so
                                        // movie.year may hold a full date such as "2024-03-01".
                                        val finalYear = it.optString("year", "").takeIf { y -> y.isNotBlank() } ?: it.optString("releaseDate", "")
                                        
                                        val movie = Movie(
                                            id = it.optString("subjectId", it.optString("id")),
                                            title = it.optString("title"),
                                            year = finalYear,
                                            rating = it.optString("rating", "N/A"),
                                            genre = it.optString("genre", ""),
                                            isSeries = it.optInt("subjectType", 1) == 2,
                                            vjName = it.optString("vjName", it.optString("vjname", "")),
                                            coverUrl = parsedCoverUrl
                                        )
                                        // Drop anime for kids profiles and adult titles unless allowed
                                        val g = movie.genre
                                        // These checks match substrings of the genre text, so a
                                        // genre such as "Anime, Action" is also dropped for kids
                                        // profiles.
                                        if (isKidsProfile && g.contains("anime", ignoreCase = true)) continue
                                        if (!isAdultAllowed && g.contains("adult", ignoreCase = true)) continue

                                        // Apply Year filtering locally for 'Other'
                                        if (yearParam == "Other") {
                                            val mYear = it.optString("releaseDate", "").ifEmpty { movie.year }
                                            // "Other" keeps only titles whose date has none of the
                                            // prefixes 198 through 202, so "1975" is kept and
                                            // "2019" is dropped.
                                            if (mYear.contains("202") || mYear.contains("201") || mYear.contains("200") || mYear.contains("199") || mYear.contains("198")) continue
                                        }

                                        // Client-side genre and year filter for UG / VJ results
                                        if (currentTabName == "Ugandan" || vjParam.isNotEmpty()) {
                                            if (genreParam.isNotEmpty()) {
                                                val cleanGenre = genreParam.replace("+", " ").lowercase(Locale.ROOT)
                                                val mgen = movie.genre.lowercase(Locale.ROOT)

                                                // Each English genre also matches its Portuguese
                                                // label; "Science+Fiction" arrives here as "science
                                                // fiction" and accepts "sci-fi", "science" or
                                                // "fiction". Any other genre, such as "k drama",
                                                // needs a plain substring match.
                                                val matches = when (cleanGenre) {
                                                    "action"          -> mgen.contains("action") || mgen.contains("ação")
                                                    "comedy"          -> mgen.contains("comedy") || mgen.contains("comédia")
                                                    "family"          -> mgen.contains("family") || mgen.contains("família")
                                                    "fantasy"         -> mgen.contains("fantasy") || mgen.contains("fantasia")
                                                    "adventure"       -> mgen.contains("adventure") || mgen.contains("aventura")
                                                    "documentary"     -> mgen.contains("documentary") || mgen.contains("documentário")
                                                    "animation"       -> mgen.contains("animation") || mgen.contains("anime") || mgen.contains("animação")
                                                    "science fiction" -> mgen.contains("sci-fi") || mgen.contains("science") || mgen.contains("fiction")
                                                    else              -> mgen.contains(cleanGenre)
                                                }
                                                if (!matches) continue
                                            }

                                            if (yearParam.isNotEmpty() && yearParam != "Other") {
                                                // Year is a substring match, so "2024" matches
                                                // "2024-03-01", and a decade such as "2010s"
                                                // matches by its first three digits, "201".
                                                if (!movie.year.contains(yearParam.removeSuffix("0s"), ignoreCase = true)) continue
                                            }
                                        }
                                        
                                        tempMovies.add(movie)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) { Log.e("TvCategoryActivity", "Error fetching/parsing", e) }
                    return tempMovies
                }

                // Any chosen VJ, even on the Movie or TV Show tab, sends the fetch down the UG
                // routes.
                val isUgandan = currentTabName == "Ugandan" || vjParam.isNotEmpty()
                // True for every year chip except "All" and "Other", including decades such as
                // "2010s".
                val isActuallySearchable = yearParam.isNotEmpty() && yearParam != "Other"
                // Only use individual VJ search for actual VJ names, not category buckets like "Others"
                val isVjSearchable = isUgandan && vjParam.isNotEmpty() && vjParam != "Others"
                
                if (isUgandan) {
                    if (isVjSearchable) {
                        // VJ search: fetch 5 pages of results
                        val deferredList = (1..5).map { page ->
                            async(Dispatchers.IO) {
                                // The five pages are requested in parallel; URLEncoder turns "VJ
                                // Junior" into "VJ+Junior".
                                fetchUrl("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=ug_search&keyword=${java.net.URLEncoder.encode(vjParam, "UTF-8")}&page=$page")
                            }
                        }
                        val combined = deferredList.awaitAll().flatten()
                        val seen = mutableSetOf<String>()
                        // Results are merged in page order, keeping the first copy of each id and
                        // dropping entries with an empty id.
                        for (m in combined) { if (m.id.isNotEmpty() && seen.add(m.id)) moviesList.add(m) }
                    } else if (isActuallySearchable) {
                        // Example: genre "K+Drama" with year "2024" searches for "K Drama 2024",
                        // and fetchUrl still checks genre and year on each result.
                        val searchKw = if (genreParam.isNotEmpty()) "${genreParam.replace("+"," ")} $yearParam" else yearParam
                        // AND matching for Year is also handled by the fetchUrl loop
                        val deferredList = (1..3).map { page ->
                            async(Dispatchers.IO) {
                                fetchUrl("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=ug_search&keyword=${java.net.URLEncoder.encode(searchKw, "UTF-8")}&page=$page")
                            }
                        }
                        val combined = deferredList.awaitAll().flatten()
                        val seen = mutableSetOf<String>()
                        for (m in combined) { if (m.id.isNotEmpty() && seen.add(m.id)) moviesList.add(m) }
                    } else {
                        // Catalog fetch
                        val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=ug_catalog"
                        // With no searchable VJ or year, the single catalog call is filtered
                        // locally by genre, the "Other" year rule and the category rules for
                        // "Others".
                        moviesList.addAll(fetchUrl(url))
                    }
                } else {
                    if (isActuallySearchable && yearParam.endsWith("s")) {
                        // A decade is sampled by three keyword searches rather than one filter
                        // call: "2010s" gives base 2010 and searches for 2019, 2015 and 2012, each
                        // prefixed by the genre when one is chosen.
                        val base = yearParam.replace("s", "").toIntOrNull() ?: 2010
                        val filterYears = listOf(base + 9, base + 5, base + 2)
                        val deferredList = filterYears.map { y ->
                            async(Dispatchers.IO) {
                                // Search keyword like "action 2019"
                                val searchKw = if (genreParam.isNotEmpty()) "${genreParam.replace("+"," ")} $y" else "$y"
                                fetchUrl("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=search&keyword=${java.net.URLEncoder.encode(searchKw, "UTF-8")}")
                            }
                        }
                        deferredList.awaitAll().forEach { moviesList.addAll(it) }
                    } else {
                        // A sort chip decides the tabId first: Movie gives "2" and Series gives
                        // "1". With no sort chip, the TV Show tab gives "1" and every other tab
                        // gives "2".
                        val tab = when {
                            sortParam == "Movie" -> "2"
                            sortParam == "Series" -> "1"
                            currentTabName == "TV Show" -> "1"
                            else -> "2"
                        }
                        var url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=$tab"
                        // The genre is appended without URL encoding; it already has "+" in place
                        // of spaces and hyphens.
                        if (genreParam.isNotEmpty()) url += "&genre=$genreParam"
                        // A single-year chip is sent as the year parameter; "Other" is not sent
                        // and is applied in fetchUrl instead.
                        if (!isActuallySearchable || !yearParam.endsWith("s")) {
                            if (isActuallySearchable) url += "&year=$yearParam"
                        }
                        // Only the first page is fetched on this route.
                        url += "&page=1"
                        moviesList.addAll(fetchUrl(url))
                    }
                }

                // With no sort chip the order is randomized on every fetch, so the same selection
                // can show a different order.
                if (sortParam.isEmpty()) moviesList.shuffle()
                
                // Filter by type when a sort chip is selected
                if (sortParam == "Movie") moviesList = moviesList.filter { !it.isSeries }.toMutableList()
                else if (sortParam == "Series") moviesList = moviesList.filter { it.isSeries }.toMutableList()

                withContext(Dispatchers.Main) {
                    // The adapter is updated only after every request for this selection has
                    // finished, and only if this job was not cancelled by a newer one first.
                    movieAdapter.updateMovies(moviesList)
                }
            } catch (e: Exception) {
                // On failure the grid keeps showing the previous result.
                Log.e("TvCategoryActivity", "API error", e)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope's Job, which stops any fetch still running so it cannot update the
        // adapter after the activity is destroyed.
        scope.cancel()
    }
}
