/*
 * Runs a search screen that starts by loading a first page of trending titles into one
 * RecyclerView, and fills in the text field, suggestion chips and category tabs. Typing swaps the
 * list to searchAdapter and, after a 500 ms pause, runs search(). search() shows local catalog
 * matches first, then fetches, filters and caches remote results. Clearing the field swaps back to
 * trendingAdapter. loadTrending shares trendingPage and isLoadingTrending with the scroll listener
 * to page forward. Recent queries are stored in shared preferences as one pipe-joined string, and
 * loadSearchHistory rebuilds them as chips after each save or clear.
 */
package com.rensavan.app

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * View fields are lateinit and only assigned in onViewCreated, so search, loadTrending and the
 * chip handlers must not run before it.
 */
class SearchFragment : Fragment() {

    private lateinit var etSearch: android.widget.EditText
    internal lateinit var layoutRecommendations: View
    lateinit var rvSearchResults: RecyclerView
    private lateinit var cgTrending: ChipGroup
    private lateinit var layoutRecentSearches: View
    private lateinit var cgRecentSearches: ChipGroup
    private lateinit var btnClearHistory: View
    private lateinit var tabsCategories: TabLayout
    lateinit var searchSpinner: View
    lateinit var searchLoadingContainer: View
    lateinit var tvSearchLoading: android.widget.TextView
    lateinit var searchEmptyContainer: View

    /**
     * Both adapters feed rvSearchResults, and whichever one is attached decides what the list
     * shows; both open the same detail screen on tap.
     */
    lateinit var searchAdapter: SeeAllAdapter
    lateinit var trendingAdapter: SeeAllAdapter

    internal val client = HttpClientProvider.client
    /**
     * The main dispatcher lets coroutine bodies touch views directly. SupervisorJob keeps one
     * failed child from cancelling the others, and onDestroyView cancels only the children, so the
     * scope stays usable.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Only one search coroutine is tracked, and each new trigger cancels the previous one; that
     * cancel is what turns the 500 ms delay into a debounce.
     */
    internal var searchJob: Job? = null
    /**
     * Set to true while the field holds text and to false when it is emptied.
     */
    internal var isSearching = false

    /**
     * One-based page counter for trending. A tab change resets it to 1 and the scroll listener
     * advances it.
     */
    internal var trendingPage = 1
    /**
     * Set before each trending launch and cleared in finally, so a failed load still re-enables
     * paging.
     */
    internal var isLoadingTrending = false
    /**
     * Holds no page parameter, because callers append "&page=N". It is rebuilt whenever a category
     * tab is selected.
     */
    internal var trendingBaseUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&sort=Hottest"
    /**
     * Holds the trimmed text from the most recent edit and is written by the text watcher.
     */
    internal var currentSearchQuery = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Init views
        etSearch = view.findViewById(R.id.et_search)
        layoutRecommendations = view.findViewById(R.id.layout_recommendations)
        rvSearchResults = view.findViewById(R.id.rv_search_results)
        cgTrending = view.findViewById(R.id.cg_trending)
        layoutRecentSearches = view.findViewById(R.id.layout_recent_searches)
        cgRecentSearches = view.findViewById(R.id.cg_recent_searches)
        btnClearHistory = view.findViewById(R.id.btn_clear_history)
        tabsCategories = view.findViewById(R.id.tabs_categories)
        searchSpinner = view.findViewById(R.id.search_spinner)
        searchLoadingContainer = view.findViewById(R.id.search_loading_container)
        tvSearchLoading = view.findViewById(R.id.tv_search_loading)
        searchEmptyContainer = view.findViewById(R.id.search_empty_container)
        // The back button hands control to the activity's back handling.
        view.findViewById<ImageView>(R.id.btn_back).setOnClickListener { activity?.onBackPressed() }

        // History clear handler
        btnClearHistory.setOnClickListener {
            clearSearchHistory()
        }

        // Load recent history
        loadSearchHistory()

        // Setup trending chips
        val popularSearches = listOf("Action", "Romance", "Comedy", "Drama", "Horror", "Sci-Fi")
        // These chips only fill the field. setText fires the text watcher, which switches to
        // searchAdapter and starts the debounced search.
        for (search in popularSearches) {
            val chip = Chip(requireContext())
            chip.text = search
            chip.isCheckable = false
            chip.chipBackgroundColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#333333"))
            chip.setTextColor(android.graphics.Color.WHITE)
            chip.setOnClickListener {
                etSearch.setText(search)
                // Puts the cursor at the end of the inserted text.
                etSearch.setSelection(search.length)
            }
            cgTrending.addView(chip)
        }

        // Setup category tabs
        val tabNames = listOf("Movie", "Series", "Anime", "Kids", "Ugandan", "Yoruba")
        for (name in tabNames) {
            tabsCategories.addTab(tabsCategories.newTab().setText(name))
        }

        // The listener is registered after the tabs are added, so the automatic selection of the
        // first tab does not load anything; the initial page comes from the call at the end of
        // onViewCreated. Reselecting the current tab does nothing.
        tabsCategories.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val pos = tab?.position ?: return
                // A tab position maps to a server tabId, and any position not listed falls back to
                // 0.
                val tabId = when (pos) {
                    0 -> 0 // Movie
                    1 -> 1 // Series
                    2 -> 6 // Anime
                    3 -> 12 // Kids
                    4 -> 1003 // Ugandan
                    5 -> 1004 // Yoruba
                    else -> 0
                }
                trendingBaseUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=$tabId&sort=Hottest"
                // The page is reset before loading, so the new category replaces the list through
                // updateMovies and later scrolls continue from page 2.
                trendingPage = 1
                loadTrending(trendingBaseUrl + "&page=$trendingPage")
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Adapters
        searchAdapter = SeeAllAdapter(mutableListOf()) { movie ->
            onMovieClicked(movie)
        }

        trendingAdapter = SeeAllAdapter(mutableListOf()) { movie ->
            onMovieClicked(movie)
        }

        // Setup RecyclerView
        rvSearchResults.layoutManager = LinearLayoutManager(requireContext())
        // Trending is shown until the user types.
        rvSearchResults.adapter = trendingAdapter

        // Infinite scroll for trending recommendations
        rvSearchResults.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                // Paging only starts on downward scrolls, with no trending load in flight and a
                // non-empty adapter.
                if (dy > 0 && !isLoadingTrending && recyclerView.adapter?.itemCount != 0) {
                    val layoutManager = recyclerView.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager
                    // If the layout manager is not a LinearLayoutManager the position falls back
                    // to 0, which passes the check below only when there are 4 or fewer items.
                    val lastVisible = layoutManager?.findLastVisibleItemPosition() ?: 0
                    val total = recyclerView.adapter?.itemCount ?: 0
                    // A new page is requested when the last visible row is within 4 of the end.
                    // For example, with 20 items, reaching position 16 requests the next page.
                    if (lastVisible >= total - 4) {
                        // The counter is incremented before the request, and loadTrending
                        // decrements it again if this load-more fails.
                        trendingPage++
                        loadTrending(trendingBaseUrl + "&page=$trendingPage", true)
                    }
                }
            }
        })

        // Runs a search with no debounce delay, for both the search button and the keyboard search
        // action. Cancelling first stops a pending debounced search from running afterwards.
        val performSearchNow: (String) -> Unit = { query ->
            searchJob?.cancel()
            searchJob = scope.launch { search(query) }
        }

        // Search button action
        view.findViewById<View>(R.id.btn_search_action).setOnClickListener {
            // Blank or whitespace-only input is ignored, and the keyboard stays open.
            val query = etSearch.text.toString().trim()
            if (query.isNotEmpty()) {
                // Hides the soft keyboard before searching.
                val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                imm?.hideSoftInputFromWindow(etSearch.windowToken, 0)
                performSearchNow(query)
            }
        }

        // This handles the keyboard search key the same way as the on-screen search button.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                val query = etSearch.text.toString().trim()
                if (query.isNotEmpty()) {
                    val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                    imm?.hideSoftInputFromWindow(etSearch.windowToken, 0)
                    performSearchNow(query)
                }
                // The search action is consumed even when the query is empty. Other IME actions
                // return false so their default handling runs.
                true
            } else {
                false
            }
        }

        // Listen for search text changes (Debouncing)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Fires after every edit, including the programmatic setText calls from the trending
            // and history chips.
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim() ?: ""
                currentSearchQuery = query
                // Any pending search is cancelled before branching, so emptying the field stops a
                // search that is still waiting on its delay.
                searchJob?.cancel()
                // An empty field restores the trending view and hides every loading and
                // empty-state indicator.
                if (query.isEmpty()) {
                    isSearching = false
                    searchAdapter.clearMovies()
                    rvSearchResults.adapter = trendingAdapter
                    searchSpinner.visibility = View.GONE
                    searchLoadingContainer.visibility = View.GONE
                    searchEmptyContainer.visibility = View.GONE

                    layoutRecommendations.visibility = View.VISIBLE
                    rvSearchResults.visibility = View.VISIBLE
                } else {
                    isSearching = true
                    layoutRecommendations.visibility = View.GONE
                    rvSearchResults.visibility = View.VISIBLE
                    // Switching adapters here means results appear in the same RecyclerView that
                    // showed trending.
                    rvSearchResults.adapter = searchAdapter

                    // Debounced query with 500ms delay
                    searchJob = scope.launch {
                        // Each keystroke restarts this timer through the cancel above, so only
                        // text left unchanged for 500 ms reaches search.
                        delay(500) // debouncing duration
                        search(query)
                    }
                }
            }
        })

        // Load trending movies initially
        loadTrending(trendingBaseUrl + "&page=$trendingPage")
    }

    /**
     * Sends each Movie field as a separate extra under a fixed key, so any new field the detail
     * screen needs requires another putExtra here.
     */
    private fun onMovieClicked(movie: Movie) {
        // Open the movie detail screen
        val intent = android.content.Intent(requireContext(), MovieDetailActivity::class.java).apply {
            putExtra("movie_id", movie.id)
            putExtra("movie_title", movie.title)
            putExtra("movie_cover", movie.coverUrl)
            putExtra("movie_desc", movie.description)
            putExtra("movie_year", movie.year)
            putExtra("movie_rating", movie.rating)
            putExtra("movie_vj", movie.vjName)
            putExtra("movie_premium", movie.isPremium)
            putExtra("movie_series", movie.isSeries)
        }
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the search and trending coroutines so they cannot touch the destroyed view; the
        // scope itself stays active for a recreated view.
        scope.coroutineContext.cancelChildren()
    }

    // Search History Persistence
    private fun loadSearchHistory() {
        // The saved string is split on "|" and blank pieces are dropped, so a missing key gives an
        // empty list and hides the section.
        val prefs = requireContext().getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)
        val saved = prefs.getString("recent_searches", "") ?: ""
        val list = saved.split("|").filter { it.isNotBlank() }
        if (list.isEmpty()) {
            layoutRecentSearches.visibility = View.GONE
        } else {
            layoutRecentSearches.visibility = View.VISIBLE
            // Old chips are removed before new ones are added, so repeated calls from
            // saveSearchQuery and clearSearchHistory do not duplicate them.
            cgRecentSearches.removeAllViews()
            for (q in list) {
                val chip = Chip(requireContext())
                chip.text = q
                chip.isCheckable = false
                chip.chipBackgroundColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#333333"))
                chip.setTextColor(android.graphics.Color.WHITE)
                // setText fires the text watcher synchronously, which swaps in searchAdapter and
                // starts a debounced search. The cancel that follows replaces that job with the
                // history search.
                chip.setOnClickListener {
                    etSearch.setText(q)
                    etSearch.setSelection(q.length)
                    val imm = requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                    imm?.hideSoftInputFromWindow(etSearch.windowToken, 0)
                    searchJob?.cancel()
                    searchJob = scope.launch { runHistorySearch(q) }
                }
                cgRecentSearches.addView(chip)
            }
        }
    }

    /**
     * Moves the query to the front, removes earlier entries equal to it ignoring case, and keeps
     * at most 10. Example: a new query with 10 already saved makes 11 entries, so the last one is
     * removed.
     */
    internal fun saveSearchQuery(query: String) {
        val prefs = requireContext().getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)
        val saved = prefs.getString("recent_searches", "") ?: ""
        val list = saved.split("|").filter { it.isNotBlank() }.toMutableList()
        list.removeAll { it.equals(query, ignoreCase = true) }
        list.add(0, query)
        if (list.size > 10) {
            list.removeAt(list.size - 1)
        }
        prefs.edit().putString("recent_searches", list.joinToString("|")).apply()
        // The chips are rebuilt right away, so the new entry shows without reopening the screen.
        loadSearchHistory()
    }

    private fun clearSearchHistory() {
        val prefs = requireContext().getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)
        // Removing the key makes loadSearchHistory read an empty list and hide the recent-searches
        // section.
        prefs.edit().remove("recent_searches").apply()
        loadSearchHistory()
    }

    /**
     * Runs in scope on the main dispatcher, and only the network read moves to IO.
     */
    internal suspend fun search(query: String) {
        val cleanQuery = query.trim().lowercase()
        // Queries shorter than 2 characters after trimming clear the results and stop; for
        // example, "a" returns here.
        if (cleanQuery.length < 2) {
            searchAdapter.clearMovies()
            searchSpinner.visibility = View.GONE
            searchLoadingContainer.visibility = View.GONE
            return
        }

        // Check local catalog cache
        val localMatches = GlobalCatalogManager.searchLocal(cleanQuery)
        // Cached local matches are shown at once. The remote results below still replace them
        // through updateMovies when they arrive.
        if (localMatches.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                searchSpinner.visibility = View.GONE
                searchLoadingContainer.visibility = View.GONE
                searchEmptyContainer.visibility = View.GONE
                searchAdapter.updateMovies(localMatches)
            }
        }

        try {
            // Mobile proxy search endpoint
            val searchUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=search&keyword=${android.net.Uri.encode(query)}"

            // The raw query is sent URL-encoded. Any network or read error becomes an empty body,
            // which makes JSONObject throw, so the outer catch shows the empty state.
            val bodyString = withContext(Dispatchers.IO) {
                try {
                    val request = Request.Builder()
                        .url(searchUrl)
                        .build()

                    // use closes the response once the body string has been read.
                    client.newCall(request).execute().use { response ->
                        response.body?.string() ?: ""
                    }
                } catch (e: Exception) {
                    ""
                }
            }

            val json = JSONObject(bodyString)
            val list = mutableListOf<Movie>()
            
            // Parse search results dynamically (support "list", "items", "movies", or first category list)
            var itemsArr: org.json.JSONArray? = null
            // Arrays are looked up under "list", then "items", then "movies". If none is found or
            // the one found is empty, the first category's "movies" array is used, and a response
            // with none of these yields no results.
            val dataObj = json.optJSONObject("data")
            if (dataObj != null) {
                itemsArr = dataObj.optJSONArray("list")
                if (itemsArr == null) itemsArr = dataObj.optJSONArray("items")
                if (itemsArr == null) itemsArr = dataObj.optJSONArray("movies")
                
                if (itemsArr == null || itemsArr.length() == 0) {
                    val cats = dataObj.optJSONArray("categories")
                    if (cats != null && cats.length() > 0) {
                        itemsArr = cats.getJSONObject(0).optJSONArray("movies")
                    }
                }
            }
            
            val finalArr = itemsArr ?: org.json.JSONArray()
            // If the fragment is detached, context is null and adult content falls back to not
            // allowed.
            val prefs = context?.getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)
            val allowAdultContent = prefs?.getBoolean("pref_allow_adult", false) ?: false
            
            for (i in 0 until finalArr.length()) {
                val obj = finalArr.getJSONObject(i)
                val rawTitle = obj.optString("title", "")
                val genre = obj.optString("genre", "")
                // The genre is matched ignoring case, so "adult" or "EROTIC" also count.
                val isAdult = genre.contains("Adult", true) || genre.contains("Erotic", true)

                // Titles containing "[Hindi]" in any case are always skipped.
                if (rawTitle.contains("[Hindi]", true)) continue
                if (!allowAdultContent && isAdult) continue

                val coverObj = obj.optJSONObject("cover")
                // When "cover" is an object, its "url" is used even if it is empty. Otherwise the
                // string fields "cover", "coverVerticalUrl" and "coverUrl" are tried in that
                // order.
                var coverUrl = coverObj?.optString("url") ?: obj.optString("cover", obj.optString("coverVerticalUrl", obj.optString("coverUrl", "")))
                // A relative path is prefixed with the base URL; for example, "img/a.jpg" becomes
                // the base URL plus "/img/a.jpg".
                if (coverUrl.isNotEmpty() && !coverUrl.startsWith("http")) {
                    coverUrl = "${SecurityUtils.getBaseUrl()}/$coverUrl"
                }
                // Entries without a cover URL are still listed, with a marker added to the title.
                val finalTitle = if (coverUrl.isEmpty()) "$rawTitle [EMPTY URL]" else rawTitle
                
                // The field "subject_type" is read only when "subjectType" is absent or not a
                // number.
                val subjectTypeInt = obj.optInt("subjectType", obj.optInt("subject_type", 0))
                // An item counts as a series if any one of these signals is present.
                val isSeriesBool = subjectTypeInt == 2 || 
                                   obj.optInt("isSeries", 0) == 1 ||
                                   obj.optInt("is_series", 0) == 1 ||
                                   obj.optInt("series_status", 0) > 0 ||
                                   obj.optString("type", "").contains("series", true) ||
                                   obj.optString("category", "").contains("series", true) ||
                                   obj.optString("subjectType", "") == "2"

                // The id prefers "subjectId". The year keeps the first four characters, so
                // "2021-05-03" becomes "2021", and the rating defaults to "0.0".
                list.add(
                    Movie(
                        id = obj.optString("subjectId", obj.optString("id", "")),
                        title = finalTitle,
                        coverUrl = coverUrl,
                        description = obj.optString("description", ""),
                        isPremium = obj.optInt("is_premium", 0) == 1,
                        vjName = obj.optString("vjname", ""),
                        rating = obj.optString("imdbRatingValue", obj.optString("score", "0.0")),
                        year = obj.optString("releaseDate", obj.optString("year", "")).take(4),
                        isSeries = isSeriesBool
                    )
                )
            }

            // Results are cached under the lowercased key even when the list is empty.
            GlobalCatalogManager.cacheSearch(cleanQuery, list)

            withContext(Dispatchers.Main) {
                searchSpinner.visibility = View.GONE
                searchLoadingContainer.visibility = View.GONE
                // Only searches that return results are saved to history, using the query as
                // passed in rather than its lowercased form.
                if (list.isEmpty()) {
                    searchEmptyContainer.visibility = View.VISIBLE
                } else {
                    searchEmptyContainer.visibility = View.GONE
                    saveSearchQuery(query)
                }
                // Replaces any local matches shown earlier.
                searchAdapter.updateMovies(list)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // On a parse or other failure, the empty state is shown and the current adapter
            // contents are left as they are.
            withContext(Dispatchers.Main) {
                searchSpinner.visibility = View.GONE
                searchLoadingContainer.visibility = View.GONE
                searchEmptyContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Replaces the trending list, or appends to it when isLoadMore is true. The flag is set before
     * the launch so the scroll listener cannot start a second load before this coroutine runs.
     */
    internal fun loadTrending(url: String, isLoadMore: Boolean = false) {
        isLoadingTrending = true
        scope.launch {
            try {
                val body = withContext(Dispatchers.IO) {
                    // Unlike search, this has no inner catch, so network errors go straight to the
                    // outer catch.
                    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        response.body?.string() ?: ""
                    }
                }
                val dataObj = JSONObject(body).optJSONObject("data")
                // "items" is preferred over "list", and missing data yields an empty page.
                val items = dataObj?.optJSONArray("items") ?: dataObj?.optJSONArray("list") ?: JSONArray()
                val movies = mutableListOf<Movie>()
                for (i in 0 until items.length()) {
                    val obj = items.getJSONObject(i)
                    // Parsing is simpler than in search: no title or adult filtering, the cover
                    // comes only from "coverUrl", and a series is detected only by subjectType 2.
                    movies.add(
                        Movie(
                            id = obj.optString("subjectId", obj.optString("id", "")),
                            title = obj.optString("title", ""),
                            coverUrl = obj.optString("coverUrl", ""),
                            description = obj.optString("description", ""),
                            isPremium = obj.optInt("is_premium", 0) == 1,
                            vjName = obj.optString("vjname", ""),
                            rating = obj.optString("imdbRatingValue", obj.optString("score", "0.0")),
                            year = obj.optString("releaseDate", obj.optString("year", "")).take(4),
                            isSeries = obj.optInt("subjectType", 0) == 2
                        )
                    )
                }
                // Load-more pages append, while first pages replace the current list.
                if (isLoadMore) {
                    trendingAdapter.addMovies(movies)
                } else {
                    trendingAdapter.updateMovies(movies)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed page is asked for again on the next scroll.
                if (isLoadMore) trendingPage--
            } finally {
                // Always cleared, so a failed or empty page does not block further paging.
                isLoadingTrending = false
            }
        }
    }
}
