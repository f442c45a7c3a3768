/*
 * Shows a seven-column grid of titles for one section, named by the launching intent, and loads
 * more pages from the proxy endpoint as the user scrolls. Three fixed section titles use the
 * latest feed. Any other title fetches the catalog and keeps only the categories that match it.
 * Each load path launches a main-thread coroutine that runs its fetch method on the IO dispatcher,
 * appends the results to allMovies and notifies the adapter, which holds that same list. Both
 * paths share isLoading, hasMore and currentPage, which together keep at most one load in flight.
 */
package com.rensavan.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class TvSeeAllActivity : FragmentActivity() {

    /**
     * Because of the Main dispatcher, loaders can touch views directly between fetches. Because of
     * the SupervisorJob, one failed child leaves the scope usable. onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val client = NetworkModule.client

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var titleView: TextView
    private lateinit var countView: TextView
    private lateinit var adapter: TvSeeAllAdapter

    /**
     * The adapter holds this exact list, and it is only ever appended to. That keeps existing
     * positions valid for notifyItemRangeInserted.
     */
    private val allMovies = mutableListOf<Movie>()
    /**
     * This is the next page to request. Both load paths share it, and it advances after every
     * fetch, whether or not the fetch returned items.
     */
    private var currentPage = 1
    /**
     * Set before a coroutine launches and cleared in its finally block, so scroll events during a
     * load cannot start a second one.
     */
    private var isLoading = false
    /**
     * Turned off after three empty pages in a row or after any load error, which stops all further
     * loads for this screen.
     */
    private var hasMore = true
    /**
     * Sets the grid width, the scroll prefetch margin and the per-load target of COLUMNS * 2 = 14
     * titles.
     */
    private val COLUMNS = 7

    private lateinit var sectionTitle: String
    private lateinit var tabName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_see_all)

        // A missing extra gives an empty title and the "Home" tab. With "Home", neither the
        // Movie/TV Show filter nor the Kids filter applies.
        sectionTitle = intent.getStringExtra("section_title") ?: ""
        tabName = intent.getStringExtra("tab_name") ?: "Home"

        recyclerView = findViewById(R.id.seeAllRecycler)
        progressBar = findViewById(R.id.seeAllProgress)
        titleView = findViewById(R.id.seeAllTitle)
        countView = findViewById(R.id.seeAllCount)

        // Set screen title
        titleView.text = sectionTitle

        // Back button
        val backBtn = findViewById<TextView>(R.id.seeAllBackBtn)
        backBtn.setOnClickListener { finish() }
        backBtn.setOnFocusChangeListener { v, hasFocus ->
            v.alpha = if (hasFocus) 1.0f else 0.7f
        }

        // The adapter receives allMovies itself, so later addAll calls show up once notified.
        adapter = TvSeeAllAdapter(allMovies)
        recyclerView.layoutManager = GridLayoutManager(this, COLUMNS)
        recyclerView.adapter = adapter

        // Infinite scroll
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as GridLayoutManager
                val lastVisible = lm.findLastVisibleItemPosition()
                // Loads when the last visible position is within two rows of the end. For example,
                // with 30 titles, scrolling to position 16 triggers, because 16 >= 30 - 14.
                if (!isLoading && hasMore && lastVisible >= allMovies.size - COLUMNS * 2) {
                    if (isLatestSection()) loadLatestPage() else loadCatalogForVj()
                }
            }
        })

        // Load data
        if (isLatestSection()) {
            loadLatestPage()
        } else {
            loadCatalogForVj()
        }
    }

    /**
     * Only these three exact, case-sensitive titles use the ug_latest action. Every other title
     * goes through the catalog matcher.
     */
    private fun isLatestSection(): Boolean {
        return sectionTitle == "Latest Ugandan" ||
               sectionTitle == "Latest Series" ||
               sectionTitle == "More Ugandan"
    }

    private fun loadCatalogForVj() {
        // Returns at once while a load runs or after paging has ended, so scroll callbacks can
        // call this freely.
        if (isLoading || !hasMore) return
        isLoading = true
        // The spinner shows only for the first page. Later pages load behind the existing grid.
        if (currentPage == 1) progressBar.visibility = View.VISIBLE

        scope.launch {
            try {
                val isKids = UserProfileManager.isTvKidsProfile(this@TvSeeAllActivity)
                // The server receives the kids flag for a kids profile or the Kids tab. The same
                // condition is checked again in fetchCatalogForVj.
                val kParam = if (isKids || tabName == "Kids") "&isKids=1" else ""
                val targetUrl     = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php"
                val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
                // Kids profiles never allow adult titles, whatever the stored preference says.
                val allowAdult = !isKids && prefs.getBoolean("pref_allow_adult", false)

                var emptyPagesInRow = 0
                var addedThisRound = 0
                
                // Keeps fetching pages until this round adds 14 titles or paging ends. Sparse
                // pages still fill at least two rows in one call. Because hasMore turns false at
                // three empty pages, that limit is reached before the limit of five.
                while (hasMore && addedThisRound < COLUMNS * 2 && emptyPagesInRow < 5) {
                    // Build URL: try vjname=<exact section title>
                    val encodedTitle = URLEncoder.encode(sectionTitle, "UTF-8")
                    // The title is URL-encoded, so a title such as "Action & Drama" cannot split
                    // the query string.
                    val url = "$targetUrl?action=ug_catalog&vjname=$encodedTitle&page=$currentPage$kParam"
                    Log.d("TvSeeAllActivity", "VJ catalog URL: $url | section=$sectionTitle")

                    val pageMovies = withContext(Dispatchers.IO) {
                        fetchCatalogForVj(url, isKids, allowAdult)
                    }

                    if (pageMovies.isNotEmpty()) {
                        // Captured before addAll so the inserted range starts at the old end of
                        // the list.
                        val startPos = allMovies.size
                        allMovies.addAll(pageMovies)
                        adapter.notifyItemRangeInserted(startPos, pageMovies.size)
                        addedThisRound += pageMovies.size
                        emptyPagesInRow = 0
                    } else {
                        emptyPagesInRow++
                    }
                    // Advances even after an empty page, so the next request skips pages already
                    // tried.
                    currentPage++
                    
                    // Update title count
                    countView.text = "${allMovies.size} titles"
                    
                    // Three consecutive empty pages count as the end of the catalog. After that,
                    // neither the loop nor the scroll listener fetches again.
                    if (emptyPagesInRow >= 3) hasMore = false
                }

                // Shown only when this round and every earlier one found nothing. Otherwise the
                // count line stays.
                if (allMovies.isEmpty()) {
                    countView.text = "No movies found"
                }
            } catch (e: Exception) {
                Log.e("TvSeeAllActivity", "Error loading VJ catalog", e)
                // Any failure ends paging, but titles already shown stay. The error text replaces
                // the count only on an empty grid.
                hasMore = false
                if (allMovies.isEmpty()) countView.text = "Error loading movies"
            } finally {
                // Runs on success, failure and cancellation, so the guard and the spinner never
                // stay set.
                isLoading = false
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Runs on the IO dispatcher and blocks on the network call. It returns a possibly empty list
     * and never throws, because every exception is logged and becomes whatever was collected so
     * far.
     */
    private fun fetchCatalogForVj(
        url: String,
        isKids: Boolean,
        allowAdult: Boolean
    ): List<Movie> {
        val results = mutableListOf<Movie>()
        try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            // A null body returns an empty list before the status is checked. The body is read
            // once here and reused for parsing.
            val bodyStr = response.body?.string() ?: return results
            if (!response.isSuccessful || bodyStr.isBlank()) {
                Log.w("TvSeeAllActivity", "Bad response: ${response.code}")
                return results
            }
            val root = JSONObject(bodyStr)
            // Accepts responses with or without a top-level "data" wrapper.
            val dataObj = root.optJSONObject("data") ?: root

            val catsArray = dataObj.optJSONArray("categories") ?: return results

            // Known VJ labels; these are left out of "More Ugandan"
            val moreUgandanIgnore = listOf("VJ Junior", "VJ Emmy", "VJ Jingo", "VJ Ice P", "VJ Kevo", "VJ Uncle T", "VJ Ulio")
            // Normalize category names for fuzzy matching,
            // e.g. a name containing "junior" becomes "VJ Junior"
            val sectionNorm = mapOf(
                "junior" to "VJ Junior",
                "emmy" to "VJ Emmy",
                "jingo" to "VJ Jingo",
                "ice p" to "VJ Ice P",
                "kevo" to "VJ Kevo",
                "uncle t" to "VJ Uncle T",
                "ulio" to "VJ Ulio"
            )

            for (i in 0 until catsArray.length()) {
                val cat = catsArray.getJSONObject(i)
                var catName = cat.optString("name", "")
                // A blank name has to be skipped here, because sectionTitle.contains("") is true
                // and the blank name would match every section.
                if (catName.isBlank()) continue

                // Skip the "Latest" category
                if (catName.equals("Latest", ignoreCase = true)) continue

                // Normalize the category name to match sectionTitle
                for ((key, normName) in sectionNorm) {
                    // The first key found in the name wins, and the name is replaced by the fixed
                    // label. For example, "junior hits" becomes "VJ Junior" and can then match
                    // that section title exactly.
                    if (catName.contains(key, ignoreCase = true)) {
                        catName = normName
                        break
                    }
                }

                // Match category to this screen's section title (case-insensitive)
                val isExactMatch = catName.equals(sectionTitle, ignoreCase = true)
                // The match works in either direction. Section "Action" accepts category "Action
                // Movies", and section "Action Movies" accepts category "Action".
                val isPartialMatch = sectionTitle.contains(catName, ignoreCase = true)
                                  || catName.contains(sectionTitle, ignoreCase = true)
                val isMoreUgandan = sectionTitle == "More Ugandan" &&
                    !moreUgandanIgnore.any { it.equals(catName, ignoreCase = true) }
                
                if (!isExactMatch && !isPartialMatch && !isMoreUgandan) continue

                // Takes the first array present among these three keys. A category with none of
                // them, or with an empty array, adds nothing.
                val moviesArray = cat.optJSONArray("movies")
                    ?: cat.optJSONArray("items")
                    ?: cat.optJSONArray("list")
                    ?: continue
                if (moviesArray.length() == 0) continue

                Log.d("TvSeeAllActivity", "Matched VJ '$catName' -> ${moviesArray.length()} items")

                for (j in 0 until moviesArray.length()) {
                    try {
                        val item = moviesArray.getJSONObject(j)

                        // The genre is lowercased once, so the adult check and the stored genre
                        // are both lowercase.
                        val genre = item.optString("genre", "").lowercase()
                        val isAdultByGenre = genre.contains("adult") || genre.contains("18+")
                        val isSafe = genre.contains("family", true) || genre.contains("animation", true) ||
                                     genre.contains("kids", true) || genre.contains("cartoon", true)

                        // In kids mode, only items whose genre names a family, animation, kids or
                        // cartoon theme pass. An item with no genre is dropped.
                        if ((isKids || tabName == "Kids") && !isSafe) continue
                        if (!allowAdult && isAdultByGenre) continue

                        // Here an item is a series if its type is 1 or its isSeries boolean is
                        // true.
                        val isSeries = item.optInt("type", 0) == 1 || item.optBoolean("isSeries", false)
                        if (tabName == "Movie" && isSeries) continue
                        if (tabName == "TV Show" && !isSeries) continue

                        // A cover object without a url gives an empty string, which falls through
                        // to the other cover fields.
                        var cover = item.optJSONObject("cover")?.optString("url")?.takeIf { it.isNotBlank() }
                            ?: item.optString("coverUrl").takeIf { it.isNotBlank() }
                            ?: item.optString("cover")
                        // Relative cover paths are resolved against the base URL: "img/a.jpg"
                        // becomes "<base>/img/a.jpg". A check for "http" also lets https URLs
                        // through unchanged.
                        if (cover.isNotBlank() && !cover.startsWith("http")) {
                            cover = "${SecurityUtils.getBaseUrl()}/$cover"
                        }

                        // Blank subjectId or title values fall back to id and name.
                        val id = item.optString("subjectId").takeIf { it.isNotBlank() }
                            ?: item.optString("id")
                        val title = item.optString("title").takeIf { it.isNotBlank() }
                            ?: item.optString("name")
                        val year = item.optString("year", "")
                        val rating = item.optString("rating", "0.0")
                        val desc = item.optString("description", "")

                        // vjName holds the normalized category name. The cover doubles as the
                        // backdrop.
                        results.add(Movie(
                            id = id,
                            title = title,
                            coverUrl = cover,
                            description = desc,
                            year = year,
                            rating = rating,
                            vjName = catName,
                            genre = genre,
                            isSeries = isSeries,
                            backdropUrl = cover
                        ))
                    } catch (e: Exception) {
                        // A malformed item is skipped. The rest of the category is still parsed.
                        Log.e("TvSeeAllActivity", "Error parsing catalog item", e)
                    }
                }
            }
        } catch (e: Exception) {
            // Network or top-level JSON errors end up here, and the items gathered before the
            // error are returned.
            Log.e("TvSeeAllActivity", "Fetch catalog error", e)
        }
        Log.d("TvSeeAllActivity", "VJ catalog returned ${results.size} movies for section='$sectionTitle'")
        return results
    }

    /**
     * Follows the same paging loop as loadCatalogForVj, using the ug_latest action and
     * fetchLatestPage.
     */
    private fun loadLatestPage() {
        if (isLoading || !hasMore) return
        isLoading = true
        if (currentPage == 1) progressBar.visibility = View.VISIBLE

        scope.launch {
            try {
                val isKids = UserProfileManager.isTvKidsProfile(this@TvSeeAllActivity)
                val kParam = if (isKids || tabName == "Kids") "&isKids=1" else ""
                val targetUrl     = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php"
                val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
                val allowAdult = !isKids && prefs.getBoolean("pref_allow_adult", false)

                var emptyPagesInRow = 0
                var addedThisRound = 0

                while (hasMore && addedThisRound < COLUMNS * 2 && emptyPagesInRow < 5) {
                    // The URL carries no section name. Per-section filtering happens on the client
                    // in fetchLatestPage.
                    val url = "$targetUrl?action=ug_latest&page=$currentPage$kParam"
                    Log.d("TvSeeAllActivity", "Latest URL (page $currentPage): $url")

                    val pageMovies = withContext(Dispatchers.IO) {
                        fetchLatestPage(url, isKids, allowAdult)
                    }

                    if (pageMovies.isNotEmpty()) {
                        val startPos = allMovies.size
                        allMovies.addAll(pageMovies)
                        adapter.notifyItemRangeInserted(startPos, pageMovies.size)
                        addedThisRound += pageMovies.size
                        emptyPagesInRow = 0
                    } else {
                        emptyPagesInRow++
                    }
                    currentPage++

                    countView.text = "${allMovies.size} titles"
                    // Three consecutive empty pages end paging, as in the catalog path.
                    if (emptyPagesInRow >= 3) hasMore = false
                }

                if (allMovies.isEmpty()) countView.text = "No movies found"
            } catch (e: Exception) {
                Log.e("TvSeeAllActivity", "Error loading latest page $currentPage", e)
                hasMore = false
                if (allMovies.isEmpty()) countView.text = "Error loading movies"
            } finally {
                isLoading = false
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Blocking fetch for the latest feed, run on the IO dispatcher. Like fetchCatalogForVj, it
     * logs errors and returns the partial list instead of throwing.
     */
    private fun fetchLatestPage(url: String, isKids: Boolean, allowAdult: Boolean): List<Movie> {
        val results = mutableListOf<Movie>()
        try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: return results
            if (!response.isSuccessful || bodyStr.isBlank()) {
                Log.w("TvSeeAllActivity", "Bad latest response: ${response.code}")
                return results
            }
            val root = JSONObject(bodyStr)
            // Checks several possible wrapper keys in order. The first array found is used, and
            // later keys are ignored.
            val dataObj = root.optJSONObject("data") ?: root

            // Try all known wrapper keys
            val itemsArray =
                dataObj.optJSONArray("items")
                ?: dataObj.optJSONArray("list")
                ?: dataObj.optJSONArray("data")
                ?: dataObj.optJSONArray("movies")
                ?: dataObj.optJSONArray("results")
                // Fall back to the first category's items
                ?: dataObj.optJSONArray("categories")?.let { cats ->
                    if (cats.length() > 0) {
                        // Only the first category is read. Any other categories in the response
                        // are ignored.
                        val firstCat = cats.optJSONObject(0)
                        firstCat?.optJSONArray("movies")
                            ?: firstCat?.optJSONArray("items")
                            ?: firstCat?.optJSONArray("list")
                    } else null
                }
                ?: run { Log.w("TvSeeAllActivity", "No items array in latest response"); return results }

            Log.d("TvSeeAllActivity", "Latest page $currentPage: ${itemsArray.length()} raw items")

            // Client-side type filtering:
            // "Latest Series" -> only series, "Latest Ugandan" -> only movies, "More Ugandan" -> all
            val filterSeries = sectionTitle == "Latest Series"
            val filterMovies = sectionTitle == "Latest Ugandan"

            for (i in 0 until itemsArray.length()) {
                try {
                    val item = itemsArray.getJSONObject(i)

                    val genre = item.optString("genre", "").lowercase()
                    val isAdultByGenre = genre.contains("adult") || genre.contains("18+")
                    val isSafe = genre.contains("family", true) || genre.contains("animation", true) ||
                                 genre.contains("kids", true) || genre.contains("cartoon", true)

                    // Only a kids profile filters by genre here. The Kids tab just adds the URL
                    // flag.
                    if (isKids && !isSafe) continue
                    if (!allowAdult && isAdultByGenre) continue

                    // Detect if item is a series
                    val isSeries = item.optInt("subjectType", 1) == 2 ||
                                   item.optInt("isSeries", 0) == 1 ||
                                   item.optString("type") == "series"

                    // Filter by section type
                    if (filterSeries && !isSeries) continue
                    if (filterMovies && isSeries) continue
                    // "More Ugandan" -> no type filter, show everything

                    // Filter by global tab (Movie/TV Show) from the SeeAll screen tab
                    if (tabName == "Movie" && isSeries) continue
                    // The tab filter runs after the section filter. For example, "Latest Series"
                    // on the Movie tab yields no titles.
                    if (tabName == "TV Show" && !isSeries) continue

                    // Resolve cover URL
                    var cover = item.optJSONObject("cover")?.optString("url")?.takeIf { it.isNotBlank() }
                        ?: item.optString("coverUrl").takeIf { it.isNotBlank() }
                        ?: item.optString("cover")
                    if (cover.isNotBlank() && !cover.startsWith("http")) {
                        cover = "${SecurityUtils.getBaseUrl()}/$cover"
                    }

                    val releaseDate = item.optString("releaseDate", "")
                    // Takes the leading four characters of the release date: "2021-05-03" gives
                    // "2021". Shorter values give an empty year.
                    val year = if (releaseDate.length >= 4) releaseDate.substring(0, 4) else ""

                    // Unlike the catalog parser, these fallbacks (id, rating, vjName) apply only
                    // when the first key is absent. A present but empty subjectId stays empty.
                    results.add(Movie(
                        id = item.optString("subjectId", item.optString("id")),
                        title = item.optString("title").takeIf { it.isNotBlank() }
                            ?: item.optString("name"),
                        coverUrl = cover,
                        description = item.optString("description", ""),
                        year = year,
                        rating = item.optString("imdbRatingValue",
                            item.optString("rating", "")),
                        vjName = item.optString("vjName",
                            item.optString("vjname", "")),
                        genre = genre,
                        isSeries = isSeries,
                        backdropUrl = cover
                    ))
                } catch (e: Exception) {
                    // One bad item is logged and skipped without losing the rest of the page.
                    Log.e("TvSeeAllActivity", "Error parsing latest item", e)
                }
            }
        } catch (e: Exception) {
            Log.e("TvSeeAllActivity", "Fetch latest error", e)
        }
        return results
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any running load loop, so its results are never appended to
        // the destroyed screen.
        scope.cancel()
    }
}
