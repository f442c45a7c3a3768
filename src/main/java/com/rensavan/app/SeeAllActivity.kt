/*
 * Shows an endlessly scrolling list of movies for one category whose URL, title and filter
 * switches arrive as intent extras. onCreate sizes the toolbar, wires the adapter and a scroll
 * listener, then starts the first load. loadNextPage fetches one page off the main thread and
 * passes its JSON through extractItems, which applies the local filters and records lastPageSize.
 * The items are appended to the list, and fetchMissingDescriptions then fills blank descriptions
 * in batches and refreshes the list. isLoading and hasMorePages gate every load, and all
 * coroutines share one scope that onDestroy cancels.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class SeeAllActivity : AppCompatActivity() {

    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var paginationLoading: ProgressBar
    private lateinit var shimmerContainer: ShimmerFrameLayout
    
    private lateinit var rvSeeAll: RecyclerView
    private lateinit var adapter: SeeAllAdapter
    /**
     * This list is passed to the adapter when it is built; later pages reach the screen through
     * adapter.addMovies, not through direct edits here.
     */
    private var moviesList = mutableListOf<Movie>()
    
    private var categoryTitle = ""
    private lateinit var heroBanner: ImageView
    private var categoryUrl = ""
    /**
     * The page number is 1-based, so the first request asks for page=1; it advances only after a
     * page yields items or a hero image.
     */
    private var currentPage = 1
    /**
     * True from the start of a request until its finally block, so repeated scroll callbacks
     * cannot start overlapping loads.
     */
    private var isLoading = false
    /**
     * Once false, loadNextPage returns at once; it is cleared for an empty category URL, an empty
     * response with no hero image, or a server hasMore of false.
     */
    private var hasMorePages = true
    /**
     * Read once from the intent and checked for every item in extractItems.
     */
    private var excludeDrama = false
    private var filterBrackets = false
    /**
     * Sent as the limit query parameter and also used as the full-page threshold when the server
     * gives no hasMore flag.
     */
    private val limit = 10
    /** How many items the last page held before the local filters. */
    private var lastPageSize = 0

    private val client = HttpClientProvider.client
    /**
     * Main dispatcher so the code after each withContext can touch views directly; SupervisorJob
     * so one failed child coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_all)

        // A missing title falls back to "Category"; a missing URL leaves an empty string, which
        // stops loading entirely below.
        categoryTitle = intent.getStringExtra("category_title") ?: "Category"
        categoryUrl = intent.getStringExtra("category_url") ?: ""
        excludeDrama = intent.getBooleanExtra("exclude_drama", false)
        filterBrackets = intent.getBooleanExtra("filter_brackets", false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // Grow the toolbar by the status bar height so the title sits below it
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { v, windowInsets ->
            val statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val typedValue = TypedValue()
            theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)
            val actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            
            v.layoutParams.height = actionBarHeight + statusBarHeight
            v.setPadding(v.paddingLeft, statusBarHeight, v.paddingRight, v.paddingBottom)
            v.requestLayout()
            windowInsets
        }

        collapsingToolbar = findViewById(R.id.collapsingToolbar)
        collapsingToolbar.title = categoryTitle

        heroBanner = findViewById(R.id.hero_banner)
        shimmerContainer = findViewById(R.id.shimmer_view_container)
        paginationLoading = findViewById(R.id.pagination_loading)
        rvSeeAll = findViewById(R.id.rv_see_all)

        val layoutManager = LinearLayoutManager(this)
        rvSeeAll.layoutManager = layoutManager

        // The click copies the tapped Movie's fields into extras, so a description filled in later
        // by fetchMissingDescriptions is passed along when the tap comes after that fetch.
        adapter = SeeAllAdapter(moviesList) { movie ->
            val intent = Intent(this, MovieDetailActivity::class.java).apply {
                putExtra("movie_id", movie.id)
                putExtra("movie_title", movie.title)
                putExtra("movie_cover", movie.coverUrl)
                putExtra("movie_desc", movie.description)
                putExtra("movie_year", movie.year)
                putExtra("movie_rating", movie.rating)
                putExtra("movie_vj", movie.vjName)
                putExtra("movie_genre", movie.genre)
                putExtra("movie_premium", movie.isPremium)
                putExtra("movie_series", movie.isSeries)
            }
            startActivity(intent)
        }
        rvSeeAll.adapter = adapter

        // Endless scroll listener
        rvSeeAll.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked, and never while a load is running or after
                // the last page.
                if (dy > 0 && !isLoading && hasMorePages) {
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                    // Fires when the last visible row is within two of the end; for example, 6
                    // children with the first visible at 12 of 20 items gives 18 >= 18.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount - 2) {
                        loadNextPage()
                    }
                }
            }
        })

        // Load initial data
        if (categoryUrl.isNotEmpty()) {
            loadNextPage(isFirstPage = true)
        } else {
            hasMorePages = false
        }
    }

    private fun loadNextPage(isFirstPage: Boolean = false) {
        // A second call while a request is in flight, or after the last page, does nothing.
        if (isLoading || !hasMorePages) return
        isLoading = true

        // The first page hides the list behind a shimmer placeholder; later pages show only the
        // small progress bar under the list.
        if (isFirstPage) {
            shimmerContainer.startShimmer()
            shimmerContainer.visibility = View.VISIBLE
            rvSeeAll.visibility = View.GONE
        } else {
            paginationLoading.visibility = View.VISIBLE
        }

        // Page and limit are appended with & when the URL already has a query, so a URL ending
        // list?type=a becomes list?type=a&page=3&limit=10.
        val paginatedUrl = if (categoryUrl.contains("?")) {
            "$categoryUrl&page=$currentPage&limit=$limit"
        } else {
            "$categoryUrl?page=$currentPage&limit=$limit"
        }

        scope.launch {
            try {
                // The blocking call runs on the IO dispatcher; a response with no body is treated
                // as "{}".
                val responseStr = withContext(Dispatchers.IO) {
                    val request = Request.Builder().url(paginatedUrl).build()
                    client.newCall(request).execute().use { response ->
                        response.body?.string() ?: "{}"
                    }
                }

                // Unparseable JSON is logged and treated like an empty response: data becomes an
                // empty object and no items come back.
                val root = try {
                    JSONObject(responseStr)
                } catch (e: Exception) {
                    Log.e("SeeAll", "Bad JSON from $paginatedUrl: ${responseStr.take(200)}")
                    null
                }
                val data = root?.optJSONObject("data") ?: JSONObject()
                val items = extractItems(data)
                
                // Use the hasMore flag if present, otherwise assume more pages when the page was full
                // before the local filters
                hasMorePages = data.optBoolean("hasMore", lastPageSize >= limit)

                // An actor avatar in the response wins over a hero URL from the intent; blank
                // strings count as absent.
                val incomingHero = intent.getStringExtra("hero_banner_url")
                val actorObj = data.optJSONObject("actor")
                val actorAvatar = actorObj?.optString("avatarUrl")?.takeIf { it.isNotBlank() }
                val heroOverride = actorAvatar ?: incomingHero?.takeIf { it.isNotBlank() }

                // A non-null heroOverride is enough to count the page as taken even when it had no
                // items.
                if (items.isEmpty() && heroOverride == null) {
                    Log.w("SeeAll", "No items returned from $paginatedUrl. Body: ${responseStr.take(300)}")
                    hasMorePages = false
                } else {
                    // Hero banner image: actor avatar > incoming URL > first item stream URL > cover
                    if (isFirstPage) {
                        // Only the first page sets the banner; without an override the first
                        // item's stream URL is used, or its cover when the stream URL is empty.
                        val heroUrl = heroOverride
                            ?: if (items.isNotEmpty()) {
                                val firstItem = items[0]
                                if (firstItem.streamUrl.isNotEmpty()) firstItem.streamUrl else firstItem.coverUrl
                            } else ""
                        // The load is skipped if the activity was destroyed or is finishing while
                        // the request ran.
                        if (heroUrl.isNotEmpty() && !isDestroyed && !isFinishing) {
                            Glide.with(this@SeeAllActivity).load(heroUrl).into(heroBanner)
                        }
                    }

                    // The page number advances once a page is taken, even when the filters left
                    // none of its items. A failed request leaves hasMorePages unchanged, so the
                    // next scroll asks for the same page again.
                    currentPage++
                    if (items.isNotEmpty()) {
                        // The list becomes visible again here, since the first-page load hid it
                        // behind the shimmer.
                        adapter.addMovies(items)
                        rvSeeAll.visibility = View.VISIBLE
                        // Fetch descriptions AFTER items are already visible
                        fetchMissingDescriptions(items)
                    }
                }

            } catch (e: Exception) {
                // Network and parsing exceptions end up here; the user sees a short toast built
                // from the message.
                Log.e("SeeAll", "loadNextPage exception: ${e.message}")
                Toast.makeText(this@SeeAllActivity, AppErrors.friendly(e.message), Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success and failure alike, so a later scroll can retry and the matching
                // loading indicator is always hidden.
                isLoading = false
                if (isFirstPage) {
                    shimmerContainer.stopShimmer()
                    shimmerContainer.visibility = View.GONE
                } else {
                    paginationLoading.visibility = View.GONE
                }
            }
        }
    }

    private fun fetchMissingDescriptions(items: List<Movie>) {
        // Only items with a blank description and a non-blank id are fetched, since the id is
        // needed to build the detail URL.
        val needDesc = items.filter { it.description.isBlank() && it.id.isNotBlank() }
        Log.d("SeeAllDesc", "fetchMissingDescriptions: ${needDesc.size} items need desc out of ${items.size}")
        if (needDesc.isEmpty()) return

        // Fetch in parallel batches of 5
        scope.launch {
            // Batches of five run in parallel; for 12 items that is 5, 5 and 2, and each batch
            // waits for all its requests before the next begins.
            needDesc.chunked(5).forEach { batch ->
                val jobs = batch.map { movie ->
                    async(Dispatchers.IO) {
                        try {
                            val combinedDetailUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=detail&subjectId=${movie.id}"
                            Log.d("SeeAllDesc", "Fetching desc for ${movie.title}")
                            val req = Request.Builder().url(combinedDetailUrl).build()
                            val body = client.newCall(req).execute().use { it.body?.string() ?: "{}" }
                            val root = JSONObject(body)
                            // A missing code defaults to 1, so only an explicit code of 0 counts
                            // as success.
                            if (root.optInt("code", 1) == 0) {
                                val d = root.optJSONObject("data") ?: return@async
                                // introduction is preferred, then description; a blank result
                                // leaves the movie unchanged.
                                val desc = d.optString("introduction", d.optString("description", ""))
                                Log.d("SeeAllDesc", "  -> got desc (${desc.length} chars) for ${movie.title}")
                                // This changes the same Movie objects that were passed to
                                // adapter.addMovies, so the refresh after the batch can show the
                                // new text.
                                if (desc.isNotBlank()) movie.description = desc
                            }
                        } catch (e: Exception) {
                            Log.e("SeeAllDesc", "  -> error for ${movie.title}: ${e.message}")
                        }
                    }
                }
                // Each request catches its own exceptions, so one failure does not stop the batch
                // or the later ones.
                jobs.awaitAll()
                // Update adapter after each batch so user sees descriptions appearing
                withContext(Dispatchers.Main) {
                    // The refresh is skipped once the activity is destroyed or finishing.
                    if (!isDestroyed && !isFinishing) {
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            Log.d("SeeAllDesc", "All batches done")
        }
    }

    private fun extractItems(dataObj: JSONObject): List<Movie> {
        val movies = mutableListOf<Movie>()
        // The adult setting is read again on every page, so a change to it applies to pages loaded
        // afterwards.
        val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
        val allowAdult = prefs.getBoolean("pref_allow_adult", false)

        // Try all known item array keys in data
        val itemsArray = dataObj.optJSONArray("items")
            ?: dataObj.optJSONArray("list")
            ?: dataObj.optJSONArray("movies")
            ?: dataObj.optJSONArray("data")
            ?: dataObj.optJSONArray("results")
            ?: run {
                // Fallback: try categories[0].movies, categories[0].items or categories[0].list
                val categories = dataObj.optJSONArray("categories")
                if (categories != null && categories.length() > 0) {
                    val firstCat = categories.optJSONObject(0)
                    firstCat?.optJSONArray("movies")
                        ?: firstCat?.optJSONArray("items")
                        ?: firstCat?.optJSONArray("list")
                } else null
            }

        // Counts raw entries before any filter, including entries that are not objects, so heavy
        // filtering does not end paging early.
        lastPageSize = itemsArray?.length() ?: 0
        itemsArray?.let {
            for (i in 0 until it.length()) {
                // Entries that are not JSON objects are skipped.
                val item = it.optJSONObject(i) ?: continue
                val title = item.optString("title", "")
                val genre = item.optString("genre", "")
                val isAdult = genre.contains("Adult", ignoreCase = true) ||
                              genre.contains("Erotic", ignoreCase = true)

                if (filterBrackets) {
                    // Each bracketed part of the title is checked; "Film [Hindi]" is dropped,
                    // while "Film [Hindi English]" and "Film [English]" are kept.
                    val bracketRegex = Regex("\\[([^\\]]+)\\]")
                    val matches = bracketRegex.findAll(title)
                    val hasLanguageBracket = matches.any { match ->
                        val lang = match.groupValues[1].lowercase()
                        // A known language counts only if the bracket doesn't also mention English
                        val knownLangs = listOf("hindi", "russian", "tamil", "telugu", "malayalam", "kannada", "bengali", "spanish", "french", "korean", "japanese", "chinese", "mandarin", "german", "arabic", "urdu", "punjabi", "marathi")
                        knownLangs.any { lang.contains(it) } && !lang.contains("english")
                    }
                    if (hasLanguageBracket) continue
                }

                // The genre match is case-insensitive, so "adult drama" counts as adult too.
                if (!allowAdult && isAdult) continue

                // Map fields from the item JSON
                val id = item.optString("subjectId", item.optString("id", ""))
                val desc = item.optString("introduction", item.optString("description", ""))
                
                // Skip drama and Nollywood titles when requested
                if (excludeDrama) {
                    // Despite the name, any genre containing Drama also counts, as does Nollywood
                    // or Nigerian in the title or description.
                    val isNollywood = genre.contains("Drama", ignoreCase = true) ||
                                      title.contains("Nollywood", ignoreCase = true) ||
                                      title.contains("Nigerian", ignoreCase = true) ||
                                      desc.contains("Nollywood", ignoreCase = true) ||
                                      desc.contains("Nigerian", ignoreCase = true)
                    if (isNollywood) continue
                }

                // Cover logic mapping
                val coverObj = item.opt("cover")
                // cover may be an object with a url field or a plain string; anything else gives
                // an empty string and falls to the fallback chain below.
                var coverUrl = when (coverObj) {
                    is JSONObject -> coverObj.optString("url", "")
                    is String -> if (coverObj.isNotBlank()) coverObj else ""
                    else -> ""
                }
                if (coverUrl.isBlank()) {
                    coverUrl = item.optString("coverVerticalUrl", "").ifBlank {
                                 item.optString("coverHorizontalUrl", "").ifBlank {
                                     item.optString("coverUrl", "")
                                 }
                               }
                }
                // Relative paths get the base URL; both "img/a.jpg" and "/img/a.jpg" become the
                // base URL followed by "/img/a.jpg".
                if (coverUrl.isNotBlank() && !coverUrl.startsWith("http")) {
                    coverUrl = if (coverUrl.startsWith("/")) "${SecurityUtils.getBaseUrl()}$coverUrl" else "${SecurityUtils.getBaseUrl()}/$coverUrl"
                }

                // Backdrop image mapping
                val backdropObj = item.optJSONObject("backdrop")
                // A missing backdrop object gives an empty string; a backdrop object without a url
                // gives whatever optString returns for the absent key.
                var backdrop = backdropObj?.optString("url") ?: ""
                if (backdrop.isNotBlank() && !backdrop.startsWith("http")) {
                    backdrop = if (backdrop.startsWith("/")) "${SecurityUtils.getBaseUrl()}$backdrop" else "${SecurityUtils.getBaseUrl()}/$backdrop"
                }

                val rating = item.optString("imdbRatingValue", item.optString("score", ""))
                
                val fullRelease = item.optString("releaseDate", "")
                // "2021-05-03" gives "2021"; a release date shorter than four characters falls
                // back to the year field.
                val year = if (fullRelease.length >= 4) fullRelease.substring(0, 4) else item.optString("year", "")

                movies.add(Movie(
                    id = id,
                    title = title,
                    coverUrl = coverUrl,
                    description = desc,
                    year = year,
                    rating = rating,
                    isPremium = item.optInt("is_premium", 0) == 1,
                    isFree = item.optInt("is_free", 0) == 1 || item.optString("status", "") == "free",
                    vjName = item.optString("vjname", ""),
                    backdropUrl = backdrop,
                    genre = genre,
                    isSeries = item.optInt("subjectType", 0) == 2 || item.optInt("isSeries", 0) == 1 || item.optInt("is_series", 0) == 1
                ))
            }
        }
        // If filterKeyword is set in intent we further filter by title containing it
        val filterKeyword = intent.getStringExtra("filter_keyword")
        // The keyword filter runs after lastPageSize is set, so it does not change the full-page
        // estimate either.
        if (filterKeyword != null) {
            return movies.filter { it.title.contains(filterKeyword, ignoreCase = true) }.toMutableList()
        }
        return movies
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops pending page loads and description batches so they no longer
        // touch this activity's views.
        scope.cancel()
    }
}
