/*
 * Shows a TV detail screen for one title: a hero row at the top, then, for series, a row of season
 * chips and a row of episode cards, and finally a row of related titles. onViewCreated reads the
 * launching intent into a HeroModel and builds the row adapter with the hero row already in it.
 * loadDetails then runs up to three requests in order: detail, episodes (series only) and related.
 * Each request parses JSON off the main thread and applies results on the main thread, but only
 * while the fragment is still added. The hero row is refreshed in place by changing heroModel and
 * notifying position 0, and the key listener expects the hero row to stay at that position.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View

import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class TvMovieDetailFragment : RowsSupportFragment() {

    /**
     * Adapter of the vertical list of rows. The hero row is added first, so it stays at position
     * 0; the seasons, episodes and related rows are appended after it as their data arrives.
     */
    internal lateinit var mAdapter: ArrayObjectAdapter
    /**
     * Single shared adapter for the episode row. Clicking or focusing a season chip clears it and
     * refills it with that season's episodes, so the episode row is swapped in place rather than
     * rebuilt.
     */
    internal lateinit var mEpisodesAdapter: ArrayObjectAdapter
    /**
     * Coroutines run on the main dispatcher with their own Job, so every launch is cancelled
     * together in onDestroy; network calls switch to the IO dispatcher explicitly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    internal val client: OkHttpClient = NetworkModule.client
    /**
     * Set from the intent in onViewCreated; used in every request URL, passed on to the player,
     * and compared against related items so the current title is not listed as related to itself.
     */
    private var movieId = ""
    private var movieTitle = ""
    internal var isSeries = false
    private var movieCover = ""
    /**
     * Built from the intent extras and then changed in place by loadDetails; the hero row holds
     * this same object, so after a change only a notify on position 0 is needed to redraw it.
     */
    internal lateinit var heroModel: HeroModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing string extras become empty strings, and missing booleans become false, so none
        // of these fields is null.
        movieId = requireActivity().intent.getStringExtra("movie_id") ?: ""
        movieTitle = requireActivity().intent.getStringExtra("movie_title") ?: ""
        isSeries = requireActivity().intent.getBooleanExtra("is_series", false)
        movieCover = requireActivity().intent.getStringExtra("movie_cover") ?: ""
        val intentRating = requireActivity().intent.getStringExtra("movie_rating") ?: ""
        val intentYear = requireActivity().intent.getStringExtra("movie_year") ?: ""
        val intentGenre = requireActivity().intent.getStringExtra("movie_genre") ?: ""
        val intentPremium = requireActivity().intent.getBooleanExtra("movie_premium", false)

        // The cover is also used as the first backdrop, so the hero has an image before the detail
        // request can supply a real backdrop.
        heroModel = HeroModel(
            movieId = movieId,
            movieTitle = movieTitle,
            movieCover = movieCover,
            backdropUrl = movieCover,
            isSeries = isSeries,
            rating = intentRating,
            year = intentYear,
            genre = intentGenre,
            isPremium = intentPremium
        )

        mEpisodesAdapter = ArrayObjectAdapter(TvEpisodeCardPresenter())

        val presenterSelector = ClassPresenterSelector()

        // The presenter selector picks a presenter by the row's class: plain ListRow for episodes
        // and related titles, SeasonListRow with its own header presenter, and HeroRow with the
        // hero presenter.
        presenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE))

        val seasonRowPresenter = ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE).apply {
            this.headerPresenter = TvHeaderPresenter()
        }
        presenterSelector.addClassPresenter(SeasonListRow::class.java, seasonRowPresenter)
        presenterSelector.addClassPresenter(HeroRow::class.java, HeroPresenter())
        
        mAdapter = ArrayObjectAdapter(presenterSelector)
        adapter = mAdapter
        
        // Adding the hero row first fixes it at adapter position 0, which the key routing below
        // and every notifyArrayItemRangeChanged(0, 1) call depend on.
        mAdapter.add(HeroRow(heroModel))

        // Route D-pad focus between the hero buttons, the rows below and the activity's tab bar
        view.post {
            val grid = verticalGridView
            // Posted so that verticalGridView exists once the view is laid out. With clipToPadding
            // off, rows are not clipped at the grid's padding edge.
            grid?.clipToPadding = false

            // Handles only key-down events. Returning true consumes the key after focus has been
            // moved by hand; returning false lets the grid's normal focus search run.
            grid?.setOnKeyInterceptListener { event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val focused = grid.focusedChild
                    if (focused != null) {
                        // Adapter position of the row that holds focus: 0 is the hero row, 1 is
                        // the first row below it (the seasons row for a series, otherwise related
                        // titles).
                        val focusPos = grid.getChildAdapterPosition(focused)
                        
                        // Pressing up from the first row below the hero goes to Add to list when
                        // that button is visible, and to Play now otherwise, instead of wherever
                        // the default focus search would land.
                        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP && focusPos == 1) {
                            val heroVh = grid.findViewHolderForAdapterPosition(0)
                            val heroView = heroVh?.itemView
                            val addBtn = heroView?.findViewById<android.widget.Button>(com.rensavan.app.R.id.btn_add_to_list)
                            val playBtn = heroView?.findViewById<android.widget.Button>(com.rensavan.app.R.id.btn_play_now)
                            if (addBtn != null && addBtn.visibility == View.VISIBLE) {
                                addBtn.requestFocus()
                                return@setOnKeyInterceptListener true
                            } else if (playBtn != null) {
                                playBtn.requestFocus()
                                return@setOnKeyInterceptListener true
                            }
                        } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && focusPos == 0) {
                            // Pressing down inside the hero moves from Add to list to the next
                            // row, or from Play now to Add to list when it is visible. In any
                            // other case the key is passed on.
                            val heroVh = grid.findViewHolderForAdapterPosition(0)
                            val heroView = heroVh?.itemView
                            val addBtn = heroView?.findViewById<android.widget.Button>(com.rensavan.app.R.id.btn_add_to_list)
                            val playBtn = heroView?.findViewById<android.widget.Button>(com.rensavan.app.R.id.btn_play_now)
                            if (addBtn != null && addBtn.isFocused) {
                                val nextRow = grid.findViewHolderForAdapterPosition(1)?.itemView
                                if (nextRow != null) {
                                    nextRow.requestFocus()
                                    return@setOnKeyInterceptListener true
                                }
                            } else if (playBtn != null && playBtn.isFocused && addBtn != null && addBtn.visibility == View.VISIBLE) {
                                addBtn.requestFocus()
                                return@setOnKeyInterceptListener true
                            }
                        } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP && focusPos == 0) {
                            val heroVh = grid.findViewHolderForAdapterPosition(0)
                            val heroView = heroVh?.itemView
                            val playBtn = heroView?.findViewById<android.widget.Button>(com.rensavan.app.R.id.btn_play_now)
                            // Only Play now sends focus up and out of the grid. Up from another
                            // hero button falls through to the default handling.
                            if (playBtn != null && playBtn.isFocused) {
                                // Route focus to the tab navigation bar externally provided by the Activity layout
                                val tabBar = requireActivity().findViewById<android.widget.LinearLayout>(com.rensavan.app.R.id.tabContainer)
                                // The tab bar is looked up in the activity layout. Focus only
                                // moves to its first child if the bar exists, is showing and has
                                // at least one child; otherwise the key goes on to the grid.
                                if (tabBar != null && tabBar.isShown && tabBar.childCount > 0) {
                                    tabBar.getChildAt(0).requestFocus()
                                    return@setOnKeyInterceptListener true
                                }
                            }
                        }
                    }
                }
                false
            }
        }

        // Clicks cover two kinds of item: a season chip fills the shared episode row, and a Movie
        // either plays an episode or opens another detail screen.
        setOnItemViewClickedListener { _, item, _, _ ->
            if (item is SeasonModel) {
                mEpisodesAdapter.clear()
                mEpisodesAdapter.addAll(0, item.episodes)
            } else if (item is Movie) {
                // Episode cards carry their numbers in the id that loadDetails builds, shaped as
                // episode_<episode>_<globalEpisode>; every other Movie is a related title.
                if (item.id.startsWith("episode_")) {
                    // Example: episode_3_12 becomes 3_12, then the parts are 3 and 12, so epNum is
                    // 3 and globalEp is 12. For episode_3_ the second part is empty and no
                    // global_episode extra is sent.
                    val parts = item.id.replace("episode_", "").split("_")
                    // A part that is missing or not a number makes epNum default to 1, so
                    // episode_abc_ plays episode 1.
                    val epNum = parts.getOrNull(0)?.toIntOrNull() ?: 1
                    val globalEp = parts.getOrNull(1) ?: ""

                    val prefs = requireContext().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
                    val subStatus = prefs.getString("subscription_status", "inactive") ?: "inactive"
                    // The premium gate applies only to episodes. The premium flag comes from the
                    // intent or from the detail response, and a status other than exactly active
                    // opens the payments screen instead of the player.
                    if (heroModel.isPremium && subStatus != "active") {
                        val payIntent = Intent(requireContext(), TvPaymentsActivity::class.java)
                        startActivity(payIntent)
                        return@setOnItemViewClickedListener
                    }

                    // The player gets the parent title's id, title and cover along with the
                    // episode number, and not the episode card's own id.
                    val intent = Intent(requireContext(), PlayerActivity::class.java)
                    intent.putExtra("movie_id", movieId)
                    intent.putExtra("movie_title", movieTitle)
                    intent.putExtra("is_series", true)
                    intent.putExtra("movie_cover", movieCover)
                    intent.putExtra("episode", epNum)
                    if (globalEp.isNotEmpty()) {
                        intent.putExtra("global_episode", globalEp)
                    }
                    startActivity(intent)
                } else {
                    // Related titles open a fresh detail activity with the same extras this
                    // fragment reads in onViewCreated, plus movie_vj, which loadDetails uses to
                    // choose its related request.
                    val intent = Intent(requireContext(), TvMovieDetailActivity::class.java)
                    intent.putExtra("movie_id", item.id)
                    intent.putExtra("movie_title", item.title)
                    intent.putExtra("is_series", item.isSeries)
                    intent.putExtra("movie_cover", item.coverUrl)
                    intent.putExtra("movie_rating", item.rating)
                    intent.putExtra("movie_year", item.year)
                    intent.putExtra("movie_genre", item.genre)
                    intent.putExtra("movie_vj", item.vjName)
                    intent.putExtra("movie_premium", item.isPremium)
                    startActivity(intent)
                }
            }
        }

        // Moving focus onto a season chip fills the episode row without a click. The work is
        // posted to the view, and isAdded is checked, so the adapter is not changed during the
        // selection callback or after the fragment is detached.
        setOnItemViewSelectedListener { _, item, _, _ ->
            if (item is SeasonModel) {
                // Show the episodes of a season as soon as its chip gets focus
                view.post {
                    if (isAdded) {
                        mEpisodesAdapter.clear()
                        mEpisodesAdapter.addAll(0, item.episodes)
                    }
                }
            }
        }

        // Started after the hero row and listeners are in place, so rows added later by the
        // coroutine land below the hero.
        loadDetails()
    }

    /**
     * Runs three requests one after another in one coroutine: details, episodes (only when
     * isSeries is set) and related. An exception at any point skips every later step and is only
     * logged, so the screen keeps whatever rows were already added.
     */
    private fun loadDetails() {
        scope.launch {
            try {
                val baseUrl = SecurityUtils.getBaseUrl()

                // 1. Fetch Detail Info
                val detailUrl = "${baseUrl}/mobile_proxy_v2.php?action=detail&subjectId=$movieId"
                val detailReq = Request.Builder().url(detailUrl).build()
                // execute() blocks, so it runs on the IO dispatcher; the coroutine itself stays on
                // the main thread between requests.
                val detailRes = withContext(Dispatchers.IO) { client.newCall(detailReq).execute() }

                var backdropUrl = ""
                if (detailRes.isSuccessful) {
                    val bodyStr = detailRes.body?.string() ?: ""
                    val json = JSONObject(bodyStr)
                    // A missing code counts as 1, so the detail block only runs when the response
                    // carries code 0 explicitly. Otherwise the hero keeps its intent values.
                    if (json.optInt("code", 1) == 0) {
                        // Use the data block when present, otherwise the root object
                        val dataObj = json.optJSONObject("data") ?: json

                        // Each field tries one key and falls back to another. For example,
                        // introduction is used when present, otherwise description, and otherwise
                        // an empty string.
                        val description = dataObj.optString("introduction", dataObj.optString("description", ""))
                        // backdrop may be an object with a url field or a plain string; relative
                        // paths are made absolute against the base URL, so img/a.jpg becomes
                        // <baseUrl>/img/a.jpg.
                        backdropUrl = dataObj.optJSONObject("backdrop")?.optString("url", "") ?: dataObj.optString("backdrop", "") ?: ""
                        if (backdropUrl.isNotBlank() && !backdropUrl.startsWith("http")) {
                            backdropUrl = "${baseUrl}/${backdropUrl}"
                        }

                        val rating = dataObj.optString("score", dataObj.optString("rating", ""))
                        val yearStr = dataObj.optString("releaseDate", dataObj.optString("release_date", ""))
                        // Keeps the first four characters of the release date, so 2019-05-01 gives
                        // 2019. Strings shorter than four characters fall back to the year key.
                        val year = if (yearStr.length >= 4) yearStr.substring(0, 4) else dataObj.optString("year", "")

                        // Parse genres array robustly
                        var genresArr = dataObj.optJSONArray("genreList")
                        // Genres can come as genreList or genres. Each entry may be an object with
                        // a name or a plain string, and empty names are dropped before joining, so
                        // [{name:Drama},{name:""},"Action"] gives "Drama, Action".
                        if (genresArr == null) {
                            genresArr = dataObj.optJSONArray("genres")
                        }
                        var genresStr = ""
                        if (genresArr != null && genresArr.length() > 0) {
                            val genresList = mutableListOf<String>()
                            for (i in 0 until genresArr.length()) {
                                val g = genresArr.optJSONObject(i)
                                if (g != null) {
                                    genresList.add(g.optString("name", ""))
                                } else {
                                    genresList.add(genresArr.optString(i, ""))
                                }
                            }
                            genresStr = genresList.filter { it.isNotEmpty() }.joinToString(", ")
                        } else {
                            // When there is no genre array with entries, genres is read as a
                            // single string instead.
                            genresStr = dataObj.optString("genres", "")
                        }
                        
                        // The trailer URL is made absolute the same way as the backdrop.
                        var trailerUrl = dataObj.optString("trailer_url", dataObj.optString("trailer", "")) ?: ""
                        if (trailerUrl.isNotBlank() && !trailerUrl.startsWith("http")) {
                            trailerUrl = "${baseUrl}/${trailerUrl}"
                        }

                        withContext(Dispatchers.Main) {
                            // The fragment may have been detached while the request ran; in that
                            // case nothing is written to the activity, heroModel or the adapter.
                            if (!isAdded) return@withContext
                            // Pass dynamic URL background to host activity
                            val hostActivity = activity
                            // The backdrop is sent to the host activity even when it is empty, but
                            // heroModel only takes fields that are not empty, so values from the
                            // intent are kept when the response leaves them out.
                            if (hostActivity is TvMovieDetailActivity) {
                                hostActivity.updateBackdrop(backdropUrl)
                            }
                            // Update Hero details
                            heroModel.description = description
                            if (backdropUrl.isNotEmpty()) heroModel.backdropUrl = backdropUrl
                            if (rating.isNotEmpty()) heroModel.rating = rating
                            if (year.isNotEmpty()) heroModel.year = year
                            if (genresStr.isNotEmpty()) heroModel.genre = genresStr
                            if (trailerUrl.isNotEmpty()) heroModel.trailerUrl = trailerUrl
                            // Premium is only ever switched on here. A title marked premium by the
                            // intent stays premium even if the response says is_premium is 0.
                            heroModel.isPremium = heroModel.isPremium || dataObj.optInt("is_premium", 0) == 1
                            // heroModel was changed in place, so the hero row at position 0 is
                            // rebound to show the new values.
                            mAdapter.notifyArrayItemRangeChanged(0, 1)
                        }
                    }
                }

                // 2. Fetch Episodes if Series
                if (isSeries) {
                    // The episodes request runs after the detail request, and only for series, so
                    // it sees no changes from the detail step apart from heroModel.
                    val epUrl = "${baseUrl}/mobile_proxy_v2.php?action=episodes&subjectId=$movieId"
                    val epReq = Request.Builder().url(epUrl).build()
                    val epRes = withContext(Dispatchers.IO) { client.newCall(epReq).execute() }

                    if (epRes.isSuccessful) {
                        val bodyStr = epRes.body?.string() ?: ""
                        val json = JSONObject(bodyStr)

                        // Same code-0 rule as the details; any other code yields a null dataObj
                        // and no seasons are built.
                        val dataObj = if (json.optInt("code", 1) == 0) {
                            json.optJSONObject("data")
                        } else {
                            null
                        }

                        // Seasons are read from list or, failing that, from seasons.
                        val seasonsArr = dataObj?.optJSONArray("list")
                                        ?: dataObj?.optJSONArray("seasons")

                        if (seasonsArr != null && seasonsArr.length() > 0) {
                            val seasonsMap = mutableMapOf<Int, MutableList<Movie>>()

                            for (i in 0 until seasonsArr.length()) {
                                val season = seasonsArr.optJSONObject(i) ?: continue
                                // The season number falls back through se, season and seasonNumber
                                // to the 1-based array index, so an entry without any of these
                                // keys at index 0 becomes season 1.
                                val seasonNum = season.optInt("se", season.optInt("season", season.optInt("seasonNumber", i + 1)))
                                val epsArr = season.optJSONArray("episodes") ?: season.optJSONArray("list")

                                // Entries with the same season number share one list through
                                // getOrPut, so duplicate seasons are merged rather than repeated.
                                val eps = seasonsMap.getOrPut(seasonNum) { mutableListOf() }
                                if (epsArr != null) {
                                    for (j in 0 until epsArr.length()) {
                                        val ep = epsArr.optJSONObject(j) ?: continue
                                        // Episode numbers are kept as strings and default to the
                                        // 1-based position, so an unnamed third episode is titled
                                        // "Episode 3".
                                        val epNum = ep.optString("episode", (j + 1).toString())
                                        val globalEp = ep.optString("globalEpisode", "")
                                        var epTitle = ep.optString("title", "")
                                        if (epTitle.isEmpty()) {
                                            epTitle = "Episode $epNum"
                                        }
                                        val episodeMovie = Movie(
                                            id = "episode_${epNum}_${globalEp}", // Encode necessary dispatch values
                                            title = epTitle,
                                            coverUrl = movieCover,
                                            isSeries = true
                                        )
                                        eps.add(episodeMovie)
                                    }
                                } else {
                                    // Fallback handling for flat episode arrays
                                    val epNum = season.optString("episode", (i + 1).toString())
                                    // When a season entry has no episode array, the entry itself
                                    // becomes one episode. Its season comes from the same
                                    // fallback, so each flat entry without a season key lands in
                                    // its own season.
                                    val globalEp = season.optString("globalEpisode", "")
                                    var epTitle = season.optString("title", "")
                                    if (epTitle.isEmpty()) {
                                        epTitle = "Episode $epNum"
                                    }
                                    val episodeMovie = Movie(
                                        id = "episode_${epNum}_${globalEp}",
                                        title = epTitle,
                                        coverUrl = movieCover,
                                        isSeries = true
                                    )
                                    eps.add(episodeMovie)
                                }
                            }

                            // Counts every parsed episode across seasons, including those in
                            // seasons that get no chip.
                            var totalEpisodesCount = 0
                            for (eps in seasonsMap.values) totalEpisodesCount += eps.size

                            withContext(Dispatchers.Main) {
                                if (!isAdded) return@withContext
                                val seasonsAdapter = ArrayObjectAdapter(SeasonChipPresenter())
                                var firstSeasonEps: List<Movie>? = null
                                
                                // toSortedMap orders chips by season number whatever the response
                                // order; seasons with no episodes get no chip.
                                for ((sNum, sEps) in seasonsMap.toSortedMap()) {
                                    if (sEps.isNotEmpty()) {
                                        // Pads single digits, so season 3 becomes S03 and season
                                        // 12 stays S12.
                                        val sTitle = if (sNum < 10) "S0$sNum" else "S$sNum"
                                        seasonsAdapter.add(SeasonModel(sTitle, sNum, sEps))
                                        if (firstSeasonEps == null) {
                                            firstSeasonEps = sEps
                                        }
                                    }
                                }

                                // The season and episode rows are only added when at least one
                                // season has episodes. The episode row opens showing the
                                // lowest-numbered such season.
                                if (seasonsAdapter.size() > 0) {
                                    mAdapter.add(
                                        SeasonListRow(
                                            HeaderItem("Seasons"),
                                            seasonsAdapter
                                        )
                                    )
                                    if (firstSeasonEps != null) {
                                        mEpisodesAdapter.addAll(0, firstSeasonEps)
                                    }
                                    // The episode row wraps the shared mEpisodesAdapter, so later
                                    // season clicks or focus changes refill this same row.
                                    mAdapter.add(ListRow(mEpisodesAdapter))
                                }

                                // Update total episode count in the hero row
                                heroModel.episodesCount = totalEpisodesCount
                                // The hero is rebound again, now with the episode count, even if
                                // no season row was added.
                                mAdapter.notifyArrayItemRangeChanged(0, 1)
                            }
                        }
                    }
                }

                // 3. Fetch Related/Similar Movies
                val incomingVjName = requireActivity().intent.getStringExtra("movie_vj") ?: ""
                // isUgandanContext depends only on whether the intent carried a movie_vj value; it
                // switches the related request to VJ-based endpoints.
                val isUgandanContext = incomingVjName.isNotEmpty()
                // Uses the first comma-separated genre after the detail step may have replaced it,
                // so "Drama, Action" gives Drama; with no genre it falls back to Action.
                val genreForRelated = heroModel.genre.split(",").firstOrNull()?.trim().orEmpty().ifEmpty { "Action" }
                
                val relatedUrl = if (isUgandanContext) {
                    val isKidsProfile = UserProfileManager.isTvKidsProfile(requireContext())
                    if (isKidsProfile) {
                        "${baseUrl}/mobile_proxy_v2.php?action=ug_search&keyword=${java.net.URLEncoder.encode(incomingVjName, "UTF-8")}&profile=kids"
                    } else {
                        "${baseUrl}/mobile_proxy_v2.php?action=ug_catalog&vjname=${java.net.URLEncoder.encode(incomingVjName, "UTF-8")}"
                    }
                } else {
                    // Without a VJ, the related list comes from the filter action, with tabId 3
                    // for series and 2 otherwise, page 1, and the profile=kids flag added for kids
                    // profiles.
                    val tabId = if (isSeries) 3 else 2
                    val baseRelatedUrl = "${baseUrl}/mobile_proxy_v2.php?action=filter&tabId=$tabId&genre=${java.net.URLEncoder.encode(genreForRelated, "UTF-8")}&page=1"
                    if (UserProfileManager.isTvKidsProfile(requireContext())) {
                        "$baseRelatedUrl&profile=kids"
                    } else {
                        baseRelatedUrl
                    }
                }

                val relatedReq = Request.Builder().url(relatedUrl).build()
                val relatedRes = withContext(Dispatchers.IO) { client.newCall(relatedReq).execute() }

                if (relatedRes.isSuccessful) {
                    // A missing body parses as an empty object, and the data block is used when
                    // present, otherwise the root.
                    val resStr = relatedRes.body?.string() ?: "{}"
                    val resJson = JSONObject(resStr)
                    val dataObj = resJson.optJSONObject("data") ?: resJson
                    
                    var itemsArr = dataObj.optJSONArray("items")
                    // Items come from items. Failing that, they come from the movies of the first
                    // entry in categories; later categories are not read.
                    if (itemsArr == null && dataObj.has("categories")) {
                        val categories = dataObj.optJSONArray("categories")
                        if (categories != null && categories.length() > 0) {
                            val firstCat = categories.optJSONObject(0)
                            itemsArr = firstCat?.optJSONArray("movies")
                        }
                    }

                    if (itemsArr != null) {
                        val relatedMovies = mutableListOf<Movie>()
                        val isKidsProfile = UserProfileManager.isTvKidsProfile(requireContext())
                        // Adult titles are only shown when the profile is not a kids profile and
                        // pref_allow_adult is set; the default is false.
                        val adultAllowed = !isKidsProfile && requireContext().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).getBoolean("pref_allow_adult", false)
                        for (i in 0 until itemsArr.length()) {
                            val m = itemsArr.optJSONObject(i) ?: continue
                            val genre = m.optString("genre", "")
                            
                            // Kids filtering is done in this order: anything containing anime is
                            // dropped first, then anything that lacks all of family, animation,
                            // kids and cartoon. So "Animation, Anime" is dropped while "Family
                            // Comedy" is kept. All matches ignore case.
                            if (isKidsProfile && genre.contains("anime", true)) {
                                continue
                            }
                            
                            // Kids profiles only get family, animation, kids or cartoon titles
                            val isKidsBlocked = isKidsProfile && !genre.contains("family", true) && !genre.contains("animation", true) && !genre.contains("kids", true) && !genre.contains("cartoon", true)
                            if (isKidsBlocked) {
                                continue
                            }
                            if (!adultAllowed && genre.contains("adult", true)) {
                                continue
                            }
                            val relId = m.optString("subjectId", m.optString("id", ""))
                            // The current title is skipped by comparing ids.
                            if (relId != movieId) {
                                val coverRaw = m.optJSONObject("cover")?.optString("url", "") ?: m.optString("cover_url", m.optString("cover", ""))
                                // Covers may be an object with a url, or cover_url, or cover.
                                // Relative paths are joined to the base URL, and the replace
                                // collapses the doubled slash this can produce after the host.
                                val coverUrl = if (coverRaw.isBlank()) "" else if (coverRaw.startsWith("http")) coverRaw else "$baseUrl/$coverRaw".replace("streamhost.example//", "streamhost.example/")
                                val title = m.optString("title", "")
                                val sStatus = m.optInt("series_status", 0)
                                val tType = m.optString("type", "")
                                // An item counts as a series if its series_status is above 0 or
                                // its type is exactly series.
                                val isSer = sStatus > 0 || tType == "series"
                                // An item with no VJ name of its own takes the incoming one, so
                                // opening it keeps the VJ-based related request.
                                val vjName = m.optString("vjName", m.optString("vjname", incomingVjName))

                                // Items missing either a title or an id are dropped.
                                if (title.isNotEmpty() && relId.isNotEmpty()) {
                                    relatedMovies.add(
                                        Movie(
                                            id = relId,
                                            title = title,
                                            coverUrl = coverUrl,
                                            isSeries = isSer,
                                            vjName = vjName
                                        )
                                    )
                                }
                            }
                        }

                        if (relatedMovies.isNotEmpty()) {
                            withContext(Dispatchers.Main) {
                                if (isAdded) {
                                    val relAdapter = ArrayObjectAdapter(PicaCardPresenter())
                                    relAdapter.addAll(0, relatedMovies)
                                    // The header depends on the request type: the VJ name for
                                    // VJ-based results, otherwise Similar Shows for series and You
                                    // May Also Like for films.
                                    val headerTitle = if (isUgandanContext) "More From $incomingVjName" else if (isSeries) "Similar Shows" else "You May Also Like"
                                    mAdapter.add(
                                        ListRow(
                                            HeaderItem(headerTitle),
                                            relAdapter
                                        )
                                    )
                                }
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                // Any error from the network, from JSON parsing, or from
                // requireActivity/requireContext ends loadDetails here.
                Log.e("TvMovieDetailFragment", "Error loading details", e)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any request still pending, so its main-thread blocks never
        // run after the fragment is destroyed.
        scope.cancel()
    }
}
