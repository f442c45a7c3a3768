/*
 * Builds a TV home screen for one tab as a vertical list of rows, with the tab named by the
 * TAB_NAME argument. onViewCreated seeds a hero row and, for most tabs, a categories row, then
 * hands the shared sectionsData list to TvHomeOuterAdapter with a load-more callback and starts
 * loadCategories. loadCategories fetches a latest shelf and a catalog in parallel on IO, appends
 * their rows on the main thread, then calls loadUgandanLatest and refreshes every row. On the Home
 * tab, a Continue Watching row is also built from local watch history. Every shown change to
 * sectionsData happens on the main thread, and onDestroyView cancels pending work and clears the
 * rows.
 */
package com.rensavan.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.VerticalGridView
import com.rensavan.app.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class TvMainFragment : Fragment() {

    /**
     * Assigned in onViewCreated before the adapter is attached, so no method may touch it before
     * the view exists.
     */
    internal lateinit var homeRecycler: VerticalGridView
    /**
     * Assigned only after the Continue Watching coroutine is launched; that coroutine still sees
     * it set because Dispatchers.Main posts the coroutine body to run after onViewCreated returns.
     */
    internal lateinit var outerAdapter: TvHomeOuterAdapter

    /**
     * SupervisorJob keeps a failing load from cancelling its sibling loads, and Dispatchers.Main
     * lets coroutine bodies touch the adapter directly; IO work is moved off with withContext or
     * async(Dispatchers.IO).
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val client: OkHttpClient = NetworkModule.client
    /**
     * This is the backing list given to the adapter. Every insert or append must run on the main
     * thread and be followed by the matching notify call, or the adapter's positions drift from
     * the list.
     */
    internal val sectionsData = mutableListOf<HomeSection>()

    companion object {
        // The tab name is stored in the arguments bundle rather than a field, so it is read back
        // from the arguments when the view is created.
        fun newInstance(tabName: String): TvMainFragment {
            val fragment = TvMainFragment()
            val args = Bundle()
            args.putString("TAB_NAME", tabName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tv_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        homeRecycler = view.findViewById(R.id.homeRecycler)
        // A missing argument falls back to "Home", which selects the default category list and
        // enables Continue Watching.
        val tabName = arguments?.getString("TAB_NAME") ?: "Home"

        // Add hero section placeholder
        sectionsData.add(HomeSection("Hero", mutableListOf<Movie>(), isHero = true))

        // Determine categories based on tabName
        val categoryList = when (tabName) {
            "TV Show" -> listOf("All", "Drama", "K-Drama", "Action", "Comedy", "Crime", "Family")
            "Ugandan" -> listOf("All", "VJ Junior", "VJ Emmy", "VJ Jingo", "VJ Ice P", "VJ Kevo", "VJ Uncle T")
            "Kids" -> listOf()
            "Live Football" -> listOf()
            else -> listOf("All", "Action", "Romance", "Comedy", "Sci-Fi", "Fantasy", "Horror")
        }

        // Kids and Live Football get no categories row, so on those tabs later rows start right
        // after the hero at index 1.
        if (categoryList.isNotEmpty()) {
            sectionsData.add(HomeSection("Categories", mutableListOf<Movie>(), false, true, categoryList, tabName))
        }

        if (tabName == "Home") {
            scope.launch {
                try {
                    // When the fragment is detached, context is null and the history is read for
                    // the adult profile.
                    val isKids = context?.let { com.rensavan.app.UserProfileManager.isTvKidsProfile(it) } ?: false
                    val profileId = if (isKids) "kids" else "adult"
                    val db = AppDatabase.getDatabase(requireContext())
                    val dao = db.appDao()
                    val history = withContext(Dispatchers.IO) {
                        loadWatchHistory(dao, profileId)
                    }
                    // Series entries are keyed by their id without the last "_" part, so "show_3"
                    // and "show_7" fall into one group "show" and only one card per series is
                    // shown.
                    val seriesHistoryMap = history.groupBy { if (it.isSeries) it.movieId.substringBeforeLast("_") else it.movieId }
                    // The "!!" cannot fail, because groupBy creates a group only for a key that
                    // has at least one entry.
                    val latestSeriesList = seriesHistoryMap.map { entry -> entry.value.maxByOrNull { it.timestamp }!! }
                    // The result is capped at the 10 most recent titles, and it is capped before
                    // the progress filter, so fewer than 10 cards may remain.
                    val sortedHistory = latestSeriesList.sortedByDescending { it.timestamp }.take(10)

                    val cwMovies = sortedHistory.filter { h ->
                        val percentage = if (h.duration > 0) h.progress.toDouble() / h.duration else 0.0
                        h.progress > 0 && percentage < 0.95
                    }.map { h ->
                        val cwId = if (h.isSeries) h.movieId.substringBeforeLast("_") else h.movieId
                        var cwEpisode = 1
                        if (h.isSeries) {
                            // The episode is taken from the id suffix and falls back to 1 when that
                            // suffix is not an integer.
                            val suffixEpisode = h.movieId.substringAfterLast("_").toIntOrNull()
                            if (suffixEpisode != null) cwEpisode = suffixEpisode
                        }

                        var cleanTitle = h.title
                        if (h.isSeries) {
                            // For example, "My Show - Ep 4" becomes "My Show"; a title without " -
                            // Ep " stays unchanged.
                            cleanTitle = h.title.substringBefore(" - Ep ")
                        }

                        // The card id is the series id without its episode suffix, and episode
                        // carries the number, so opening it can resume the right episode.
                        Movie(
                            id = cwId,
                            title = cleanTitle,
                            coverUrl = h.coverUrl,
                            genre = "History",
                            isSeries = h.isSeries,
                            watchProgress = h.progress,
                            watchDuration = h.duration,
                            episode = cwEpisode
                        )
                    }

                    if (cwMovies.isNotEmpty()) {
                        // Insert CW section before the categories row, or right after the hero
                        val categoriesIndex = sectionsData.indexOfFirst { it.isCategories }
                        val insertIndex = if (categoriesIndex != -1) categoriesIndex else 1

                        val cwSection = HomeSection("Continue Watching", cwMovies.toMutableList())
                        sectionsData.add(insertIndex, cwSection)
                        // The catalog rows may already have been appended by now, so a positional
                        // insert is used instead of a full refresh to shift them down by one.
                        outerAdapter.notifyItemInserted(insertIndex)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("TvMainFragment", "Error loading Continue Watching", e)
                }
            }
        }

        // The callback runs on the main thread and is ignored while a page is loading, after
        // paging has stopped, and for the hero and categories rows.
        outerAdapter = TvHomeOuterAdapter(sectionsData, { section ->
            if (section.isLoadingMore || !section.hasMore || section.isHero || section.isCategories) return@TvHomeOuterAdapter

            val vjName = section.title
            if (vjName == "More Ugandan") {
                // "More Ugandan" is the title loadCategories gives to Ugandan categories, and such
                // rows are never paged; searching that title would not match a real VJ.
                section.hasMore = false
                return@TvHomeOuterAdapter
            }

            section.isLoadingMore = true
            // The page number advances before the request and is not rolled back on failure;
            // instead, failure stops paging for the row by setting hasMore to false.
            section.currentPage += 1

            android.util.Log.d("TvMainFragment", "onLoadMore triggered: loading page ${section.currentPage} for '$vjName'")

            scope.launch {
                try {
                    val base = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php"
                    val isKids = com.rensavan.app.UserProfileManager.isTvKidsProfile(requireContext())
                    val isKidsTab = tabName == "Kids"
                    val kidsSuffix = if (isKids || isKidsTab) "&isKids=1" else ""
                    val searchQuery = vjName
                    // The section title is the search query. The Ugandan tab adds genre=Ugandan,
                    // TV Show uses tabId 2 and every other tab uses 1, and the random r value
                    // makes each URL distinct.
                    val searchUrl = "$base?action=search&q=${java.net.URLEncoder.encode(searchQuery, "UTF-8")}&page=${section.currentPage}${if (tabName == "Ugandan") "&genre=Ugandan" else ""}&tabId=${if (tabName in listOf("TV Show")) "2" else "1"}$kidsSuffix&r=${Math.random()}"

                    android.util.Log.d("TvMainFragment", "Next page URL: $searchUrl")

                    val newMovies = withContext(Dispatchers.IO) {
                        fetchTabMovies(searchUrl, tabName)
                    }

                    // An empty page is taken as the end of the list, so the row stops asking for
                    // more.
                    if (newMovies.isNotEmpty()) {
                        section.movies.addAll(newMovies)
                        // A full refresh is used because the outer adapter has no position for the
                        // grown row here.
                        outerAdapter.notifyDataSetChanged()
                    } else {
                        section.hasMore = false
                    }
                } catch (e: Exception) {
                    android.util.Log.e("TvMainFragment", "Load more error for '$vjName'", e)
                    section.hasMore = false
                } finally {
                    // This flag is cleared on success, empty result and error alike, so the next
                    // scroll can trigger paging again unless hasMore was set to false.
                    section.isLoadingMore = false
                }
            }
        })

        homeRecycler.adapter = outerAdapter

        // This runs after the adapter is attached, because both of its jobs notify outerAdapter
        // when they append rows.
        loadCategories(tabName)
    }

    /**
     * Runs as one coroutine on Main. Two async IO jobs run in parallel, and each appends its rows
     * on Main when done. Because each job appends as it finishes, "Just Added" and the catalog
     * rows end up in whichever order the two jobs complete.
     */
    private fun loadCategories(tabName: String) {
        scope.launch {
            val base = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php"
            val isKids = context?.let { com.rensavan.app.UserProfileManager.isTvKidsProfile(it) } ?: false
            val isKidsTab = tabName == "Kids"
            val kidsSuffix = if (isKids || isKidsTab) "&isKids=1" else ""
            // Adult content is never allowed for a kids profile, and without a context or a stored
            // preference it defaults to off.
            val adultChecked = !isKids && (context?.getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)?.getBoolean("pref_allow_adult", false) ?: false)

            val latestJob = scope.async(Dispatchers.IO) {
                try {
                    // Closing the response through use releases the connection, and a missing body
                    // is read as "{}", which parses to an object with no list keys.
                    val jsonStr = client.newCall(Request.Builder().url("$base?action=stremio_latest&tabId=${if(tabName=="TV Show")"2" else "1"}$kidsSuffix&r=${Math.random()}").build()).execute().use { it.body?.string() ?: "{}" }
                    val obj = JSONObject(jsonStr)
                    // The keys are tried in order and the first array found wins, whether it sits
                    // at the top level or inside a "data" object.
                    val list = obj.optJSONArray("items") 
                        ?: obj.optJSONArray("list") 
                        ?: obj.optJSONArray("movies")
                        ?: obj.optJSONArray("latest")
                        ?: obj.optJSONArray("data")
                        ?: obj.optJSONObject("data")?.optJSONArray("items")
                        ?: obj.optJSONObject("data")?.optJSONArray("list")
                        ?: obj.optJSONObject("data")?.optJSONArray("movies")
                    
                    if (list == null) {
                        android.util.Log.e("TvMainFragment", "CRITICAL: stremio_latest API unparseable! Keys: ${obj.keys().asSequence().toList()}")
                        android.util.Log.e("TvMainFragment", "CRITICAL Raw Source Snippet: ${jsonStr.take(1000)}")
                    } else {
                        android.util.Log.d("TvMainFragment", "latestJob retrieved ${list.length()} items.")
                    }

                    // When no list is found, no "Just Added" row is added; the failure is only
                    // logged.
                    list?.let { arr ->
                        val movies = mutableListOf<Movie>()
                        // At most 10 items are read, so a 50-item response still gives a 10-card
                        // shelf.
                        for (i in 0 until Math.min(10, arr.length())) {
                            val item = arr.getJSONObject(i)
                            var rawCoverObj = item.optJSONObject("cover")
                            // The cover is read from cover.url, then coverUrl, then a plain cover
                            // string. A relative value such as "img/a.jpg" becomes base +
                            // "/img/a.jpg", while an absolute http or https URL is left as is.
                            var coverUrlStr = rawCoverObj?.optString("url")?.takeIf { it.isNotBlank() }
                                ?: item.optString("coverUrl").takeIf { it.isNotBlank() } ?: item.optString("cover")
                            if (coverUrlStr.isNotBlank() && !coverUrlStr.startsWith("http")) {
                                coverUrlStr = "$base/$coverUrlStr"
                            }

                            var backdropUrlStr = item.optJSONObject("backdrop")?.optString("url")?.takeIf { it.isNotBlank() }
                                ?: item.optString("backdropUrl").takeIf { it.isNotBlank() } ?: item.optString("backdrop").takeIf { it.isNotBlank() } ?: ""
                            if (backdropUrlStr.isNotBlank() && !backdropUrlStr.startsWith("http")) {
                                backdropUrlStr = "$base/$backdropUrlStr"
                            }

                            // An item with no usable backdrop reuses its cover image, so the
                            // backdrop is empty only when both are empty.
                            val finalBackdropUrl = backdropUrlStr.ifBlank { coverUrlStr }

                            movies.add(Movie(
                                id = item.optString("subjectId", item.optString("id")),
                                title = item.optString("title"),
                                coverUrl = coverUrlStr,
                                description = item.optString("description", ""),
                                year = item.optString("releaseDate", "").takeIf { it.length >= 4 }?.substring(0, 4) ?: "",
                                rating = item.optString("imdbRatingValue", item.optString("rating", "")),
                                vjName = item.optString("vjName", item.optString("vjname", "")),
                                genre = item.optString("genre", ""),
                                backdropUrl = finalBackdropUrl
                            ))
                        }
                        android.util.Log.d("TvMainFragment", "latestJob resolved ${movies.size} valid items.")
                        val latestSection = HomeSection("✨ Just Added", movies)
                        // The append must switch to Main because this async block runs on IO and
                        // sectionsData belongs to the adapter.
                        withContext(Dispatchers.Main) {
                            sectionsData.add(latestSection)
                            outerAdapter.notifyItemInserted(sectionsData.size - 1)
                        }
                    }
                } catch (e: Exception) { 
                    android.util.Log.e("TvMainFragment", "CRITICAL latestJob exception", e)
                }
            }

            val catalogJob = scope.async(Dispatchers.IO) {
                val localSections = mutableListOf<HomeSection>()
                try {
                    // A kids profile or the Kids tab uses action=kids, which never carries tabId
                    // or allowAdult.
                    val rootUrl = if (isKids || isKidsTab) {
                        "$base?r=${Math.random()}&action=kids$kidsSuffix"
                    } else {
                        var k = "$base?r=${Math.random()}&tabId=${if(tabName=="TV Show")"2" else "1"}&action=catalog$kidsSuffix"
                        if (adultChecked) k += "&allowAdult=1"
                        k
                    }

                    val rootJsonStr = client.newCall(Request.Builder().url(rootUrl).build()).execute().use { it.body?.string() ?: "{}" }
                    // An empty or missing body skips parsing, which leaves localSections empty and
                    // sends the job to the fallback searches below.
                    if (rootJsonStr != "{}") {
                        val obj = JSONObject(rootJsonStr)
                        val list = obj.optJSONArray("list") ?: obj.optJSONArray("data") ?: return@async localSections

                        for (i in 0 until list.length()) {
                            val cat = list.getJSONObject(i)
                            val title = cat.optString("title")

                            // A title with "Categories" is dropped except on the Kids and Ugandan
                            // tabs.
                            if ("Categories" in title && !isKidsTab && tabName != "Ugandan") continue
                            if (adultChecked && "TV Show" in title) continue
                            // Titles such as "Action - Top" or ones made only of symbols, like
                            // "★★★", are skipped.
                            if (" - " in title || !title.any { it.isLetterOrDigit() }) continue

                            // The "VJ " and "VS " tests ignore case, but the "Ugandan" test is
                            // case-sensitive.
                            val isUgandan = title.contains("VJ ", ignoreCase=true) || title.contains("VS ", ignoreCase=true) || "Ugandan" in title
                            // Kids content keeps only Ugandan categories, while other tabs keep
                            // them only on the Ugandan tab.
                            if (isKids || isKidsTab) {
                                if (!isUgandan) continue
                            } else {
                                if (isUgandan && tabName != "Ugandan") continue
                            }

                            // The pair's first value is a fixed non-empty literal, so a Ugandan
                            // category's title becomes "More Ugandan" unless its first onClickUrl
                            // contains "lobby". That includes a category with no onClickUrls,
                            // because an empty string never contains "lobby".
                            val onClick = "More Ugandan" to cat.optJSONArray("onClickUrls")?.optString(0).orEmpty()
                            val displayTitle = if (isUgandan && onClick.first.isNotEmpty() && "lobby" !in onClick.second) onClick.first else title

                            // This category backdrop becomes the fallback backdrop for each of its
                            // items that has none.
                            var vjRawBackdrop = cat.optJSONObject("backdrop")?.optString("url")?.takeIf { it.isNotBlank() }
                                ?: cat.optString("backdropUrl")?.takeIf { it.isNotBlank() } ?: cat.optString("backdrop")?.takeIf { it.isNotBlank() } ?: ""
                            if (vjRawBackdrop.isNotBlank() && !vjRawBackdrop.startsWith("http")) {
                                vjRawBackdrop = "$base/$vjRawBackdrop"
                            }

                            val movies = mutableListOf<Movie>()
                            val itemList = cat.optJSONArray("items") ?: cat.optJSONArray("list") ?: cat.optJSONArray("movies")
                            itemList?.let { itemsArray ->
                                for (j in 0 until Math.min(20, itemsArray.length())) {
                                    val item = itemsArray.getJSONObject(j)
                                    
                                    var itemCoverStr = item.optJSONObject("cover")?.optString("url")?.takeIf { it.isNotBlank() }
                                        ?: item.optString("coverUrl").takeIf { it.isNotBlank() } ?: item.optString("cover")
                                    if (itemCoverStr.isNotBlank() && !itemCoverStr.startsWith("http")) {
                                        itemCoverStr = "$base/$itemCoverStr"
                                    }

                                    val itemBackdropStr = item.optJSONObject("backdrop")?.optString("url")?.takeIf { it.isNotBlank() }
                                        ?: item.optString("backdropUrl").takeIf { it.isNotBlank() } ?: item.optString("backdrop").takeIf { it.isNotBlank() } ?: vjRawBackdrop

                                    val type = item.optString("type", "1")
                                    // For example, {"type":"series"} with no subjectType makes the
                                    // default 2, so it counts as a series. A subjectType of 2 or
                                    // isSeries of 1 also marks one.
                                    val isSer = item.optInt("subjectType", if (type == "series") 2 else 1) == 2 || item.optInt("isSeries", 0) == 1 || type == "series"
                                    val finalBackdropUrl = itemBackdropStr.ifBlank { itemCoverStr }

                                    movies.add(Movie(
                                        id = item.optString("subjectId", item.optString("id")),
                                        title = item.optString("title"),
                                        coverUrl = itemCoverStr,
                                        description = item.optString("description", ""),
                                        year = item.optString("releaseDate", "").takeIf { it.length >= 4 }?.substring(0, 4) ?: "",
                                        rating = item.optString("imdbRatingValue", item.optString("rating", "")),
                                        vjName = item.optString("vjName", item.optString("vjname", "")),
                                        genre = item.optString("genre", ""),
                                        backdropUrl = finalBackdropUrl,
                                        isSeries = isSer
                                    ))
                                }
                            }

                            // Both tests are case-sensitive, and "More Ugandan" passes because it
                            // contains "Ugandan", so such rows are kept even without items unless
                            // adult content is on.
                            val isUgCategory = "VJ " in displayTitle || "Ugandan" in displayTitle
                            // The cases are checked in order and the first match decides. For
                            // example, with adult content on, an "Action" category with no items
                            // is dropped, and on the Ugandan tab any category without "VJ " or
                            // "Ugandan" is dropped.
                            val shouldAdd = when {
                                isKids || isKidsTab -> true
                                adultChecked && displayTitle.contains("Categories", ignoreCase=true) -> true
                                adultChecked && movies.isEmpty() -> false
                                isUgCategory -> true
                                tabName == "Ugandan" -> false
                                movies.isEmpty() -> false
                                else -> true
                            }

                            if (shouldAdd) {
                                localSections.add(HomeSection(displayTitle, movies))
                            }
                        }
                    }
                } catch (_: Exception) {}

                // Fallback searches run only when the catalog gave no rows, and each genre that
                // returns items becomes one row with its items shuffled.
                if (localSections.isEmpty()) {
                    when (tabName) {
                        "TV Show" -> listOf("Drama", "K-Drama", "Action")
                        "Ugandan" -> listOf("Ugandan")
                        "Kids" -> listOf("Kids", "Cartoons", "Animations")
                        "Live Football" -> listOf("Football", "soccer", "live match")
                        else -> listOf("Movies", "Action", "Comedy")
                    }.forEach { fallbackGenre ->
                        try {
                            // On Live Football, "soccer" and "live match" both search for
                            // "football", so that tab can get three rows from the same query under
                            // different titles.
                            val fallbackQuery = if (fallbackGenre in listOf("soccer", "live match")) "football" else fallbackGenre
                            val fallbackUrl = "$base?action=search&q=${java.net.URLEncoder.encode(fallbackQuery, "UTF-8")}&page=1${if(tabName=="Kids")"&genre=Kids" else if(tabName=="Ugandan")"&genre=Ugandan" else ""}&tabId=${if(tabName in listOf("TV Show"))"2" else "1"}$kidsSuffix&r=${Math.random()}"
                            val fallbackList = fetchTabMovies(fallbackUrl, tabName)
                            if (fallbackList.isNotEmpty()) localSections.add(HomeSection(fallbackGenre, fallbackList.shuffled().toMutableList()))
                        } catch (_: Exception) {}
                    }
                }
                withContext(Dispatchers.Main) {
                    val start = sectionsData.size
                    sectionsData.addAll(localSections)
                    // When localSections is empty, this notifies a range of zero rows, which
                    // leaves the adapter unchanged.
                    outerAdapter.notifyItemRangeInserted(start, localSections.size)
                }
            }

            // The full refresh runs only after both jobs have appended their rows and the hero
            // with its "Latest" shelf has been filled from ug_latest.
            awaitAll(latestJob, catalogJob)
            // This runs on IO only after both jobs have finished, and the full refresh after it
            // redraws every row it may have changed.
            withContext(Dispatchers.IO) { loadUgandanLatest(base, kidsSuffix, isKids, tabName, adultChecked) }
            withContext(Dispatchers.Main) {
                outerAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Blocks on the network, so callers must run it off the main thread. Any request or parse
     * failure is logged and yields whatever items were parsed so far, possibly an empty list.
     */
    fun fetchSection(url: String, isKidsTab: Boolean = false): List<Movie> {
        val movies = mutableListOf<Movie>()
        try {
            val req = Request.Builder().url(url).build()
            val res = client.newCall(req).execute()
            val bodyStr = res.body?.string() ?: ""
            // The body is read before the status check, so a failed response is consumed and then
            // discarded with an empty result.
            if (!res.isSuccessful) return movies

            val obj = JSONObject(bodyStr)
            // Items are looked up inside a "data" object when there is one, and otherwise at the
            // root.
            val data = obj.optJSONObject("data") ?: obj
            val itemsArray = data.optJSONArray("items") ?: data.optJSONArray("list") ?: data.optJSONArray("data") 
                             ?: data.optJSONArray("movies") ?: data.optJSONArray("results")
                             ?: (data.optJSONArray("categories")?.let { cats ->
                                 if (cats.length() > 0) {
                                     val first = cats.optJSONObject(0)
                                     // When only a "categories" array is found, items come from
                                     // its first category alone; later categories are ignored.
                                     first?.optJSONArray("movies") ?: first?.optJSONArray("items") ?: first?.optJSONArray("list")
                                 } else null
                             }) ?: return movies

            for (i in 0 until itemsArray.length()) {
                // Each item has its own try, so one bad entry is logged and skipped without losing
                // the rest.
                try {
                    val item = itemsArray.getJSONObject(i)
                    var rawCoverObj = item.optJSONObject("cover")
                    var coverUrlStr = rawCoverObj?.optString("url")?.takeIf { it.isNotBlank() }
                        ?: item.optString("coverUrl").takeIf { it.isNotBlank() } ?: item.optString("cover")
                    if (!coverUrlStr.isNullOrBlank() && !coverUrlStr.startsWith("http")) {
                        // Relative image paths here are joined to the base URL itself, not to the
                        // proxy script path used in loadCategories.
                        coverUrlStr = "${SecurityUtils.getBaseUrl()}/$coverUrlStr"
                    }

                    var backdropUrlStr = item.optJSONObject("backdrop")?.optString("url")
                        ?: item.optString("backdropUrl").takeIf { it.isNotBlank() } ?: item.optString("backdrop")
                    if (!backdropUrlStr.isNullOrBlank() && !backdropUrlStr.startsWith("http")) {
                        backdropUrlStr = "${SecurityUtils.getBaseUrl()}/$backdropUrlStr"
                    }
                    // A blank backdrop falls back to the cover, as in loadCategories.
                    val finalBackdropUrl = backdropUrlStr.ifBlank { coverUrlStr }

                    val genreStr = item.optString("genre", "")
                    val titleStr = item.optString("title", "")
                    val descStr = item.optString("description", "")
                    
                    // Content filters
                    val isKids = context?.let { com.rensavan.app.UserProfileManager.isTvKidsProfile(it) } ?: false
                    // These settings are read again for each item. With no context, both stay
                    // false, so adult genres are filtered out.
                    val adultChecked = !isKids && (context?.getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)?.getBoolean("pref_allow_adult", false) ?: false)
                    var isValid = true

                    // For a kids profile or the Kids tab, any genre containing "anime", in any
                    // case, is removed.
                    if (isKids || isKidsTab) {
                        if (genreStr.contains("anime", ignoreCase=true)) isValid = false
                    }

                    // Unless adult content is allowed, any genre containing "adult", in any case,
                    // is removed.
                    if (isValid && !adultChecked) {
                        if (genreStr.contains("adult", ignoreCase=true)) isValid = false
                    }

                    if (!isValid) continue

                    movies.add(Movie(
                        id = item.optString("subjectId", item.optString("id")),
                        title = titleStr,
                        coverUrl = coverUrlStr,
                        description = descStr,
                        year = item.optString("releaseDate", "").takeIf { it.length >= 4 }?.substring(0, 4) ?: "",
                        rating = item.optString("imdbRatingValue", item.optString("rating", "")),
                        vjName = item.optString("vjName", item.optString("vjname", "")),
                        genre = genreStr,
                        backdropUrl = finalBackdropUrl,
                        isSeries = (url.contains("tabId=2") || item.optInt("subjectType", 1) == 2 || item.optInt("isSeries", 0) == 1 || item.optString("type") == "series")
                    ))
                } catch (e: Exception) {
                    android.util.Log.e("TvMainFragment", "Error parsing movie item", e)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("TvMainFragment", "Fetch error: $url", e)
        }
        return movies
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops pending loads and their Main-thread adapter updates once the view is
        // gone. The scope stays open and the rows are dropped, so a new view loads them again.
        scope.coroutineContext.cancelChildren()
        sectionsData.clear()
    }
}
