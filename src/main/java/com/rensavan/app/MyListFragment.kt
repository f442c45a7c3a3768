/*
 * Shows the signed-in user's saved list as a three-column grid of tiles that open
 * MovieDetailActivity when tapped. loadList reads a token from shared preferences, fetches JSON on
 * the IO dispatcher and rebuilds the adapter's list on the main thread. It shows the empty-state
 * text when there is no token, a non-zero code, no items or an exception. loadJob holds the latest
 * fetch so each new call cancels the previous one, and onDestroyView cancels every child of the
 * fragment's scope.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class MyListFragment : Fragment() {

    private val client = NetworkModule.client
    private lateinit var adapter: MovieAdapter
    private lateinit var emptyView: TextView
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and only its children are
     * ever cancelled, so the same scope can serve a view that is created again.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Edge-to-edge window insets
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Converts 16dp to pixels, e.g. density 2.0 gives 32 px, added on the left, top and
            // right while the bottom stays 0.
            val dp16 = (16 * resources.displayMetrics.density).toInt()
            v.setPadding(
                systemBars.left + dp16,
                systemBars.top + dp16,
                systemBars.right + dp16,
                0
            )
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }

        emptyView = view.findViewById(R.id.tv_empty)
        val rv = view.findViewById<RecyclerView>(R.id.rv_my_list)

        // Starts with an empty list; loadList replaces its contents through updateMovies.
        adapter = MovieAdapter(mutableListOf(), isGridMode = true) { movie ->
            val intent = Intent(requireContext(), MovieDetailActivity::class.java).apply {
                putExtra("movie_id", movie.id)
                putExtra("movie_title", movie.title)
                putExtra("movie_cover", movie.coverUrl)
                putExtra("movie_desc", movie.description)
                putExtra("movie_vj", movie.vjName)
                putExtra("movie_premium", movie.isPremium)
                putExtra("movie_series", movie.isSeries)
            }
            startActivity(intent)
        }

        rv.layoutManager = GridLayoutManager(requireContext(), 3)
        rv.adapter = adapter
        // The span count given here matches the GridLayoutManager's 3 columns.
        rv.addItemDecoration(GridSpacingDecoration(3, 24))

        loadList()
    }

    override fun onResume() {
        super.onResume()
        // On first display both onViewCreated and onResume call loadList, so the second call
        // cancels the first fetch.
        loadList()
    }

    private fun loadList() {
        // Cancel any previous in-flight load
        loadJob?.cancel()

        val ctx = context ?: return  // safe early return if detached
        val prefs = ctx.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        // A missing key falls back to "", which is treated the same as signed out.
        val token = prefs.getString("user_token", "") ?: ""

        if (token.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            adapter.updateMovies(emptyList())
            return
        }

        loadJob = scope.launch {
            try {
                val body = withContext(Dispatchers.IO) {
                    val req = Request.Builder()
                        .url("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=get_my_list&token=$token")
                        .get().build()
                    // A response with no body becomes "{}", which has no code and so takes the
                    // error branch with the "Invalid session" message.
                    client.newCall(req).execute().body?.string() ?: "{}"
                }

                // A body that is not a JSON object throws here and lands in the catch block.
                val json = JSONObject(body)
                val arr = json.optJSONObject("data")?.optJSONArray("items")

                // The isAdded check runs after the network suspension, when the fragment may no
                // longer be attached.
                withContext(Dispatchers.Main) {
                    // Guard: fragment may have been detached while we were loading
                    if (!isAdded) return@withContext

                    // An absent code defaults to 1, so only an explicit 0 counts as success.
                    val code = json.optInt("code", 1)
                    if (code != 0) {
                        val msg = AppErrors.friendly(json.optString("msg", "Invalid session"))
                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                        emptyView.visibility = View.VISIBLE
                        adapter.updateMovies(emptyList())
                        return@withContext
                    }
                    if (arr == null || arr.length() == 0) {
                        emptyView.visibility = View.VISIBLE
                        adapter.updateMovies(emptyList())
                    } else {
                        emptyView.visibility = View.GONE
                        val list = mutableListOf<Movie>()
                        for (i in 0 until arr.length()) {
                            // Entries that are not JSON objects are skipped rather than failing
                            // the whole list.
                            val obj = arr.optJSONObject(i) ?: continue
                            var cover = obj.optString("coverUrl", "")
                            // Relative paths are joined to the base URL: "/img/a.jpg" and
                            // "img/a.jpg" both become base + "/img/a.jpg", while blank values and
                            // values starting with "http" are kept unchanged.
                            if (cover.isNotBlank() && !cover.startsWith("http")) {
                                cover = if (cover.startsWith("/")) SecurityUtils.getBaseUrl() + cover else "${SecurityUtils.getBaseUrl()}/$cover"
                            }
                            list.add(
                                Movie(
                                    id         = obj.optString("subjectId", ""),
                                    title      = obj.optString("title", ""),
                                    coverUrl   = cover,
                                    vjName     = obj.optString("vjname", ""),
                                    isPremium  = (obj.optInt("is_premium", 0) == 1),
                                    isSeries   = obj.optInt("subjectType", 0) == 2
                                )
                            )
                        }
                        adapter.updateMovies(list)
                    }
                }
            } catch (e: Exception) {
                // Only the empty view is shown here, so the adapter keeps whatever items it last
                // held.
                withContext(Dispatchers.Main) {
                    if (isAdded) emptyView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels in-flight loads without cancelling the scope, so a later loadList can still
        // launch.
        scope.coroutineContext.cancelChildren()
    }
}
