/*
 * Runs the home screen: a three-column feed for the featured, movies, series, kids and anime tabs,
 * and a separate hero-plus-catalog grid for the Ugandan tab. Tab clicks reset paging state and
 * call loadContent, which launches loadFeed or loadUgandanCatalog on a main-thread scope; network
 * reads go through fetch, which switches to IO and caches first-page bodies by URL. loadFeed
 * renders the hero and opening rows and fills homeSectionQueue, which scroll listeners drain one
 * section at a time before appending "You May Like" pages. Busy flags stop a second request of the
 * same kind while one runs.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * Matches a search term either as an exact, case-sensitive substring or as a whole word within a
 * small edit distance. For example, "the batmn returns".fuzzyContains("batman") fails the
 * substring test, the term has 6 letters so 2 edits are allowed, and "batmn" is 1 edit away, so it
 * returns true.
 */
fun String.fuzzyContains(term: String): Boolean {
    if (this.contains(term)) return true
    // Terms shorter than 4 characters get no fuzzy fallback, so "cat" matches only where that
    // exact substring appears.
    if (term.length < 4) return false
    
    val words = this.split("\\s+".toRegex())
    // Terms of 4 or 5 characters tolerate one edit, longer terms two.
    val maxDist = if (term.length <= 5) 1 else 2
    
    for (word in words) {
        // A word whose length differs by more than the allowance can never be within that
        // distance, so the full distance computation is skipped for it.
        val lenDiff = Math.abs(word.length - term.length)
        if (lenDiff <= maxDist) {
            if (levenshtein(word, term) <= maxDist) return true
        }
    }
    return false
}

/**
 * Computes edit distance (insertions, deletions, substitutions) with a two-row dynamic table: cost
 * holds distances for the previous prefix of a, newCost for the current one. levenshtein("cat",
 * "cut") is 1, one substitution; an empty a returns b.length straight from the initial row.
 */
fun levenshtein(a: String, b: String): Int {
    var cost = IntArray(b.length + 1) { it }
    var newCost = IntArray(b.length + 1)
    for (i in 1..a.length) {
        newCost[0] = i
        for (j in 1..b.length) {
            val match = if (a[i - 1] == b[j - 1]) 0 else 1
            val costReplace = cost[j - 1] + match
            val costInsert = cost[j] + 1
            val costDelete = newCost[j - 1] + 1
            newCost[j] = minOf(costInsert, costDelete, costReplace)
        }
        // Swapping reuses both arrays instead of allocating; after the swap cost holds the row
        // just finished, which is why the result is read from cost.
        val swap = cost; cost = newCost; newCost = swap
    }
    return cost[b.length]
}

class HomeFragment : Fragment() {
    /**
     * The trailing slash lets paths such as mobile_proxy_v2.php be appended directly, and lets
     * resolveCoverUrl prefix relative cover paths.
     */
    internal val BASE_URL = SecurityUtils.getBaseUrl() + "/"
    private lateinit var loadingBar: View
    private lateinit var rvHome: RecyclerView
    private lateinit var rvUgandan: RecyclerView
    private lateinit var tabHome: TextView
    private lateinit var tabMovies: TextView
    private lateinit var tabSeries: TextView
    private lateinit var tabUgandan: TextView
    private lateinit var tabKids: TextView
    private lateinit var tabAnime: TextView
    private lateinit var hsvTabs: HorizontalScrollView
    private lateinit var topHeader: View
    private var tvSearchHint: TextView? = null
    private var featuredMovie: Movie? = null

    private val client = HttpClientProvider.client
    /**
     * Coroutines start on the main thread; the SupervisorJob keeps one failed launch from
     * cancelling its siblings. Cancelled in onDestroyView.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var isFiltersHidden = false
    private var filterAnimator: ViewPropertyAnimator? = null

    /**
     * One lazily loaded feed row: its URL is fetched for the first page, and filterKeyword, when
     * set, keeps only items whose titles contain it, ignoring case. isGridMode is set on the
     * single section loadFeed builds for an active genre filter.
     */
    internal data class SectionDef(
        val title: String, 
        val url: String, 
        val isGridMode: Boolean = false, 
        val filterKeyword: String? = null // Optional keyword for client-side filtering
    )

    /**
     * Card taps and watch taps both go to openDetail; onHeroChange mirrors the current hero title
     * into the search hint.
     */
    internal val homeFeedAdapter = HomeFeedAdapter(
        onMovieClick = { openDetail(it) },
        onWatchClick = { openDetail(it) },
        onListClick = { addToList(it) },
        onSeeAllClick = { t, u, f -> openSeeAll(t, u, f) },
        onHeroChange = { title ->
            tvSearchHint?.text = title
        },
        onCategoryClick = { genre ->
            if (genre == "All") {
                // Choosing "All" clears the genre filter and rebuilds the current tab's feed; any
                // other genre opens a See All screen instead of filtering in place.
                selectedMovieOrSeriesFilter = "All"
                loadContent()
            } else {
                // Only the series tab filters tabId 1; every other tab, featured included, filters
                // tabId 2. The genre is URL-encoded, so "Science Fiction" becomes
                // "Science+Fiction".
                val tabId = if (currentCategory == "series") "1" else "2"
                val encodedGenre = URLEncoder.encode(genre, "UTF-8")
                val seeAllUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=$tabId&genre=$encodedGenre&page=1"
                openSeeAll(genre, seeAllUrl)
            }
        }
    )

    /**
     * Shared hero callback that mirrors the current hero title into the search hint, as the home
     * feed's onHeroChange does.
     */
    private val heroChangeGlobalCallback: (String) -> Unit = { title -> tvSearchHint?.text = title }
    
    internal val ugandanHeroAdapter = TopHeroAdapter({ openDetail(it) }, { addToList(it) }, heroChangeGlobalCallback)
    
    internal val ugandanAdapter = UgandanAdapter(
        { openDetail(it) }, 
        { title, url -> openSeeAll(title, url) },
        { vj ->
            if (vj != "All") {
                val encodedVj = URLEncoder.encode(vj, "UTF-8")
                val seeAllUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=ug_catalog&vjname=$encodedVj&page=1"
                openSeeAll(vj, seeAllUrl)
            }
        }
    )
    /**
     * Labels handed to ugandanAdapter.setCatalog together with the carousels and the others list
     * each time the catalog renders.
     */
    internal val ugandanVjs = listOf("All", "VJ Junior", "VJ Emmy", "VJ Jingo", "VJ Ice P", "VJ Kevo", "VJ Uncle T")

    internal var currentCategory = "featured"
    private var selectedUgandanVj = "All"
    internal var selectedMovieOrSeriesFilter = "All"
    /**
     * Every Ugandan movie gathered from the latest pages and the catalog; cleared at the start of
     * each full catalog fetch.
     */
    private val allUgandanMovies = mutableListOf<Movie>()

    /**
     * Last successful Ugandan results. They survive tab switches and failed refetches, and
     * loadUgandanCatalog(skipFetch = true) re-renders straight from them.
     */
    internal var cachedUgandanLatest: List<Movie>? = null
    internal var cachedUgandanOthers: List<Movie>? = null
    internal var cachedUgandanCarousels: List<Triple<String, String, List<Movie>>>? = null
    
    /**
     * Shared page counter: filtered home paging and Ugandan latest paging both advance it, and
     * selectTab resets it to 1.
     */
    internal var currentPage = 1
    internal var isLoadingYouMayLike = false

    private var isUgandanSearching = false

    /**
     * Ugandan paging state: hasMorePages stops ug_latest paging once an empty page arrives; the
     * search fields track the live query, the last requested page, and whether another search page
     * may exist.
     */
    internal var isUgandanPaginating = false
    internal var hasMorePages = true
    internal var currentUgandanSearchQuery = ""
    internal var currentUgandanSearchPage = 1
    internal var hasMoreUgandanSearchPages = false
    internal var isFetchingUgandanSearch = false

    /**
     * Rows still to load for the current feed, consumed in order through homeSectionIndex;
     * isLoadingSection blocks a second concurrent section load, and youMayLikePage is the next
     * filtered "You May Like" page.
     */
    internal val homeSectionQueue = mutableListOf<SectionDef>()
    internal var homeSectionIndex = 0
    internal var isLoadingSection = false
    internal var isYouMayLikeAdded = false
    internal var youMayLikePage = 1

    /**
     * Response bodies keyed by full URL, filled and read by fetchRaw for first-page or unpaged
     * requests; it lives as long as the fragment instance.
     */
    private val memoryCache = mutableMapOf<String, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadingBar = view.findViewById(R.id.home_loading)
        rvHome = view.findViewById(R.id.rv_home_feed)
        rvUgandan = view.findViewById(R.id.rv_ugandan)
        topHeader = view.findViewById(R.id.top_header_container)
        tvSearchHint = view.findViewById(R.id.tv_search_hint)
        val offlineLayout = view.findViewById<View>(R.id.home_offline_layout)
        val btnRetryConnection = view.findViewById<View>(R.id.btn_retry_connection)
        val btnGoToDownloads = view.findViewById<View>(R.id.btn_go_to_downloads)
        // Retry hides the offline panel and reruns the load for whichever tab is current.
        btnRetryConnection.setOnClickListener {
            offlineLayout.visibility = View.GONE
            loadingBar.visibility = View.VISIBLE
            loadContent()
        }
        btnGoToDownloads.setOnClickListener {
            (activity as? MainActivity)?.openDownloads()
        }

        view.findViewById<View?>(R.id.btn_profile_top)?.setOnClickListener {
            (activity as? MainActivity)?.findViewById<View>(R.id.nav_btn_profile)?.performClick()
        }
        
        val btnSearchTop = view.findViewById<View?>(R.id.btn_search_top)
        val layoutSearchUgandan = view.findViewById<View?>(R.id.layout_search_ugandan)
        val etSearchUgandan = view.findViewById<EditText?>(R.id.et_search_ugandan)
        // Live Ugandan search: each distinct trimmed query clears the grid and starts paging at
        // page 1; clearing the query restores the cached catalog without refetching.
        etSearchUgandan?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim().orEmpty()
                // Ignores edits that trim to the same query, such as a trailing space, so results
                // are not cleared and refetched.
                if (query == currentUgandanSearchQuery) return
                currentUgandanSearchQuery = query
                // The next page call moves this to page 1
                currentUgandanSearchPage = 0
                // loadNextUgandanSearchPage fetches only while hasMoreUgandanSearchPages is true,
                // so it is reopened for every new non-empty query.
                isUgandanSearching = query.isNotEmpty()
                hasMoreUgandanSearchPages = query.isNotEmpty()
                ugandanAdapter.clear()
                if (query.isEmpty()) {
                    scope.launch { loadUgandanCatalog(skipFetch = true) }
                } else {
                    loadNextUgandanSearchPage()
                }
            }
        })

        // Start with a transparent header background
        topHeader.background.mutate().alpha = 0

        topHeader.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> }

        // Home feed grid: full-width rows span all 3 columns
        val homeLM = GridLayoutManager(requireContext(), 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val viewType = homeFeedAdapter.getItemViewType(position)
                    return when (viewType) {
                        HomeFeedAdapter.TYPE_HERO, 
                        HomeFeedAdapter.TYPE_SECTION, 
                        HomeFeedAdapter.TYPE_CATEGORIES -> 3 // Full span
                        else -> 1 // Standard grid
                    }
                }
            }
        }
        rvHome.layoutManager = homeLM
        // Adds the spacing decoration only when none is attached, so decorations cannot stack and
        // double the gaps.
        if (rvHome.itemDecorationCount == 0) {
            rvHome.addItemDecoration(GridSpacingDecoration(3, requireContext().resources.getDimensionPixelSize(R.dimen.grid_spacing)))
        }
        rvHome.adapter = homeFeedAdapter
        rvHome.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                checkHomeFeedViewport()
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkHomeFeedViewport()
                }
            }
        })

        // Setup Ugandan with ConcatAdapter
        val ugLayoutManager = GridLayoutManager(requireContext(), 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // ConcatAdapter positions run hero items first, so subtracting the hero count
                // gives ugandanAdapter's own position; with one hero item, position 5 asks
                // isFullSpan(4).
                override fun getSpanSize(position: Int): Int {
                    // The hero and the Ugandan rows span the full width. Every movie cell is one of 3 columns.
                    return if (position < ugandanHeroAdapter.itemCount || ugandanAdapter.isFullSpan(position - ugandanHeroAdapter.itemCount)) 3 else 1
                }
            }
        }
        rvUgandan.layoutManager = ugLayoutManager
        rvUgandan.addItemDecoration(GridSpacingDecoration(3, resources.getDimensionPixelSize(R.dimen.grid_spacing)))
        rvUgandan.adapter = ConcatAdapter(ugandanHeroAdapter, ugandanAdapter)
        rvUgandan.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Pages only when scrolling settles on the Ugandan tab and the last visible item
                // is within 4 of the end: with 40 items, showing index 36 loads more. An active
                // search pages search results, otherwise ug_latest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (currentCategory == "ugandan") {
                        (recyclerView.layoutManager as? GridLayoutManager)?.let { lm ->
                            if (lm.findLastVisibleItemPosition() >= lm.itemCount - 4) {
                                if (currentUgandanSearchQuery.isNotEmpty()) loadNextUgandanSearchPage()
                                else loadNextUgandanPage()
                            }
                        }
                    }
                }
            }
        })

        tabHome = view.findViewById(R.id.tab_home)
        tabMovies = view.findViewById(R.id.tab_movies)
        tabSeries = view.findViewById(R.id.tab_series)
        tabUgandan = view.findViewById(R.id.tab_ugandan)
        tabKids = view.findViewById(R.id.tab_kids)
        tabAnime = view.findViewById(R.id.tab_anime)
        hsvTabs = view.findViewById(R.id.hsv_tabs)
        // Navigation to custom search screen
        view.findViewById<View?>(R.id.btn_search_top)?.setOnClickListener {
            (activity as? MainActivity)?.openSearch()
        }

        // Switches tabs: returns early when the tab is already current, otherwise resets the genre
        // filter and paging, restyles every tab, shows the matching list and search controls, and
        // reloads.
        fun selectTab(tab: TextView, cat: String) {
            if (currentCategory == cat) return
            currentCategory = cat
            selectedMovieOrSeriesFilter = "All" // reset filter on switch
            currentPage = 1
            hasMorePages = true
            // Clearing the Ugandan grid here means that tab shows empty until loadUgandanCatalog
            // renders it again.
            ugandanAdapter.clear()

            val allTabs = listOf(tabHome, tabMovies, tabSeries, tabUgandan, tabKids, tabAnime)
            allTabs.forEach {
                it.setTextColor(requireContext().getColor(R.color.pica_muted))
                it.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tab_unselected)
            }
            
            tab.setTextColor(Color.WHITE)
            tab.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tab_active_cinevia)

            // Exactly one list is visible: the Ugandan tab uses rvUgandan, the other five tabs
            // rvHome.
            rvHome.isVisible = cat in listOf("featured", "movies", "series", "kids", "anime")
            rvUgandan.isVisible = cat == "ugandan"

            // Posted so tab and scroller widths are measured first. The scroll centres the tab:
            // with tab.left 800, tab width 200 and scroller width 1000, it scrolls to 800 - 500 +
            // 100 = 400.
            hsvTabs.post {
                val scrollTo = tab.left - hsvTabs.width / 2 + tab.width / 2
                hsvTabs.smoothScrollTo(scrollTo, 0)
            }
            
            // The Ugandan tab swaps the global search button for the inline Ugandan search box.
            if (cat == "ugandan") {
                btnSearchTop?.visibility = View.GONE
                layoutSearchUgandan?.visibility = View.VISIBLE
            } else {
                btnSearchTop?.visibility = View.VISIBLE
                layoutSearchUgandan?.visibility = View.GONE
            }
            
            // Reset Top Header container
            topHeader.background.mutate().alpha = 0

            loadContent()
        }

        tabHome.setOnClickListener { selectTab(tabHome, "featured") }
        tabMovies.setOnClickListener { selectTab(tabMovies, "movies") }
        tabSeries.setOnClickListener { selectTab(tabSeries, "series") }
        tabUgandan.setOnClickListener { selectTab(tabUgandan, "ugandan") }
        tabKids.setOnClickListener { selectTab(tabKids, "kids") }
        tabAnime.setOnClickListener { selectTab(tabAnime, "anime") }

        // currentCategory starts as "featured", so the first load is the featured feed.
        loadContent()
    }

    /**
     * Starts loading the current tab. The cache key only decides whether to show the loading bar
     * up front, since a first-page URL already in memoryCache answers at once. Anime has no key of
     * its own and shares the series one.
     */
    private fun loadContent() {
        val cacheKey = when (currentCategory) {
            "featured" -> "${BASE_URL}mobile_proxy_v2.php?action=home&tabId=2&page=1"
            "movies" -> "${BASE_URL}mobile_proxy_v2.php?action=filter&tabId=2&sort=Hottest&page=1"
            "series" -> "${BASE_URL}mobile_proxy_v2.php?action=filter&tabId=1&sort=Hottest&page=1"
            "ugandan" -> "${BASE_URL}mobile_proxy_v2.php?action=ug_catalog&vjname=All&page=1"
            "kids" -> "${BASE_URL}mobile_proxy_v2.php?action=kids&sort=Hottest&page=1"
            else -> "${BASE_URL}mobile_proxy_v2.php?action=filter&tabId=1&sort=Hottest&page=1"
        }
        if (!memoryCache.containsKey(cacheKey)) {
            loadingBar.visibility = View.VISIBLE
        }
        // Runs on the main dispatcher; any exception escaping loadFeed or loadUgandanCatalog, such
        // as a failed hero fetch or a non-JSON body, ends up here.
        scope.launch {
            try {
                when (currentCategory) {
                    "featured", "movies", "series", "kids", "anime" -> loadFeed(currentCategory)
                    "ugandan" -> {
                        loadUgandanCatalog()
                    }
                }
            } catch (e: Exception) {
                // Failure swaps the spinner for the offline panel, whose buttons retry or open
                // downloads.
                loadingBar.visibility = View.GONE
                view?.findViewById<View>(R.id.home_offline_layout)?.visibility = View.VISIBLE
                Toast.makeText(requireContext(), "Load failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Fetches the hero first, then the tab's rows, then queues the remaining sections for lazy loading
    private suspend fun loadFeed(category: String) {
        // Show loading state on main thread before network calls
        withContext(Dispatchers.Main) {
            // Runs the fragment's reset action on the main thread before any network call.
            LoadFeedResetAction(this@HomeFragment)()
            loadingBar.visibility = View.VISIBLE
        }
        // Only movies and series reach the generic hero branch below, where action becomes tabId=2
        // or tabId=1; the kids and featured values are not read there.
        val action = when (category) {
            "movies" -> "tabId=2"
            "series" -> "tabId=1"
            "kids"   -> "kids"
            else     -> "featured"
        }

        // 1. Hero
        val heroUrl = when (category) {
            "featured" -> "${BASE_URL}mobile_proxy_v2.php?action=featured"
            "kids"     -> "${BASE_URL}mobile_proxy_v2.php?action=kids&page=1"
            "anime"    -> "${BASE_URL}mobile_proxy_v2.php?action=filter&genre=Anime&page=1"
            else       -> "${BASE_URL}mobile_proxy_v2.php?action=home&$action&page=1"
        }
        // The hero response may nest items under data or keep them at the root. Up to 5 items
        // become hero pages and the first is kept as featuredMovie. A missing or empty items array
        // leaves the hero unchanged; a parse error propagates to loadContent.
        fetch(heroUrl).let { body ->
            val json = JSONObject(body)
            val dataObj = json.optJSONObject("data") ?: json
            val arr = dataObj.optJSONArray("items")
            if (arr != null && arr.length() > 0) {
                val heroList = mutableListOf<Movie>()
                val limit = minOf(arr.length(), 5)
                for (i in 0 until limit) {
                    heroList.add(parseMovie(arr.getJSONObject(i)))
                }
                if (heroList.isNotEmpty()) {
                    featuredMovie = heroList[0]
                    withContext(Dispatchers.Main) {
                        homeFeedAdapter.updateHero(heroList)
                    }
                }
            }
        }

        val base = "${BASE_URL}mobile_proxy_v2.php"
        val sectionsToFetch = mutableListOf<SectionDef>()

        when (category) {
            "featured" -> {
                // 2. Continue Watching from local database
                val cwMovies = mutableListOf<Movie>()
                try {
                    // Continue Watching reads local history for the active profile, adult or kids,
                    // on the IO dispatcher; any failure is logged and leaves the row empty instead
                    // of failing the feed.
                    val profileType = if (UserProfileManager.isTvKidsProfile(requireContext())) "kids" else "adult"
                    val dao = AppDatabase.getDatabase(requireContext()).appDao()
                    
                    val localHistories = withContext(Dispatchers.IO) {
                        loadFeedHistories(dao, profileType)
                    }

                    // Series history IDs carry an episode suffix after the last underscore, so
                    // "abc_3" and "abc_4" both group under "abc" and the show appears once.
                    val groupedById = localHistories.groupBy { 
                        if (it.isSeries) it.movieId.substringBeforeLast("_") else it.movieId 
                    }

                    // groupBy never yields an empty group, so maxByOrNull always finds an entry.
                    // The newest entry per title is kept, titles are ordered newest first, and at
                    // most 10 are considered.
                    val latestEntries = groupedById.values
                        .map { entries -> entries.maxByOrNull { it.timestamp }!! }
                        .sortedByDescending { it.timestamp }
                        .take(10)

                    for (h in latestEntries) {
                        // Only partly watched items qualify: progress above zero and below 95%.
                        // With duration 600000 and progress 570000 the ratio is exactly 0.95, so
                        // it is dropped; a duration of 0 gives 0.0 and keeps any started item.
                        val percentage = if (h.duration > 0L) h.progress.toDouble() / h.duration else 0.0
                        if (h.progress > 0L && percentage < 0.95) {
                            val cleanId = if (h.isSeries) h.movieId.substringBeforeLast("_") else h.movieId
                            // The episode comes from the ID suffix, "abc_3" giving 3; a missing or
                            // non-numeric suffix defaults to 1, as do movies. The title is cut at
                            // " - Ep ", so "Show - Ep 3" shows as "Show".
                            val epNum = if (h.isSeries) h.movieId.substringAfterLast("_").toIntOrNull() ?: 1 else 1
                            val cleanTitle = if (h.isSeries) h.title.substringBefore(" - Ep ") else h.title
                            // Genre "History" is the marker openDetail uses to send these cards
                            // straight to the player.
                            cwMovies.add(Movie(
                                id = cleanId,
                                title = cleanTitle,
                                coverUrl = h.coverUrl,
                                genre = "History",
                                isSeries = h.isSeries,
                                watchProgress = h.progress,
                                watchDuration = h.duration,
                                episode = epNum
                            ))
                        }
                    }
                } catch (e: Exception) { 
                    Log.e("PicaHome", "CW error: ${e.message}") 
                }

                withContext(Dispatchers.Main) {
                    homeFeedAdapter.setContinueWatching(cwMovies)
                }
                homeFeedAdapter.setCategories(listOf("All", "Action", "Comedy", "Thriller", "Sci-Fi", "Romance", "Horror"))

                // 3. Movie and series rows
                val (movRes, serRes) = coroutineScope {
                    // Both home rows are fetched concurrently; coroutineScope waits for both, and
                    // if either fails the other is cancelled and the error propagates to
                    // loadContent.
                    val movDeferred = async { fetch("$base?action=home&tabId=2&page=1") }
                    val serDeferred = async { fetch("$base?action=home&tabId=1&page=1") }
                    movDeferred.await() to serDeferred.await()
                }

                // A response without a data object yields an empty JSONObject, so extractItems
                // returns an empty list for that row.
                val movData = JSONObject(movRes).optJSONObject("data") ?: JSONObject()
                val serData = JSONObject(serRes).optJSONObject("data") ?: JSONObject()
                val movM = extractItems(movData)
                val serM = extractItems(serData)

                withContext(Dispatchers.Main) {
                    // Hands both row lists and the proxy base URL to the section-adding action on
                    // the main thread.
                    LoadFeedAddSectionsAction(this@HomeFragment, movM, base, serM)()
                }

                // Queue remaining sections for infinite scroll loading
                val addSections = listOf(
                    SectionDef("Action Movies", "$base?action=filter&tabId=2&genre=Action&page=1"),
                    SectionDef("Horror Movies", "$base?action=filter&tabId=2&genre=Horror&page=1"),
                    SectionDef("K-Drama", "$base?action=filter&tabId=1&genre=Drama&page=1"),
                    SectionDef("Animation", "$base?action=filter&tabId=2&genre=Animation&page=1"),
                    SectionDef("Kids", "$base?action=kids&page=1")
                )
                sectionsToFetch.addAll(addSections)
            }
            "movies" -> {
                withContext(Dispatchers.Main) {
                    homeFeedAdapter.setContinueWatching(emptyList())
                    homeFeedAdapter.setCategories(listOf("All", "Action", "Adventure", "Comedy", "Horror", "Romance", "Sci-Fi", "Thriller"))
                }
                
                // With a genre filter set, the queue holds a single grid section for that genre,
                // which loadNextHomeSection then pages; otherwise fixed genre rows are queued, the
                // Sci-Fi one using the pre-encoded genre Science+Fiction.
                if (selectedMovieOrSeriesFilter != "All") {
                    val encodedGenre = URLEncoder.encode(selectedMovieOrSeriesFilter, "UTF-8")
                    val filteredSectionUrl = "$base?action=filter&tabId=2&genre=$encodedGenre&page=1"
                    sectionsToFetch.add(SectionDef("Filtered: $selectedMovieOrSeriesFilter", filteredSectionUrl, isGridMode = true))
                } else {
                    val addSections = listOf(
                        SectionDef("Trending Movies", "$base?action=filter&tabId=2&sort=Hottest&page=1"),
                        SectionDef("Action", "$base?action=filter&tabId=2&genre=Action&page=1"),
                        SectionDef("Comedy", "$base?action=filter&tabId=2&genre=Comedy&page=1"),
                        SectionDef("Thriller", "$base?action=filter&tabId=2&genre=Thriller&page=1"),
                        SectionDef("Sci-Fi", "$base?action=filter&tabId=2&genre=Science+Fiction&page=1"),
                        SectionDef("Romance", "$base?action=filter&tabId=2&genre=Romance&page=1"),
                        SectionDef("Horror", "$base?action=filter&tabId=2&genre=Horror&page=1")
                    )
                    sectionsToFetch.addAll(addSections)
                }
            }
            "series" -> {
                withContext(Dispatchers.Main) {
                    homeFeedAdapter.setContinueWatching(emptyList())
                    homeFeedAdapter.setCategories(listOf("All", "Drama", "Thriller", "Animation", "Mystery", "Family", "Crime"))
                }

                if (selectedMovieOrSeriesFilter != "All") {
                    val encodedGenre = URLEncoder.encode(selectedMovieOrSeriesFilter, "UTF-8")
                    val filteredSectionUrl = "$base?action=filter&tabId=1&genre=$encodedGenre&page=1"
                    sectionsToFetch.add(SectionDef("Filtered: $selectedMovieOrSeriesFilter", filteredSectionUrl, isGridMode = true))
                } else {
                    val addSections = listOf(
                        SectionDef("Trending TV", "$base?action=filter&tabId=1&sort=Hottest&page=1"),
                        SectionDef("Classic Series", "$base?action=filter&tabId=1&sort=Rating&page=1"),
                        SectionDef("K-Drama", "$base?action=filter&tabId=1&genre=Drama&page=1"),
                        SectionDef("Crime", "$base?action=filter&tabId=1&genre=Crime&page=1"),
                        SectionDef("Animation", "$base?action=filter&tabId=1&genre=Animation&page=1")
                    )
                    sectionsToFetch.addAll(addSections)
                }
            }
            "kids" -> {
                withContext(Dispatchers.Main) {
                    homeFeedAdapter.setContinueWatching(emptyList())
                    homeFeedAdapter.setCategories(listOf("All", "Adventure", "Animation", "Comedy", "Family"))
                }

                val addSections = listOf(
                    SectionDef("Popular Kids", "$base?action=kids&sort=Hottest&page=1"),
                    SectionDef("Animation", "$base?action=filter&tabId=2&genre=Animation&page=1"),
                    SectionDef("Family", "$base?action=filter&tabId=2&genre=Family&page=1")
                )
                sectionsToFetch.addAll(addSections)
            }
            "anime" -> {
                withContext(Dispatchers.Main) {
                    homeFeedAdapter.setContinueWatching(emptyList())
                    homeFeedAdapter.setCategories(listOf("All", "Action", "Adventure", "Drama", "Fantasy", "Horror", "Sci-Fi", "Shounen"))
                }

                // The Dubbed row keeps only titles containing "[English]"; anime is outside the
                // tabs where parseMovieList drops language-tagged titles, so such tags survive for
                // this filter.
                val addSections = listOf(
                    SectionDef("Dubbed", "$base?action=filter&genre=Anime&sort=Hottest&page=1", filterKeyword = "[English]"),
                    SectionDef("Popular Anime", "$base?action=filter&genre=Anime&sort=Rating&page=1"),
                    SectionDef("Anime Series", "$base?action=filter&tabId=1&genre=Anime&page=1"),
                    SectionDef("Anime Movies", "$base?action=filter&tabId=2&genre=Anime&page=1")
                )
                sectionsToFetch.addAll(addSections)
            }
        }
        // Publishing the queue on the main thread restarts lazy loading for this tab: index 0, and
        // filtered "You May Like" paging resumes at page 2.
        withContext(Dispatchers.Main) {
            homeSectionQueue.clear()
            homeSectionQueue.addAll(sectionsToFetch)
            homeSectionIndex = 0
            youMayLikePage = 2
            isYouMayLikeAdded = false

            loadingBar.visibility = View.GONE

            // Check if user is already scrolled over initial items to trigger next section loading instantly
            loadNextHomeSection()
            // loadNextHomeSection starts the first queued row; while it runs this check returns at
            // once, and the section's finally block checks again, chaining loads until the screen
            // is filled.
            checkHomeFeedViewport()
        }
    }

    /**
     * Loads the next piece of the feed, one at a time under isLoadingSection. With a genre filter
     * active and the first section loaded, it pages that section; otherwise it loads the next
     * queued section; once the queue is exhausted it hands off to You May Like near the bottom.
     */
    internal fun loadNextHomeSection() {
        if (isLoadingSection) return

        // A genre filter is active: page through the filtered grid
        if (selectedMovieOrSeriesFilter != "All" && homeSectionIndex > 0) {
            // The flag is set before launching so a scroll callback arriving meanwhile cannot
            // start a duplicate page.
            isLoadingSection = true
            scope.launch {
                try {
                    val section = homeSectionQueue.first()
                    val nextPage = currentPage + 1
                    // Rewrites the first-page URL to the next page: with currentPage 1 the request
                    // asks for &page=2. currentPage advances only when that page has items, so an
                    // empty page is asked for again on the next trigger.
                    val responseBody = fetch(section.url.replace("&page=1", "&page=$nextPage"))
                    val json = JSONObject(responseBody)
                    val items = extractItems(json.optJSONObject("data") ?: json)
                    if (items.isNotEmpty()) {
                        currentPage = nextPage
                        homeFeedAdapter.addSection(section.title, section.url, items)
                    }
                } catch (e: Exception) {
                    Log.e("PicaHome", "Filtered page load failed: ${e.message}")
                } finally {
                    isLoadingSection = false
                }
            }
            return
        }

        // Normal path: the section's first page is fetched, narrowed by filterKeyword if set, and
        // appended even when the list comes back empty.
        if (homeSectionIndex < homeSectionQueue.size) {
            val section = homeSectionQueue[homeSectionIndex]
            isLoadingSection = true
            scope.launch {
                try {
                    val responseBody = fetch(section.url)
                    val json = JSONObject(responseBody)
                    var items = extractItems(json.optJSONObject("data") ?: json)
                    section.filterKeyword?.let { keyword ->
                        items = items.filter { it.title.contains(keyword, ignoreCase = true) }
                    }
                    homeFeedAdapter.addSection(section.title, section.url, items)
                } catch (e: Exception) {
                    Log.e("PicaHome", "Section load failed: ${e.message}")
                } finally {
                    // The index advances in finally, so a failing section is skipped rather than
                    // retried, and the viewport check then decides whether to load the next one.
                    homeSectionIndex++
                    isLoadingSection = false
                    checkHomeFeedViewport()
                }
            }
            return
        }

        // Queue finished: keep loading "You May Like" pages near the bottom
        if (currentCategory != "ugandan" && homeSectionIndex >= homeSectionQueue.size) {
            // GridLayoutManager extends LinearLayoutManager, so the cast succeeds for rvHome; more
            // than 3 items with the last visible within 4 of the end triggers You May Like.
            val lm = rvHome.layoutManager as? LinearLayoutManager
            val lastVisible = lm?.findLastVisibleItemPosition() ?: 0
            val totalCount = lm?.itemCount ?: 0
            if (totalCount > 3 && lastVisible >= totalCount - 4) {
                loadYouMayLikeInfinite()
            }
        }
    }

    /**
     * Appends another "You May Like" row, guarded by isLoadingYouMayLike. With a genre filter it
     * pages that genre directly; otherwise it delegates to loadYouMayLikePage.
     */
    private fun loadYouMayLikeInfinite() {
        if (isLoadingYouMayLike) return
        isLoadingYouMayLike = true
        
        scope.launch {
            val genreFilter = selectedMovieOrSeriesFilter
            // A genre filter pages through that genre here. Otherwise the You May Like pages load.
            if (genreFilter != "All") {
                val encodedGenre = URLEncoder.encode(genreFilter, "UTF-8")
                // Filtered pages use the same tabId rule as the category chips, tabId 1 only on
                // the series tab, and the current youMayLikePage.
                val tabId = if (currentCategory == "series") "1" else "2"
                val url = "${BASE_URL}mobile_proxy_v2.php?action=filter&tabId=$tabId&genre=$encodedGenre&page=$youMayLikePage"
                
                try {
                    val responseBody = fetch(url)
                    val json = JSONObject(responseBody)
                    val items = extractItems(json.optJSONObject("data") ?: json)
                    
                    // An empty page wraps the counter to 1 so the next trigger starts the genre
                    // over; a filled one advances it. The row is added with whatever came back.
                    if (items.isEmpty()) {
                        youMayLikePage = 1 // Loop back or reset
                    } else {
                        youMayLikePage++ // Increment pointer for next batch
                    }
                    
                    withContext(Dispatchers.Main) {
                        // Add this section back as another section header
                        homeFeedAdapter.addSection("You May Like", url, items)
                    }
                } catch (e: Exception) {
                    Log.e("PicaHome", "You May Like Load Failed: ${e.message}")
                } finally {
                    isLoadingYouMayLike = false
                    // Continue scroll trigger
                    checkHomeFeedViewport()
                }
            } else {
                loadYouMayLikePage()
            }
        }
    }

    /**
     * Decides from the scroll position what to load next; does nothing while a section or You May
     * Like load is running, or when the layout manager is not linear.
     */
    internal fun checkHomeFeedViewport() {
        if (isLoadingSection || isLoadingYouMayLike) return
        
        val lm = rvHome.layoutManager as? LinearLayoutManager ?: return
        val lastVisible = lm.findLastVisibleItemPosition()
        val totalItemCount = lm.itemCount

        // While queued sections remain, loading starts when the last visible item is within 3 of
        // the end or the list is empty: with 20 items, last visible index 17 triggers it.
        if (homeSectionIndex < homeSectionQueue.size) {
            // If the last visible item is within 3 positions of the end
            if (lastVisible >= totalItemCount - 3 || totalItemCount == 0) {
                loadNextHomeSection()
            }
        } else if (currentCategory != "ugandan") {
            // The Ugandan tab is excluded here; its own scroll listener does the paging.
            if (totalItemCount > 3 && lastVisible >= totalItemCount - 4) {
                loadYouMayLikeInfinite()
            }
        }
    }

    /**
     * Fills the Ugandan tab from two endpoints, ug_latest for the hero and ug_catalog for VJ
     * carousels and the rest. Each fetch fails on its own and overwrites its cache only on
     * success, so a failure keeps the last good data. With skipFetch true it only re-renders from
     * the caches.
     */
    internal suspend fun loadUgandanCatalog(skipFetch: Boolean = false) {
        if (!skipFetch) {
            allUgandanMovies.clear()

            // Panel 1: ug_latest — first page of latest movies
            try {
                val latestBody = fetch("${BASE_URL}mobile_proxy_v2.php?action=ug_latest&page=1")
                val latestRoot = JSONObject(latestBody)
                val latestData = latestRoot.optJSONObject("data") ?: latestRoot
                val latestArr = latestData.optJSONArray("items")
                if (latestArr != null && latestArr.length() > 0) {
                    val latestItems = parseMovieList(latestArr)
                    cachedUgandanLatest = latestItems
                    allUgandanMovies.addAll(latestItems)
                }
            } catch (e: Exception) {
                Log.e("PicaUgandan", "ug_latest load failed: ${e.message}")
            }

            // Panels 2 & 3 & Grid: ug_catalog — fetched once and parsed locally
            try {
                val catalogBody = fetch("${BASE_URL}mobile_proxy_v2.php?action=ug_catalog")
                val catalogObj = JSONObject(catalogBody)
                // Only a response whose code field is 0 is used; a missing code counts as 1 and
                // the catalog is skipped.
                if (catalogObj.optInt("code", 1) == 0) {
                    val dataObj = catalogObj.optJSONObject("data")
                    val cats = dataObj?.optJSONArray("categories")
                    if (cats != null) {
                        // Carousel order: a VJ found in this list gets a carousel in list order;
                        // any other category goes into others.
                        val priorityVjs = listOf("junior", "emmy", "jingo", "ice p", "kevo", "uncle t", "uganda rensavan")
                        val vjMap = LinkedHashMap<String, MutableList<Movie>>()

                        for (i in 0 until cats.length()) {
                            val catObj = cats.getJSONObject(i)
                            val name = catObj.optString("name", "")
                            if (name.isBlank()) continue

                            // Category names map to a display name by the first key they contain,
                            // ignoring case, so "Vj Emmy Uganda" becomes "VJ Emmy"; names with no
                            // match are kept as they are.
                            val displayName = mapOf(
                                "junior" to "VJ Junior", "emmy" to "VJ Emmy",
                                "jingo" to "VJ Jingo", "ice p" to "VJ Ice P",
                                "kevo" to "VJ Kevo", "uncle t" to "VJ Uncle T"
                            ).entries.firstOrNull { name.contains(it.key, ignoreCase = true) }?.value ?: name

                            val movies = parseMovieList(catObj.optJSONArray("movies"))
                            // Categories with no parsable movies are dropped; several categories
                            // mapping to one display name are merged in arrival order.
                            if (movies.isEmpty()) continue

                            allUgandanMovies.addAll(movies)
                            vjMap.getOrPut(displayName) { mutableListOf() }.addAll(movies)
                        }

                        // Build carousels (priority VJs) and others bucket
                        val carousels = mutableListOf<Triple<String, String, List<Movie>>>()
                        val others = mutableListOf<Movie>()

                        // Matches a display name against the list with or without a "VJ " prefix,
                        // ignoring case: "VJ Emmy" gives index 1, unknown names -1.
                        fun priorityIdx(vjName: String) = priorityVjs.indexOfFirst { s ->
                            vjName.equals(s, ignoreCase = true) || vjName.equals("VJ $s", ignoreCase = true)
                        }

                        // Priority VJs sort by their list index and come first; non-priority names
                        // compare equal, and Kotlin's stable sort keeps their arrival order.
                        vjMap.keys.sortedWith(Comparator { a, b ->
                            val ia = priorityIdx(a); val ib = priorityIdx(b)
                            when {
                                ia != -1 && ib != -1 -> ia.compareTo(ib)
                                ia != -1 -> -1
                                ib != -1 -> 1
                                else -> 0
                            }
                        }).forEach { displayVj ->
                            val movies = vjMap[displayVj] ?: return@forEach
                            // Priority VJs become carousels whose See All URL carries the encoded
                            // name, "VJ Ice P" becoming vjname=VJ+Ice+P; the rest feed the others
                            // grid.
                            if (priorityIdx(displayVj) != -1) {
                                val encoded = URLEncoder.encode(displayVj, "UTF-8")
                                carousels.add(Triple(displayVj, "${BASE_URL}mobile_proxy_v2.php?action=ug_catalog&vjname=$encoded", movies.toList()))
                            } else {
                                others.addAll(movies)
                            }
                        }
                        // Year is a string, so this orders lexically: four-digit years sort newest
                        // first and empty years last.
                        others.sortByDescending { it.year }

                        cachedUgandanCarousels = carousels
                        cachedUgandanOthers = others
                    }
                }
            } catch (e: Exception) {
                Log.e("PicaUgandan", "ug_catalog failed: ${e.message}")
            }
        }

        // The hero takes the first 5 latest movies; missing caches render as empty lists.
        withContext(Dispatchers.Main) {
            loadingBar.visibility = View.GONE
            ugandanHeroAdapter.updateHero(cachedUgandanLatest.orEmpty().take(5))
            ugandanAdapter.setCatalog(ugandanVjs, cachedUgandanCarousels.orEmpty(), cachedUgandanOthers.orEmpty())
        }
    }

    /**
     * Fetches the next search page for the live query on the IO dispatcher; guarded by
     * isFetchingUgandanSearch, and a no-op once an empty page has been seen or the query is empty.
     */
    private fun loadNextUgandanSearchPage() {
        if (isFetchingUgandanSearch || !hasMoreUgandanSearchPages || currentUgandanSearchQuery.isEmpty()) return
        isFetchingUgandanSearch = true
        // Incremented before launching, so a query reset to page 0 fetches page 1 first.
        currentUgandanSearchPage++
        scope.launch(Dispatchers.IO) {
            val encodedQuery = URLEncoder.encode(currentUgandanSearchQuery, "UTF-8")
            val url = "${BASE_URL}mobile_proxy_v2.php?action=search&query=$encodedQuery&page=$currentUgandanSearchPage"
            try {
                val body = fetch(url)
                val json = JSONObject(body)
                // Search results arrive as an array under data or items; neither present gives an
                // empty array.
                val items = json.optJSONArray("data") ?: json.optJSONArray("items") ?: JSONArray()
                val searchHits = parseMovieList(items)
                withContext(Dispatchers.Main) {
                    ugandanAdapter.addMovies(searchHits)
                    // Adapter and flags are updated on the main thread; an empty page ends paging
                    // for this query.
                    hasMoreUgandanSearchPages = searchHits.isNotEmpty() && items.length() != 0
                    isFetchingUgandanSearch = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { isFetchingUgandanSearch = false }
            }
        }
    }

    /**
     * Appends the next ug_latest page to the Ugandan grid using the shared currentPage; an empty
     * page sets hasMorePages false until selectTab resets it.
     */
    private fun loadNextUgandanPage() {
        if (isUgandanPaginating || currentCategory != "ugandan" || !hasMorePages) return
        isUgandanPaginating = true
        scope.launch {
            try {
                val nextPage = currentPage + 1
                val body = fetch("${BASE_URL}mobile_proxy_v2.php?action=ug_latest&page=$nextPage")
                val json = JSONObject(body)
                val items = parseMovieList((json.optJSONObject("data") ?: json).optJSONArray("items"))
                if (items.isEmpty()) {
                    hasMorePages = false
                } else {
                    currentPage = nextPage
                    allUgandanMovies.addAll(items)
                    ugandanAdapter.addMovies(items)
                }
            } catch (e: Exception) {
                Log.e("PicaUgandan", "ug page load failed: ${e.message}")
            } finally {
                isUgandanPaginating = false
            }
        }
    }

    /**
     * Network reads go through here so the blocking OkHttp call runs on the IO dispatcher.
     */
    private suspend fun fetch(url: String): String = withContext(Dispatchers.IO) {
        fetchRaw(url)
    }

    /**
     * Blocking fetch with a first-page memory cache. URLs without a page parameter, or containing
     * page=1, are answered from memoryCache and stored there after success. A non-2xx status, or a
     * body whose first non-space character is not {, throws IOException and nothing is cached.
     */
    internal suspend fun fetchRaw(url: String): String {
        if (!url.contains("page=") || url.contains("page=1")) {
            memoryCache[url]?.let { return it }
        }
        val req = Request.Builder()
            .url(url)
            .build()
        val resp = client.newCall(req).execute()
        // A missing body reads as "{}", which passes the JSON check below.
        val bodyStr = resp.body?.string() ?: "{}"
        if (!resp.isSuccessful) throw IOException("Unexpected code $resp")
        val trimmed = bodyStr.trimStart()
        if (!trimmed.startsWith("{")) throw IOException("Invalid JSON response")
        if (!url.contains("page=") || url.contains("page=1")) {
            memoryCache[url] = bodyStr
        }
        return bodyStr
    }

    /**
     * Used only on the movies tab, through extractItems: drops anything whose genre mentions
     * Drama, or whose title or description mentions Nollywood or Nigerian, ignoring case.
     */
    private fun filterDramaAndNollywood(movies: List<Movie>): List<Movie> {
        return movies.filter { m ->
            !m.genre.contains("Drama", true) && 
            !m.title.contains("Nollywood", true) &&
            !m.title.contains("Nigerian", true) &&
            !m.description.contains("Nollywood", true) &&
            !m.description.contains("Nigerian", true)
        }
    }

    /**
     * Finds the movie array in a response that may use several shapes. The first non-empty array
     * among items, data, list, movies and results wins; failing that, the movies, items or list
     * arrays of every entry in categories are concatenated. Nothing found gives an empty list.
     */
    internal fun extractItems(data: JSONObject): List<Movie> {
        val keys = listOf("items", "data", "list", "movies", "results")
        for (key in keys) {
            val arr = data.optJSONArray(key)
            if (arr != null && arr.length() > 0) {
                val list = parseMovieList(arr)
                return if (currentCategory == "movies") filterDramaAndNollywood(list) else list
            }
        }
        val cats = data.optJSONArray("categories")
        if (cats != null && cats.length() > 0) {
            val collected = mutableListOf<Movie>()
            for (i in 0 until cats.length()) {
                val arr = cats.optJSONObject(i)?.let { it.optJSONArray("movies") ?: it.optJSONArray("items") ?: it.optJSONArray("list") }
                if (arr != null && arr.length() > 0) collected.addAll(parseMovieList(arr))
            }
            if (collected.isNotEmpty()) return if (currentCategory == "movies") filterDramaAndNollywood(collected) else collected
        }
        return emptyList()
    }

    /**
     * Absolute URLs, https included, pass through; relative paths get BASE_URL in front, so
     * "img/a.jpg" becomes BASE_URL + "img/a.jpg". Blank stays blank.
     */
    private fun resolveCoverUrl(raw: String): String {
        if (raw.isBlank()) return ""
        return if (raw.startsWith("http")) raw else "$BASE_URL$raw"
    }

    /**
     * Turns a JSON array into movies, dropping entries by tab and profile rules: on featured,
     * movies and series, titles with a bracketed non-English language tag; adult or erotic genres
     * unless pref_allow_adult is on; and entries parseMovie throws on.
     */
    internal fun parseMovieList(arr: JSONArray?): List<Movie> {
        if (arr == null) return emptyList()
        val isAdultUnlocked = context?.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)?.getBoolean("pref_allow_adult", false) ?: false
        return (0 until arr.length()).mapNotNull { i ->
            with(arr.getJSONObject(i)) {
                val title = optString("title", "")
                val isAdult = optString("genre", "").let { it.contains("Adult", true) || it.contains("Erotic", true) }
                // Each bracket group is checked: "Film [Hindi]" is tagged, while "Film [Hindi +
                // English]" is not, since any group mentioning English is exempt.
                val bracketRegexHome = Regex("\\[([^\\]]+)\\]")
                
                var hasLanguageTag = false
                for (match in bracketRegexHome.findAll(title)) {
                    val lowerBracket = match.groupValues[1].lowercase()
                    val blockedKeywordsHome = listOf("hindi", "russian", "tamil", "telugu", "malayalam", "kannada", "bengali", "spanish", "french", "korean", "japanese", "chinese", "mandarin", "german", "arabic", "urdu", "punjabi", "marathi")
                    if (blockedKeywordsHome.any { lowerBracket.contains(it) } && !lowerBracket.contains("english")) {
                        hasLanguageTag = true
                        break
                    }
                }
                
                // Language filtering applies only to the three mainstream tabs; runCatching keeps
                // one malformed entry from failing the whole list.
                if (currentCategory in listOf("featured", "movies", "series") && hasLanguageTag) {
                    null
                } else if (isAdultUnlocked || !isAdult) runCatching { parseMovie(this) }.getOrNull() else null
            }
        }
    }

    /**
     * Builds a Movie from one catalog entry, trying several field names for each value, and
     * registers it with GlobalCatalogManager.addMovie before returning.
     */
    private fun parseMovie(obj: JSONObject): Movie {
        // The cover comes from cover (an object's url or a string), then coverVerticalUrl,
        // coverHorizontalUrl and coverUrl; the first non-blank wins.
        val coverRaw = when (val c = obj.opt("cover")) {
            is JSONObject -> c.optString("url", "")
            is String -> if (c.isNotBlank()) c else ""
            else -> ""
        }.ifBlank {
            val v = obj.optString("coverVerticalUrl", "")
            if (v.isBlank()) { val h = obj.optString("coverHorizontalUrl", ""); if (h.isBlank()) obj.optString("coverUrl", "") else h } else v
        }
        val coverUrl = resolveCoverUrl(coverRaw)

        val rd = obj.optString("releaseDate", "")
        // A release date like "2021-05-03" yields "2021"; shorter dates fall back to the year
        // field.
        val year = if (rd.length >= 4) rd.substring(0, 4) else obj.optString("year", "")

        // subjectId is preferred over id and fills both id fields.
        val safeId = obj.optString("subjectId", obj.optString("id", ""))

        // An entry counts as a series when subjectType is 2 or either series flag is 1; free means
        // is_free 1 or status "free".
        val movie = Movie(
            id          = safeId,
            subjectId   = safeId,
            title       = obj.optString("title", ""),
            description = obj.optString("introduction", obj.optString("description", "")),
            coverUrl    = coverUrl,
            year        = year,
            rating      = obj.optString("imdbRatingValue", obj.optString("score", "")),
            isPremium   = obj.optInt("is_premium", 0) == 1,
            isFree      = obj.optInt("is_free", 0) == 1 || obj.optString("status", "") == "free",
            isNew       = obj.optInt("isNew", 0) == 1,
            vjName      = obj.optString("vjname", ""),
            genre       = obj.optString("genre", ""),
            isSeries    = obj.optInt("subjectType", 0) == 2 || obj.optInt("isSeries", 0) == 1 || obj.optInt("is_series", 0) == 1
        )
        GlobalCatalogManager.addMovie(movie)
        return movie
    }

    /**
     * Converts dp to pixels, truncating: 8dp at density 2.75 gives 22.
     */
    private fun dpToPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()

    private fun openDetail(movie: Movie) {
        // History entries resume playback directly. For series, the episode number is passed too.
        if (movie.genre == "History") {
            // The player gets only the ID, title, cover and series flag, plus the episode for
            // series.
            val playerIntent = Intent(requireContext(), PlayerActivity::class.java).apply {
                putExtra("movie_id", movie.id)
                putExtra("movie_title", movie.title)
                putExtra("movie_cover", movie.coverUrl)
                putExtra("is_series", movie.isSeries)
                if (movie.isSeries) {
                    putExtra("episode", movie.episode)
                }
            }
            startActivity(playerIntent)
            return
        }

        // Every other card opens the detail screen with the full set of parsed fields.
        startActivity(Intent(requireContext(), MovieDetailActivity::class.java).apply {
            putExtra("movie_id",     movie.id)
            putExtra("movie_title",  movie.title)
            putExtra("movie_cover",  movie.coverUrl)
            putExtra("movie_desc",   movie.description)
            putExtra("movie_year",   movie.year)
            putExtra("movie_rating", movie.rating)
            putExtra("movie_vj",     movie.vjName)
            putExtra("movie_genre",  movie.genre)
            putExtra("movie_premium",movie.isPremium)
            putExtra("movie_series", movie.isSeries)
        })
    }

    /**
     * Opens the paged list screen. The URL is passed without its page parameter:
     * "...&genre=Action&page=3" becomes "...&genre=Action".
     */
    private fun openSeeAll(title: String, url: String, filterKeyword: String? = null) {
        startActivity(Intent(requireContext(), SeeAllActivity::class.java).apply {
            putExtra("category_title", title)
            val baseUrl = url.replace(Regex("&page=\\d+"), "")
            putExtra("category_url", baseUrl)
            filterKeyword?.let { putExtra("filter_keyword", it) }
            // Drama is excluded for tabId=2 URLs unless the genre itself is Drama, and always on
            // the movies tab; bracket filtering mirrors the tabs where parseMovieList drops
            // language tags.
            val isMovieFilter = url.contains("tabId=2") && !url.contains("genre=Drama", ignoreCase = true)
            putExtra("exclude_drama", isMovieFilter || currentCategory == "movies")
            putExtra("filter_brackets", currentCategory in listOf("featured", "movies", "series"))
        })
    }

    /**
     * Adds a movie to the server-side list with the stored bearer token; without a token it only
     * shows a login prompt.
     */
    private fun addToList(movie: Movie) {
        val ctx = context ?: return
        val sp = ctx.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val token = sp.getString("user_token", "") ?: ""
        if (token.isEmpty()) { Toast.makeText(ctx, "Please login first", Toast.LENGTH_SHORT).show(); return }
        scope.launch {
            try {
                val encodedId = URLEncoder.encode(movie.id, "UTF-8")
                val request = Request.Builder()
                    .url("${BASE_URL}mobile_proxy_v2.php?action=add_to_list&subjectId=$encodedId")
                    .header("Authorization", "Bearer $token")
                    .build()
                val added = withContext(Dispatchers.IO) {
                    // use closes the response; only the HTTP success status decides which toast
                    // appears.
                    client.newCall(request).execute().use { it.isSuccessful }
                }
                Toast.makeText(ctx, if (added) "Added to My List" else "Could not add to My List", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("PicaHome", "Add to list failed: ${e.message}")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops in-flight loads so their main-thread callbacks do not touch the
        // destroyed views.
        scope.cancel()
    }
}
