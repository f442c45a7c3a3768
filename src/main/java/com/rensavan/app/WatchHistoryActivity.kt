/*
 * Shows the active profile's watch history from the local Room database, next to a grid of
 * recommendations fetched over HTTP. onCreate sets up two grid lists, each with its own
 * MovieAdapter, and calls loadData. loadData starts two independent coroutines on the shared
 * scope. One reads the history, folds a series' episodes into one entry and fills the history
 * grid; the other downloads a JSON list, turns it into movies with extractMovies and fills the
 * recommendations grid. The remove and clear dialogs delete rows for the current profile ("kids"
 * or "adult") and then call loadData again, which reloads both grids.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class WatchHistoryActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var rvRecs: RecyclerView
    private lateinit var progHistory: ProgressBar
    private lateinit var progRecs: ProgressBar
    
    private lateinit var historyAdapter: MovieAdapter
    private lateinit var recsAdapter: MovieAdapter
    
    private val client = HttpClientProvider.client
    /**
     * SupervisorJob keeps one failed child, such as a throwing history query, from cancelling the
     * other loader or later launches. Dispatchers.Main is the default, so a launch without a
     * dispatcher runs on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_history)
        
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        
        rvHistory = findViewById(R.id.rv_history)
        rvRecs = findViewById(R.id.rv_recommendations)
        progHistory = findViewById(R.id.progress_history)
        progRecs = findViewById(R.id.progress_recs)
        
        rvHistory.addItemDecoration(GridSpacingDecoration(3, 24))
        rvRecs.addItemDecoration(GridSpacingDecoration(3, 24))
        
        historyAdapter = MovieAdapter(mutableListOf(), isGridMode = true) { movie -> openMovie(movie) }
        // Only the history grid gets a long-press handler, so recommendations cannot be removed
        // from this screen.
        historyAdapter.onItemLongClick = { movie -> 
            showDeleteDialog(movie)
            true
        }
        recsAdapter = MovieAdapter(mutableListOf(), isGridMode = true) { movie -> openMovie(movie) }
        
        rvHistory.adapter = historyAdapter
        rvRecs.adapter = recsAdapter
        
        // Runs on every onCreate, so a recreated activity queries the database and the network
        // again.
        loadData()
    }

    
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_watch_history, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_clear_all) {
            clearAllHistory()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showDeleteDialog(movie: Movie) {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        
        // The same confirm layout serves both dialogs; only its three texts change.
        view.findViewById<android.widget.TextView>(R.id.tv_delete_title).text = "Remove from History"
        view.findViewById<android.widget.TextView>(R.id.tv_delete_message).text = "Remove '${movie.title}' from your watch history?"
        view.findViewById<android.widget.Button>(R.id.btn_confirm_delete).text = "Remove"
        
        view.findViewById<android.view.View>(R.id.btn_cancel_delete).setOnClickListener {
            dialog.dismiss()
        }
        
        view.findViewById<android.widget.Button>(R.id.btn_confirm_delete).setOnClickListener {
            // The dialog closes at once, and the delete and reload run on the IO dispatcher.
            dialog.dismiss()
            scope.launch(Dispatchers.IO) {
                val db = AppDatabase.getDatabase(this@WatchHistoryActivity)
                val isKids = UserProfileManager.isTvKidsProfile(this@WatchHistoryActivity)
                // This profile name must match the one the rows were stored under, or nothing is
                // deleted; loadData derives it the same way.
                val activeProfileName = if (isKids) "kids" else "adult"
                // A series shows under its bare id, while its rows are stored per episode.
                if (movie.isSeries) db.appDao().deleteHistoryForSeries(movie.id, activeProfileName)
                else db.appDao().deleteHistory(movie.id, activeProfileName)
                // Called from an IO thread; loadData only launches new coroutines, and each of
                // them switches to Main before it touches views.
                loadData()
            }
        }
        dialog.show()
    }

    private fun clearAllHistory() {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        
        view.findViewById<android.widget.TextView>(R.id.tv_delete_title).text = "Clear Watch History"
        view.findViewById<android.widget.TextView>(R.id.tv_delete_message).text = "Are you sure you want to clear your entire watch history? This cannot be undone."
        view.findViewById<android.widget.Button>(R.id.btn_confirm_delete).text = "Clear All"
        
        view.findViewById<android.view.View>(R.id.btn_cancel_delete).setOnClickListener {
            dialog.dismiss()
        }
        
        view.findViewById<android.widget.Button>(R.id.btn_confirm_delete).setOnClickListener {
            dialog.dismiss()
            scope.launch(Dispatchers.IO) {
                val db = AppDatabase.getDatabase(this@WatchHistoryActivity)
                val isKids = UserProfileManager.isTvKidsProfile(this@WatchHistoryActivity)
                val activeProfileName = if (isKids) "kids" else "adult"
                // Only the active profile's rows are cleared; the other profile's history stays.
                db.appDao().clearAllHistory(activeProfileName)
                loadData()
            }
        }
        dialog.show()
    }

    private fun loadData() {
        // Load History from Local Room DB
        scope.launch(Dispatchers.IO) {
            val db = AppDatabase.getDatabase(this@WatchHistoryActivity)
            val isKids = UserProfileManager.isTvKidsProfile(this@WatchHistoryActivity)
            val activeProfileName = if (isKids) "kids" else "adult"
            
            // firstOrNull takes a single snapshot of the Flow instead of observing it, so later
            // changes appear only when loadData runs again. A flow that ends with no emission
            // gives an empty list.
            val allHistory = db.appDao().getWatchHistory(activeProfileName).firstOrNull() ?: emptyList()
            
            // Group by base id: series entries use "seriesId_episodeId", movies use the plain movieId
            val grouped = allHistory.groupBy { entity ->
                if (entity.isSeries) {
                    // A series row id such as "123_456" groups under "123". With no "_",
                    // substringBeforeLast returns the whole id.
                    entity.movieId.substringBeforeLast("_") // Extract pure seriesId
                } else {
                    entity.movieId
                }
            }
            
            // Keep the latest timestamped episode per series
            val latestPerShow = grouped.values.map { episodes ->
                episodes.maxByOrNull { it.timestamp }!!
            }.sortedByDescending { it.timestamp }
            
            // groupBy never makes an empty group, so the maxByOrNull above cannot return null, and
            // the list comes out newest first. A series row with id "123_456" and title "Show - Ep
            // 3" becomes Movie "123" titled "Show". A title without " - Ep " is kept whole.
            val localHistoryMovies = latestPerShow.map { entity ->
                Movie(
                    id = if (entity.isSeries) entity.movieId.substringBeforeLast("_") else entity.movieId,
                    title = if (entity.isSeries) entity.title.substringBefore(" - Ep ") else entity.title, // Keep pure series title without episode details
                    coverUrl = entity.coverUrl,
                    isSeries = entity.isSeries,
                    watchProgress = entity.progress,
                    watchDuration = entity.duration
                )
            }
            
            // The adapter and views are touched only on the main thread.
            withContext(Dispatchers.Main) {
                historyAdapter.updateMovies(localHistoryMovies)
                progHistory.visibility = View.GONE
            }
        }
        
        // Load Recommendations from API (Hottest)
        scope.launch {
            try {
                // Only the first page of results is requested.
                val recsUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&sort=Hottest&page=1"
                val recsResponse = withContext(Dispatchers.IO) {
                    val req = Request.Builder().url(recsUrl).build()
                    // use closes the response. A null body becomes "{}", which parses to an object
                    // with no "data", so the list ends up empty.
                    client.newCall(req).execute().use { res -> res.body?.string() ?: "{}" }
                }
                
                val json = JSONObject(recsResponse)
                // Looks for data.list first, then data.items, and falls back to an empty array, so
                // an unexpected shape gives no items instead of an exception.
                val arr = json.optJSONObject("data")?.optJSONArray("list") 
                    ?: json.optJSONObject("data")?.optJSONArray("items") 
                    ?: JSONArray()
                
                val list = extractMovies(arr)
                // The coroutine already runs on Main, the scope's default, so this block needs no
                // thread change.
                withContext(Dispatchers.Main) {
                    recsAdapter.updateMovies(list)
                }
            } catch (e: Exception) {
                // A network or parse failure leaves the recommendations as they were and only
                // prints the trace.
                e.printStackTrace()
            } finally {
                // The spinner is hidden whether the request succeeded or failed.
                withContext(Dispatchers.Main) {
                    progRecs.visibility = View.GONE
                }
            }
        }
    }
    
    /**
     * Turns each object in a response array into a Movie, reading the first key that is present
     * where field names vary.
     */
    private fun extractMovies(arr: JSONArray): List<Movie> {
        val list = mutableListOf<Movie>()
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped.
            val item = arr.optJSONObject(i) ?: continue
            // "subjectId" is used when present, then "id"; with neither, the id is empty.
            val subjectId = item.optString("subjectId", item.optString("id", ""))
            val title = item.optString("title", "")
            val desc = item.optString("introduction", item.optString("description", ""))
            val genre = item.optString("genre", "")
            // "cover" may be an object with a "url" field, as in {"url": "x.jpg"} giving "x.jpg",
            // or a plain string. Any other type, or a blank string, leaves it empty.
            var coverUrl = when (val c = item.opt("cover")) {
                is JSONObject -> c.optString("url", "")
                is String -> if (c.isNotBlank()) c else ""
                else -> ""
            }
            // An empty cover falls back to coverVerticalUrl, then coverHorizontalUrl, then
            // coverUrl, taking the first that is not blank.
            if (coverUrl.isBlank()) {
                coverUrl = item.optString("coverVerticalUrl", "").ifBlank { 
                    item.optString("coverHorizontalUrl", "").ifBlank { item.optString("coverUrl", "") } 
                }
            }
            // A relative path such as "img/a.jpg" becomes "<base>/img/a.jpg". Anything starting
            // with "http", https included, is kept as is.
            if (coverUrl.isNotBlank() && !coverUrl.startsWith("http")) {
                coverUrl = "${SecurityUtils.getBaseUrl()}/$coverUrl"
            }
            
            // Missing flags read as 0. An item counts as a series if subjectType is 2 or either
            // series flag is 1.
            list.add(Movie(
                id = subjectId,
                title = title,
                coverUrl = coverUrl,
                description = desc,
                genre = genre,
                isPremium = item.optInt("is_premium", 0) == 1,
                isFree = item.optInt("is_free", 0) == 1,
                isSeries = item.optInt("subjectType", 0) == 2 || item.optInt("isSeries", 0) == 1 || item.optInt("is_series", 0) == 1
            ))
        }
        return list
    }
    
    /**
     * A history entry opens with its bare series id and its shortened title, as built in loadData.
     */
    private fun openMovie(movie: Movie) {
        val intent = Intent(this, MovieDetailActivity::class.java).apply {
            putExtra("movie_id", movie.id)
            putExtra("movie_title", movie.title)
            putExtra("movie_cover", movie.coverUrl)
            putExtra("movie_desc", movie.description)
            putExtra("movie_premium", movie.isPremium)
            putExtra("movie_series", movie.isSeries)
        }
        startActivity(intent)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops the loaders and any pending deletes, so none of them posts
        // results to the destroyed views.
        scope.cancel()
    }
}
