/*
 * Shows a TV screen with two rows: a horizontal row of watch history read from the local database,
 * and a five-column grid of the user's saved list. The history is read on the IO dispatcher,
 * folded so each series appears once at its newest episode, and then handed to its adapter on the
 * main thread. The saved list comes from LocalMyListManager when no token is stored, and otherwise
 * from a backend request whose JSON is parsed into Movie objects. onResume reloads both rows, and
 * each remove dialog reloads its own row once the deletion has run. Every coroutine runs in one
 * scope that onDestroy cancels.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import okhttp3.Request
import org.json.JSONObject

class TvMyListActivity : FragmentActivity() {

    /**
     * Launched coroutines start on the main thread unless a dispatcher is passed. onDestroy
     * cancels this scope so pending loads stop updating views.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    private lateinit var myListAdapter: TvFilterMovieAdapter
    private lateinit var tvEmptyList: TextView
    private lateinit var pbLoading: ProgressBar

    /**
     * These are assigned in onCreate and read by loadHistory. They must not be touched before
     * onCreate has run.
     */
    lateinit var rvHistory: RecyclerView
    lateinit var historyAdapter: TvFilterMovieAdapter
    lateinit var tvHistoryTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_my_list)

        // A kids profile gets its own window background and an extra animated layer; every other
        // profile gets plain black.
        val isKids = UserProfileManager.isTvKidsProfile(this)
        if (isKids) {
            window.setBackgroundDrawableResource(R.drawable.bg_kids_mode)
            // The first child of the content frame is the inflated layout root. The safe cast
            // means the falling-icons layer is skipped if that root is not a ViewGroup.
            val rootLayout = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? ViewGroup
            // Index 0 places the layer under the existing children, so the lists draw on top of
            // it.
            rootLayout?.addView(FallingIconsView(this), 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else {
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }

        tvEmptyList = findViewById<TextView>(R.id.tvEmptyList)
        pbLoading = findViewById<ProgressBar>(R.id.pbLoading)
        val rvMyList = findViewById<RecyclerView>(R.id.rvMyList)
        rvHistory = findViewById<RecyclerView>(R.id.rvHistory)
        tvHistoryTitle = findViewById<TextView>(R.id.tvHistoryTitle)

        // Initialize history adapter
        historyAdapter = TvFilterMovieAdapter(ArrayList(), isHorizontal = true)
        // Long-pressing a history card asks to delete its local history rows.
        historyAdapter.onItemLongClick = { movie ->
            showRemoveHistoryDialog(movie)
        }
        // The episode extra comes from the movieId suffix that loadHistory parsed, so a series
        // reopens at its last watched episode.
        historyAdapter.onItemClick = { movie ->
            val intent = Intent(this@TvMyListActivity, PlayerActivity::class.java)
            intent.putExtra("movie_id", movie.id)
            intent.putExtra("movie_title", movie.title)
            intent.putExtra("is_series", movie.isSeries)
            intent.putExtra("movie_cover", movie.coverUrl)
            intent.putExtra("episode", movie.episode)
            startActivity(intent)
        }

        // Initialize my list adapter
        myListAdapter = TvFilterMovieAdapter(ArrayList())
        // Long-pressing a saved item opens the remove dialog, which leads to removeMovie.
        myListAdapter.onItemLongClick = { movie ->
            showRemoveDialog(movie)
        }

        // Setup RecyclerViews
        rvHistory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvHistory.adapter = historyAdapter

        // The saved list is a grid of five columns.
        rvMyList.layoutManager = GridLayoutManager(this, 5)
        rvMyList.adapter = myListAdapter
    }

    /**
     * Both rows reload on every resume, so returning from the player shows fresh history and list
     * state.
     */
    override fun onResume() {
        super.onResume()
        loadHistory()
        loadMyList()
    }

    fun loadHistory() {
        scope.launch(Dispatchers.IO) {
            val db = com.rensavan.app.db.AppDatabase.getDatabase(this@TvMyListActivity)
            val isKids = UserProfileManager.isTvKidsProfile(this@TvMyListActivity)
            val profileKey = if (isKids) "kids" else "adult"
            // firstOrNull takes only the first value the flow emits and then stops collecting. A
            // flow that completes without emitting gives an empty list.
            val entities = db.appDao().getWatchHistory(profileKey).firstOrNull() ?: emptyList<com.rensavan.app.db.HistoryEntity>()

            // Series rows are grouped by the part of movieId before the last "_", so "abc_3" and "abc_5"
            // fold into one "abc" group. Only the newest row per group is kept, and the result is
            // ordered newest first. groupBy never yields an empty group, so maxByOrNull always
            // finds a row.
            val latestEpisodes = entities
                .groupBy { if (it.isSeries) it.movieId.substringBeforeLast("_") else it.movieId }
                .map { entry -> 
                    entry.value.maxByOrNull { it.timestamp }!! 
                }
                .sortedByDescending { it.timestamp }

            // The id uses the same prefix as the grouping key, which is the id that
            // deleteHistoryForSeries receives later.
            val movies = latestEpisodes.map { entity ->
                val id = if (entity.isSeries) entity.movieId.substringBeforeLast("_") else entity.movieId
                // The suffix after the last "_" becomes the episode: "abc_5" gives 5. A suffix that is not
                // an integer falls back to 1.
                val ep = if (entity.isSeries) entity.movieId.substringAfterLast("_").toIntOrNull() ?: 1 else 1
                Movie(
                    id = id,
                    title = if (entity.isSeries) entity.title.substringBefore(" - Ep ") else entity.title,
                    coverUrl = entity.coverUrl,
                    isSeries = entity.isSeries,
                    watchProgress = entity.progress,
                    watchDuration = entity.duration,
                    episode = ep
                )
            }

            // Adapter and visibility changes must happen on the main thread.
            withContext(Dispatchers.Main) {
                historyAdapter.updateMovies(movies)
                // With no history, both the title and the row are hidden instead of showing an
                // empty strip.
                if (movies.isNotEmpty()) {
                    tvHistoryTitle.visibility = View.VISIBLE
                    rvHistory.visibility = View.VISIBLE
                } else {
                    tvHistoryTitle.visibility = View.GONE
                    rvHistory.visibility = View.GONE
                }
            }
        }
    }

    /**
     * This touches views directly before launching, so it must be called on the main thread.
     */
    private fun loadMyList() {
        pbLoading.visibility = View.VISIBLE
        tvEmptyList.visibility = View.GONE

        // The token and email are read from the same "pica_prefs" file that removeMovie reads.
        val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("user_token", "") ?: ""
        val isKids = UserProfileManager.isTvKidsProfile(this@TvMyListActivity)
        val profileParam = if (isKids) "kids" else "adult"

        // If user is not logged in (no token), use the local My List
        if (token.isEmpty()) {
            // Without a token, only the device's local list is shown and no request is made.
            val localList = LocalMyListManager.getList(this@TvMyListActivity)
            pbLoading.visibility = View.GONE

            if (localList.isEmpty()) {
                tvEmptyList.text = "Your list is empty. Add movies and shows to watch later!"
                tvEmptyList.visibility = View.VISIBLE
            } else {
                tvEmptyList.visibility = View.GONE
            }

            myListAdapter.updateMovies(localList)
            return
        }

        // Logged in user: Fetch My List from PHP Backend API
        scope.launch {
            try {
                val jsonStr = withContext(Dispatchers.IO) {
                    val userEmail = prefs.getString("user_email", "") ?: ""
                    val encodedEmail = java.net.URLEncoder.encode(userEmail, "UTF-8")
                    val req = Request.Builder()
                        .url("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=get_my_list&token=$token&email=$encodedEmail&profile=$profileParam")
                        .get()
                        .build()
                    
                    // execute blocks, which is why it sits inside the IO block. A missing body
                    // becomes "{}". That string then has no code, so the check below shows "API
                    // Error: Unknown (code: 1)".
                    val resp = NetworkModule.client.newCall(req).execute()
                    resp.body?.string() ?: "{}"
                }
                
                val json = JSONObject(jsonStr)
                val data = json.optJSONObject("data")
                val arr = data?.optJSONArray("items")

                pbLoading.visibility = View.GONE

                // A missing code defaults to 1 and counts as an error. Only an explicit 0 is
                // treated as success.
                if (json.optInt("code", 1) != 0) {
                    val msg = json.optString("message", "Unknown")
                    val code = json.optInt("code", 1)
                    // The raw response is shown in the empty-list view, and the grid is cleared.
                    tvEmptyList.text = "API Error: $msg (code: $code)\nRaw: $jsonStr"
                    tvEmptyList.visibility = View.VISIBLE
                    myListAdapter.updateMovies(emptyList())
                    return@launch
                }

                if (arr == null) {
                    tvEmptyList.text = "Error: 'items' array is null in JSON data\nRaw: $jsonStr"
                    tvEmptyList.visibility = View.VISIBLE
                    myListAdapter.updateMovies(emptyList())
                    return@launch
                }

                if (arr.length() == 0) {
                    tvEmptyList.text = "Your list is empty."
                    tvEmptyList.visibility = View.VISIBLE
                    myListAdapter.updateMovies(emptyList())
                    return@launch
                }

                tvEmptyList.visibility = View.GONE
                val movies = mutableListOf<Movie>()
                for (i in 0 until arr.length()) {
                    // Array entries that are not objects are skipped.
                    val obj = arr.optJSONObject(i) ?: continue
                    var coverUrl = obj.optString("coverUrl", "")
                    // Relative cover paths are joined to the base URL with exactly one slash: both
                    // "img/a.jpg" and "/img/a.jpg" become base + "/img/a.jpg". Values starting
                    // with "http" also cover "https" and are kept as they are.
                    if (coverUrl.isNotBlank() && !coverUrl.startsWith("http")) {
                        coverUrl = if (coverUrl.startsWith("/")) {
                            "${SecurityUtils.getBaseUrl()}$coverUrl"
                        } else {
                            "${SecurityUtils.getBaseUrl()}/$coverUrl"
                        }
                    }
                    movies.add(
                        Movie(
                            id = obj.optString("subjectId", ""),
                            title = obj.optString("title", ""),
                            coverUrl = coverUrl,
                            isSeries = obj.optInt("subjectType", 1) == 2,
                            vjName = obj.optString("vjname", ""),
                            isPremium = obj.optInt("is_premium", 0) == 1
                        )
                    )
                }
                myListAdapter.updateMovies(movies)

            } catch (e: Exception) {
                // This catches both network and JSON failures. The grid is not cleared here, so
                // any items from a previous load stay visible.
                pbLoading.visibility = View.GONE
                tvEmptyList.text = "App Error: ${e.message}"
                tvEmptyList.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Deletion happens on IO. A series card's id is the prefix shared by all its episode rows, so
     * deleteHistoryForSeries is given that prefix, while a single title deletes by its own id.
     */
    private fun showRemoveHistoryDialog(movie: Movie) {
        AlertDialog.Builder(this)
            .setTitle("Remove from History")
            .setMessage("Do you want to remove '${movie.title}' from your watch history?")
            .setPositiveButton("Remove") { _, _ ->
                scope.launch(Dispatchers.IO) {
                    val db = com.rensavan.app.db.AppDatabase.getDatabase(this@TvMyListActivity)
                    val isKids = UserProfileManager.isTvKidsProfile(this@TvMyListActivity)
                    val profileKey = if (isKids) "kids" else "adult"
                    if (movie.isSeries) db.appDao().deleteHistoryForSeries(movie.id, profileKey) else db.appDao().deleteHistory(movie.id, profileKey)
                    // loadHistory launches its own coroutine in the same scope and switches to
                    // Main for its view updates, so calling it from IO is fine.
                    loadHistory()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showRemoveDialog(movie: Movie) {
        AlertDialog.Builder(this)
            .setTitle("Remove from list")
            .setMessage("Do you want to remove '${movie.title}' from your list?")
            .setPositiveButton("Remove") { _, _ ->
                removeMovie(movie)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The local list is toggled in every case. The server toggle is sent only when a token is
     * stored, and both paths end by reloading the grid.
     */
    private fun removeMovie(movie: Movie) {
        val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("user_token", "") ?: ""
        val isKids = UserProfileManager.isTvKidsProfile(this@TvMyListActivity)
        val profileParam = if (isKids) "kids" else "adult"

        // Toggle the movie in the local My List
        LocalMyListManager.toggleList(this@TvMyListActivity, movie.id, movie.title, movie.coverUrl, movie.isSeries, movie.vjName ?: "")

        if (token.isNotEmpty()) {
            scope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        // The form mirrors the fields the list request returns: subject_type 2 for
                        // a series, 1 otherwise, and an empty vjname when it is null.
                        val formData = okhttp3.FormBody.Builder()
                            .add("subject_id", movie.id)
                            .add("title", movie.title)
                            .add("cover_url", movie.coverUrl)
                            .add("subject_type", if (movie.isSeries) "2" else "1")
                            .add("vjname", movie.vjName ?: "")
                            .build()
                        
                        val req = Request.Builder()
                            .url("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=toggle_my_list&token=$token&profile=$profileParam")
                            .post(formData)
                            .build()
                            
                        // The response is not inspected. A failure is only logged, and the reload
                        // below shows whatever the server now returns.
                        NetworkModule.client.newCall(req).execute()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // This runs after withContext returns, so it is back on Main, which loadMyList
                // needs.
                loadMyList()
            }
        } else {
            loadMyList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops in-flight loads from updating views of a destroyed activity.
        scope.cancel()
    }
}
