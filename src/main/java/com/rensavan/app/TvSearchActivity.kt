/*
 * Runs a TV search screen where the user types a query on an on-screen key grid, and each change
 * schedules a debounced, paged request to the proxy endpoint. The results are filtered by profile
 * and content settings and shown in a five-column grid. Key presses, history taps and the clear
 * button all edit searchQuery and then call performSearch, which resets the paging state and
 * launches one coroutine on the main-thread scope. Scrolling near the end of the grid raises
 * currentPage and calls performSearch with loadMore, which appends results. Queries that return
 * results are saved as a history list of up to 10 entries, stored in SharedPreferences under a
 * separate key for kids profiles and shown whenever the query is blank.
 */
package com.rensavan.app

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class TvSearchActivity : FragmentActivity() {
    /**
     * Main-dispatcher scope, so code in launched blocks touches views directly and moves only the
     * network call to IO; cancelled in onDestroy, which stops any pending or running search.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val client = com.rensavan.app.NetworkModule.client
    
    /**
     * Untrimmed text built from key presses. It is trimmed before it is sent, checked for
     * blankness and saved to history, so a query made only of spaces counts as empty.
     */
    private var searchQuery = ""
    /**
     * Chooses which grid buildKeyboard draws; it is changed only by the SYM and ABC keys.
     */
    private var isSymbolMode = false
    /**
     * Holds the most recent launched search, so the next fresh search can cancel it, whether it is
     * still in its debounce delay or in flight.
     */
    private var searchJob: Job? = null
    
    // Pagination parameters
    private var currentPage = 1
    /**
     * Guards the scroll listener from starting a second page load while one is running; every exit
     * path of the request coroutine sets it back to false.
     */
    private var isLoadingPage = false
    /**
     * Cleared when a page comes back empty or with fewer than 20 items after filtering, which
     * stops further page loads until a fresh search resets it.
     */
    private var hasMorePages = true

    // UI Component References
    private lateinit var tvSearchQuery: TextView
    private lateinit var keyboardGrid: LinearLayout
    private lateinit var tvClearBtn: TextView
    private lateinit var rvSearchResults: VerticalGridView
    private lateinit var tvNoResults: TextView
    private lateinit var pbSearchLoading: ProgressBar
    private lateinit var layoutSearchHistory: View

    private lateinit var rvSearchHistory: RecyclerView
    private lateinit var btnClearHistory: TextView

    private lateinit var historyAdapter: HistoryAdapter

    /**
     * Holds the result list. Page loads read its movies and append to them, so it must hold the
     * earlier pages of the current query.
     */
    lateinit var movieAdapter: TvFilterMovieAdapter
    
    var searchMode = "TRANSLATED" // "TRANSLATED" uses the ug_search action, anything else uses search

    // Keyboard letters (A-Z + Numbers + actions)
    private val keyRows = listOf(
        listOf("a", "b", "c", "d", "e", "f", "g"),
        listOf("h", "i", "j", "k", "l", "m", "n"),
        listOf("o", "p", "q", "r", "s", "t", "u"),
        listOf("v", "w", "x", "y", "z", "0", "1"),
        listOf("2", "3", "4", "5", "6", "7", "8"),
        listOf("9", "SPACE", "DEL", "SYM")
    )

    // Symbol style grid
    private val symbolRows = listOf(
        listOf("!", "@", "#", "$", "%", "^", "&"),
        listOf("*", "(", ")", "-", "_", "=", "+"),
        listOf("[", "]", "{", "}", "\\", "|", ";"),
        listOf(":", "'", "\"", ",", ".", "<", ">"),
        listOf("/", "?", "`", "~", " ", " ", " "),
        listOf(" ", "SPACE", "DEL", "ABC")
    )

    /**
     * Binds the views, wires paging, history and the clear button, then builds the letter
     * keyboard, which also gives the first key focus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_search)

        // Kids profiles get a themed background plus a FallingIconsView. Other profiles get plain
        // black.
        val isKids = UserProfileManager.isTvKidsProfile(this)
        if (isKids) {
            window.setBackgroundDrawableResource(R.drawable.bg_kids_mode)
            val contentView = findViewById<ViewGroup>(android.R.id.content)
            val rootView = contentView.getChildAt(0) as? ViewGroup
            // Index 0 places the added view first among the root's children, so with default
            // drawing order it is drawn beneath the rest of the layout.
            rootView?.addView(FallingIconsView(this), 0, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        } else {
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.BLACK))
        }

        // Helper function to convert dp to pixel values
        fun Int.dpToPx(): Int {
            return (this * resources.displayMetrics.density).toInt()
        }

        // Bind layout elements
        tvSearchQuery = findViewById(R.id.tv_search_query)
        keyboardGrid = findViewById(R.id.keyboard_grid)
        tvClearBtn = findViewById(R.id.tv_clear_btn)
        rvSearchResults = findViewById(R.id.rv_search_results)
        tvNoResults = findViewById(R.id.tv_no_results)
        pbSearchLoading = findViewById(R.id.pb_search_loading)

        // Five columns; the paging threshold below counts items, not rows.
        rvSearchResults.setNumColumns(5)
        movieAdapter = TvFilterMovieAdapter()
        rvSearchResults.setAdapter(movieAdapter)

        rvSearchResults.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only forward scrolling can start a page load; scrolling back never does.
                if (dy > 0 || dx > 0) {
                    val layoutManager = recyclerView.layoutManager ?: return
                    if (!isLoadingPage && hasMorePages) {
                        val visibleItemCount = layoutManager.childCount
                        val totalItemCount = layoutManager.itemCount
                        // The adapter position of the last attached child stands in for the last
                        // visible item; if no child exists it falls back to 0.
                        val lastVisibleItemPosition = recyclerView.getChildAt(visibleItemCount - 1)?.let { 
                            recyclerView.getChildAdapterPosition(it) 
                        } ?: 0
                        
                        // Loads the next page when the sum comes within 8 of the total. Example:
                        // 10 children attached, last position 19, 20 items: 10 + 19 = 29 >= 12, so
                        // page 2 is requested.
                        if (visibleItemCount + lastVisibleItemPosition >= totalItemCount - 8) {
                            // The page number is bumped before performSearch runs because the
                            // launched request reads currentPage when it builds its URL. The flag
                            // is set here, so later scroll events wait for this page.
                            isLoadingPage = true
                            currentPage++
                            performSearch(loadMore = true)
                        }
                    }
                }
            }
        })

        layoutSearchHistory = findViewById(R.id.layout_search_history)
        rvSearchHistory = findViewById(R.id.rv_search_history)
        btnClearHistory = findViewById(R.id.btn_clear_history)

        // History is a simple vertical list, unlike the result grid.
        rvSearchHistory.layoutManager = LinearLayoutManager(this)

        // Load search history from SharedPreferences
        val history = loadHistory()
        // Read once at startup; after that, saveToHistory and clearHistory push changes into the
        // adapter directly.
        historyAdapter = HistoryAdapter(history)
        rvSearchHistory.adapter = historyAdapter

        // Helper for Cyan highlight on focus
        fun applyFocusStyle(v: View, isFocused: Boolean, isSelected: Boolean) {
            if (isFocused) {
                v.backgroundTintList = ContextCompat.getColorStateList(this, R.color.pica_cyan)
                (v as TextView).setTextColor(Color.BLACK)
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                if (isSelected) {
                    v.backgroundTintList = ContextCompat.getColorStateList(this, R.color.pica_cyan)
                    (v as TextView).setTextColor(Color.BLACK)
                } else {
                    v.backgroundTintList = null
                    (v as TextView).setTextColor(Color.WHITE)
                }
            }
        }

        // Clearing history removes only the key for the current profile type, leaving the other
        // profile's list in place.
        btnClearHistory.setOnClickListener {
            clearHistory()
        }
        btnClearHistory.setOnFocusChangeListener { v, hasFocus ->
            v.backgroundTintList = if (hasFocus) ContextCompat.getColorStateList(this, R.color.pica_cyan) else null
            (v as TextView).setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
        }

        // An empty query makes performSearch cancel any pending search, clear the results and show
        // history or the placeholder without a request.
        tvClearBtn.setOnClickListener {
            searchQuery = ""
            tvSearchQuery.text = ""
            performSearch()
        }
        tvClearBtn.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.backgroundTintList = ContextCompat.getColorStateList(this, R.color.pica_cyan)
                (v as TextView).setTextColor(Color.BLACK)
            } else {
                v.backgroundTintList = null
                (v as TextView).setTextColor(Color.WHITE)
            }
        }

        // Called last because buildKeyboard focuses a key, and updateHistoryVisibility needs the
        // history views bound above.
        buildKeyboard()
        updateHistoryVisibility()
    }

    /**
     * Returns the saved queries newest first, as saveToHistory writes them, joined with a "|||"
     * separator.
     */
    private fun loadHistory(): List<String> {
        val prefs = getSharedPreferences("search_prefs", Context.MODE_PRIVATE)
        val isKids = UserProfileManager.isTvKidsProfile(this)
        val prefKey = if (isKids) "history_kids" else "history"
        // A missing key and an empty string both give an empty list rather than a list holding one
        // blank entry.
        val raw = prefs.getString(prefKey, "") ?: ""
        return if (raw.isEmpty()) listOf() else raw.split("|||")
    }

    /**
     * Moves the trimmed query to the front, dropping any earlier copy of it and the oldest entry
     * once the list exceeds 10, then persists the list and refreshes the adapter.
     */
    fun saveToHistory(query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return
        val prefs = getSharedPreferences("search_prefs", Context.MODE_PRIVATE)
        val currentList = loadHistory().toMutableList()
        // Exact-match removal, so "Batman" and "batman" are stored as two entries.
        currentList.remove(trimmed) // Remove duplicate
        currentList.add(0, trimmed) // Add to top
        // Only one item is added per call, so removing one overflow entry is enough. Example: 10
        // stored, new query added gives 11, and the 11th (oldest) is dropped.
        if (currentList.size > 10) {
            // Keep at most 10 entries
            currentList.removeAt(currentList.size - 1)
        }
        val isKids = UserProfileManager.isTvKidsProfile(this)
        val prefKey = if (isKids) "history_kids" else "history"
        // apply() writes asynchronously, but the adapter gets the new list straight away, so the
        // screen does not wait for the disk.
        prefs.edit().putString(prefKey, currentList.joinToString("|||")).apply()
        // Does not call updateHistoryVisibility; this runs after results arrive for a non-blank
        // query, while the history panel is hidden.
        historyAdapter.update(currentList)
    }

    /**
     * Empties the stored list and the adapter, then re-evaluates visibility so the panel hides and
     * the placeholder shows if the query is blank.
     */
    private fun clearHistory() {
        val isKids = UserProfileManager.isTvKidsProfile(this)
        val prefKey = if (isKids) "history_kids" else "history"
        val prefs = getSharedPreferences("search_prefs", Context.MODE_PRIVATE)
        prefs.edit().remove(prefKey).apply()
        historyAdapter.update(listOf())
        updateHistoryVisibility()
    }

    /**
     * Blank query: the history panel shows if any history is stored, otherwise the placeholder
     * text shows, and the result grid is hidden either way. Non-blank query: the grid shows and
     * history hides, and tvNoResults is left for the search code to manage.
     */
    private fun updateHistoryVisibility() {
        if (searchQuery.trim().isEmpty()) {
            layoutSearchHistory.visibility = if (loadHistory().isNotEmpty()) View.VISIBLE else View.GONE
            tvNoResults.visibility = if (loadHistory().isNotEmpty()) View.GONE else View.VISIBLE
            tvNoResults.text = "Search for a movie, series, or genre..."
            rvSearchResults.visibility = View.GONE
        } else {
            layoutSearchHistory.visibility = View.GONE
            rvSearchResults.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the whole grid from the current mode on every toggle, so per-key listeners are
     * recreated and focus moves to the first key of the new layout.
     */
    private fun buildKeyboard() {
        keyboardGrid.removeAllViews()

        fun Int.dpToPx(): Int {
            return (this * resources.displayMetrics.density).toInt()
        }

        val marginSmall = 3.dpToPx()
        val keyButtonSize = 42.dpToPx()
        val wideButtonWidth = 72.dpToPx()
        
        var initialFocusBtn: Button? = null

        // Both layouts have six rows ending with SPACE and DEL, so those keys stay in the same
        // place when switching modes.
        val currentKeyRows = if (isSymbolMode) symbolRows else keyRows

        for (rowList in currentKeyRows) {
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            for (key in rowList) {
                // A single-space string marks a gap cell; the space character itself is typed
                // through the SPACE key.
                if (key == " ") {
                    // Placeholder to keep grid aligned (transparent, not focusable)
                    val dummy = View(this).apply {
                        layoutParams = LinearLayout.LayoutParams(keyButtonSize, keyButtonSize).apply {
                            setMargins(marginSmall, marginSmall, marginSmall, marginSmall)
                        }
                    }
                    rowLayout.addView(dummy)
                    continue
                }

                // Each button keeps its key string through the click lambda, so the label shown
                // and the value handled are the same text.
                val btn = Button(this).apply {
                    text = key
                    isAllCaps = false
                    textSize = 14f
                    setTextColor(Color.WHITE)
                    background = ContextCompat.getDrawable(context, R.drawable.bg_panel_card)
                    
                    // Custom focus highlights
                    setOnFocusChangeListener { v, hasFocus ->
                        if (hasFocus) {
                            v.backgroundTintList = ContextCompat.getColorStateList(context, R.color.pica_cyan)
                            (v as Button).setTextColor(Color.BLACK)
                        } else {
                            v.backgroundTintList = null
                            (v as Button).setTextColor(Color.WHITE)
                        }
                    }

                    setOnClickListener {
                        handleKeyPress(key)
                    }
                }

                // The first real button created is the top-left key, "a" in letter mode and "!" in
                // symbol mode.
                if (initialFocusBtn == null) {
                    initialFocusBtn = btn
                }

                // Action keys are 72dp wide against 42dp for ordinary keys; all keys are 42dp
                // tall.
                val isWide = key == "SPACE" || key == "DEL" || key == "SYM" || key == "ABC"
                val params = LinearLayout.LayoutParams(
                    if (isWide) wideButtonWidth else keyButtonSize,
                    keyButtonSize
                ).apply {
                    setMargins(marginSmall, marginSmall, marginSmall, marginSmall)
                }

                rowLayout.addView(btn, params)
            }

            keyboardGrid.addView(rowLayout)
        }

        // Focus the first key initially
        initialFocusBtn?.requestFocus()
    }

    /**
     * Edits searchQuery for text and action keys and then searches. Mode switches return first
     * because they change no text.
     */
    private fun handleKeyPress(key: String) {
        when (key) {
            "DEL" -> {
                // DEL on an empty query leaves it empty but still falls through to performSearch,
                // which then only refreshes the empty state.
                if (searchQuery.isNotEmpty()) {
                    searchQuery = searchQuery.substring(0, searchQuery.length - 1)
                }
            }
            "SPACE" -> {
                searchQuery += " "
            }
            "SYM" -> {
                // Switching the keyboard layout keeps the current query and results untouched.
                isSymbolMode = true
                buildKeyboard()
                return // Return early so we don't perform search on mode switch
            }
            "ABC" -> {
                isSymbolMode = false
                buildKeyboard()
                return // Return early
            }
            else -> {
                searchQuery += key
            }
        }
        // Each text change starts a fresh search, and that search cancels the previous pending
        // one, so only the last key within the debounce window leads to a request.
        tvSearchQuery.text = searchQuery
        performSearch()
    }

    /**
     * The top row's last child is "g" in letter mode and "&" in symbol mode; both are buttons, so
     * they can take focus.
     */
    fun focusKeyboard() {
        // Focus the right-most key of the top row
        val firstRow = keyboardGrid.getChildAt(0) as? LinearLayout
        firstRow?.getChildAt(firstRow.childCount - 1)?.requestFocus()
    }

    /**
     * With loadMore false, any earlier job is cancelled and paging restarts at page 1. With
     * loadMore true, currentPage must already point at the next page, as the scroll listener
     * arranges.
     */
    private fun performSearch(loadMore: Boolean = false) {
        if (!loadMore) {
            searchJob?.cancel()
            currentPage = 1
            hasMorePages = true
            isLoadingPage = false
        }
        // Runs before the blank check, so clearing the query hides the grid and brings history
        // back even though no request is made.
        updateHistoryVisibility()
        if (searchQuery.trim().isEmpty()) {
            movieAdapter.updateMovies(emptyList())
            pbSearchLoading.visibility = View.GONE
            return
        }

        val query = searchQuery.trim()

        // Fresh searches wait 500ms, then clear the grid and show the spinner. Page loads skip the
        // delay and keep the existing items.
        val job = scope.launch {
            if (!loadMore) {
                // Debounce search for typing speeds (wait 500ms before fetching)
                delay(500)

                // Runs only after the delay, so a search cancelled during the wait leaves the
                // previous results on screen.
                tvNoResults.visibility = View.GONE
                pbSearchLoading.visibility = View.VISIBLE
                movieAdapter.updateMovies(emptyList())
            } else {
                // Repeats the flag the scroll listener already set, so page loads started any
                // other way are guarded too.
                isLoadingPage = true
                pbSearchLoading.visibility = View.VISIBLE
            }

            try {
                // Form encoding, so spaces become plus signs: "the office" is sent as
                // keyword=the+office.
                val encodedKeyword = URLEncoder.encode(query, "UTF-8")
                // Example: searchMode "TRANSLATED" gives action=ug_search; any other value gives
                // action=search.
                val actionParam = if (searchMode == "TRANSLATED") "ug_search" else "search"
                var url = "${com.rensavan.app.SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=$actionParam&keyword=$encodedKeyword&page=$currentPage"
                // Kids profiles add profile=kids to the request, on top of the client-side genre
                // filter below.
                if (UserProfileManager.isTvKidsProfile(this@TvSearchActivity)) {
                    url += "&profile=kids"
                }

                val request = Request.Builder().url(url).build()
                // Blocking execute runs on the IO dispatcher; the coroutine then resumes on Main
                // for the checks and UI updates that follow.
                val response = withContext(Dispatchers.IO) { client.newCall(request).execute() }

                // A non-2xx status ends this job; for a page load only the spinner and flag are
                // reset, and the grid keeps its items.
                if (!response.isSuccessful) {
                    withContext(Dispatchers.Main) {
                        pbSearchLoading.visibility = View.GONE
                        isLoadingPage = false
                        if (!loadMore) {
                            tvNoResults.visibility = View.VISIBLE
                            tvNoResults.text = "Network error (${response.code})"
                        }
                    }
                    return@launch
                }

                // An empty or missing body makes JSONObject throw, which the outer catch reports
                // as a general search error.
                val bodyStr = response.body?.string() ?: ""
                val json = JSONObject(bodyStr)

                // A missing "code" defaults to 1, so only an explicit 0 counts as success.
                val apiCode = json.optInt("code", 1)
                if (apiCode != 0) {
                    withContext(Dispatchers.Main) {
                        pbSearchLoading.visibility = View.GONE
                        isLoadingPage = false
                        if (!loadMore) {
                            tvNoResults.visibility = View.VISIBLE
                            tvNoResults.text = "Search error"
                        }
                    }
                    return@launch
                }

                val dataObj = json.optJSONObject("data")
                val itemsArr = dataObj?.optJSONArray("items")

                val movies = mutableListOf<Movie>()

            // Read once per response, so the filters use the same settings for every item in the
            // page.
            val isTvKids = UserProfileManager.isTvKidsProfile(this@TvSearchActivity)
            val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            // Kids profiles never allow adult content, whatever the stored preference says.
            val allowAdult = if (isTvKids) false else prefs.getBoolean("pref_allow_adult", false)

            if (itemsArr != null) {
                    for (i in 0 until itemsArr.length()) {
                        try {
                            val item = itemsArr.getJSONObject(i)
                            val genre = item.optString("genre", "")

                            // KIDS MODE FILTER: Skip Anime entirely
                            if (isTvKids) {
                                // The anime check runs before the allow list, so "Animation,
                                // Anime" is skipped even though it also contains "animation".
                                if (genre.contains("anime", ignoreCase = true)) continue

                                // KIDS MODE FILTER: Allow only family/cartoon/kids/animation
                                val isKidsGenre = genre.contains("family", ignoreCase = true) ||
                                                  genre.contains("animation", ignoreCase = true) ||
                                                  genre.contains("kids", ignoreCase = true) ||
                                                  genre.contains("cartoon", ignoreCase = true)
                                // Kids items need one of family, animation, kids or cartoon
                                // somewhere in the genre string; an empty genre is skipped.
                                if (!isKidsGenre) continue
                            }

                            // Filter Adult Content if not allowed
                            if (!allowAdult) {
                                // Case-insensitive substring match, so any genre text containing
                                // "adult" is dropped.
                                if (genre.contains("adult", ignoreCase = true)) continue
                            }

                            // A "cover" object supplies its "url"; if there is none, a plain
                            // "cover" string is used.
                            val coverObj = item.optJSONObject("cover")
                            var thumbStr = coverObj?.optString("url") ?: item.optString("cover", "")
                            // A relative path gets the base URL and a slash in front; a value
                            // beginning with "http" is kept as it is.
                            if (thumbStr.isNotBlank() && !thumbStr.startsWith("http")) {
                                thumbStr = "${com.rensavan.app.SecurityUtils.getBaseUrl()}/$thumbStr"
                            }

                            // Prefers "subjectId" and falls back to "id", then to an empty string.
                            val subId = item.optString("subjectId", item.optString("id", ""))
                            val title = item.optString("title", "")

                            // Only subjectType 2 marks a series; a missing field defaults to 1,
                            // which counts as not a series.
                            val isSeries = item.optInt("subjectType", 1) == 2
                            val displayRating = item.optString("rating", "N/A")

                            val displayYear = item.optString("year", "")
                            
                            // Extract VJ name from search response (vjName / vjname)
                            val vjName = item.optString("vjName", item.optString("vjname", ""))

                            val itemModel = Movie(
                                id = subId,
                                title = title,
                                coverUrl = thumbStr,
                                year = displayYear,
                                rating = displayRating,
                                vjName = vjName,
                                genre = genre,
                                isSeries = isSeries
                            )

                            movies.add(itemModel)
                        } catch (e: Exception) {
                            // A malformed item is logged and skipped, so one bad entry does not
                            // drop the rest of the page.
                            Log.e("TvSearchActivity", "Error parsing movie item", e)
                        }
                    }
                }

                // Already on Main through the scope, so this switch keeps the UI code explicit
                // rather than moving threads.
                withContext(Dispatchers.Main) {
                    pbSearchLoading.visibility = View.GONE
                    isLoadingPage = false
                    // History is saved only when at least one item survives the filters, so a
                    // query with no visible results is not remembered.
                    if (movies.isNotEmpty()) {
                        // Save successful search to history
                        saveToHistory(query)
                        
                        // Page results are added after the adapter's current items; fresh results
                        // replace them.
                        if (loadMore) {
                            val currentList = movieAdapter.movies.toMutableList()
                            currentList.addAll(movies)
                            movieAdapter.updateMovies(currentList)
                        } else {
                            movieAdapter.updateMovies(movies)
                        }
                        // Counted after filtering. Example: a page of 20 where 3 items are
                        // filtered out leaves 17, so no further page is requested.
                        hasMorePages = movies.size >= 20
                    } else {
                        // An empty page stops paging, and the grid keeps what it already shows.
                        hasMorePages = false
                        if (!loadMore) {
                            tvNoResults.visibility = View.VISIBLE
                            tvNoResults.text = "No results found for '$query'"
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches JSON parse errors and network exceptions; cancellation of the job also
                // lands here.
                Log.e("TvSearchActivity", "Search error", e)
                withContext(Dispatchers.Main) {
                    pbSearchLoading.visibility = View.GONE
                    isLoadingPage = false
                    if (!loadMore) {
                        tvNoResults.visibility = View.VISIBLE
                        tvNoResults.text = "Error occurred during search"
                    }
                }
            }
        }
        // Page loads are kept here too, so a new query cancels an older query's page load as well
        // as a pending first-page search.
        searchJob = job
    }

    /**
     * Cancelling the scope stops a search still waiting in its delay, so it cannot update views
     * after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * An inner class, so a tapped entry can set the activity's query and start a search.
     */
    inner class HistoryAdapter(private var items: List<String>) :
        RecyclerView.Adapter<HistoryAdapter.VH>() {

        inner class VH(val view: TextView) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val tv = TextView(parent.context)
            val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(0, 0, 0, 8.dpToPx())
            tv.layoutParams = lp
            tv.setPadding(16.dpToPx(), 12.dpToPx(), 16.dpToPx(), 12.dpToPx())
            tv.textSize = 16f
            tv.setTextColor(Color.WHITE)
            tv.background = ContextCompat.getDrawable(tv.context, R.drawable.bg_panel_card)
            tv.isFocusable = true
            tv.isFocusableInTouchMode = true

            tv.setOnFocusChangeListener { v, hasFocus ->
                v.backgroundTintList = if (hasFocus) ContextCompat.getColorStateList(v.context, R.color.pica_cyan) else null
                (v as TextView).setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
            }

            return VH(tv)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The query is captured per bind, so each row searches for its own text even when
            // views are recycled.
            val query = items[position]
            holder.view.text = query
            // A successful history search is saved again, which moves it to the top of the list.
            holder.view.setOnClickListener {
                searchQuery = query
                tvSearchQuery.text = searchQuery
                performSearch()
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Replaces the whole list and redraws every row; this is enough because the list holds at
         * most 10 entries.
         */
        fun update(newItems: List<String>) {
            items = newItems
            notifyDataSetChanged()
        }

        /**
         * Uses the activity's display density, as the keyboard's own conversion does.
         */
        fun Int.dpToPx(): Int {
            return (this * resources.displayMetrics.density).toInt()
        }
    }

}
