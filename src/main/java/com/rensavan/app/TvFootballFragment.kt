/*
 * Shows football matches in a three-column leanback grid, with a toggle between live/upcoming
 * matches and finished ones. fetchMatches pulls the server list into allMatches, and filterMatches
 * derives the visible subset from allMatches plus isShowingFinished, so both the buttons and every
 * refresh go through it. Once the view exists, two loops run on the fragment's main-thread scope:
 * a one-second redraw tick and a sixty-second refetch. onDestroyView stops both loops and any
 * fetch still in flight.
 */
package com.rensavan.app

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class TvFootballFragment : Fragment() {

    /**
     * SupervisorJob keeps one failed child, such as a fetch, from cancelling the timer or refresh
     * loops; Dispatchers.Main lets these coroutines touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val client = NetworkModule.client
    private lateinit var gridView: androidx.leanback.widget.VerticalGridView
    private lateinit var adapter: TvFootballAdapter
    private var timerJob: Job? = null
    private var dataRefreshJob: Job? = null
    /**
     * Selects which half of allMatches filterMatches shows; false means live and upcoming.
     */
    private var isShowingFinished = false
    /**
     * Holds the full sorted result of the last successful fetch; it is empty until then, so
     * toggling before the first response shows an empty grid.
     */
    private var allMatches = listOf<FootballMatch>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tv_football, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        gridView = view.findViewById(R.id.footballRecycler)
        gridView.setNumColumns(3)
        // The adapter starts empty and fills once the first fetch calls filterMatches; clicking a
        // card opens the detail screen with the match id under the "MATCH_ID" extra.
        adapter = TvFootballAdapter(emptyList()) { matchId ->
            val intent = android.content.Intent(requireContext(), TvFootballDetailActivity::class.java)
            intent.putExtra("MATCH_ID", matchId)
            startActivity(intent)
        }
        gridView.adapter = adapter

        val btnLive = view.findViewById<android.widget.Button>(R.id.btn_live_upcoming)
        val btnFinished = view.findViewById<android.widget.Button>(R.id.btn_finished)

        // Both buttons set the flag, swap the two tints so only the selected button is
        // highlighted, and refilter the already-loaded matches without a network call.
        btnLive.setOnClickListener {
            isShowingFinished = false
            btnLive.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#e50914"))
            btnFinished.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#444444"))
            filterMatches()
        }

        btnFinished.setOnClickListener {
            isShowingFinished = true
            btnLive.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#444444"))
            btnFinished.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#e50914"))
            filterMatches()
        }

        // TV Focus effects for buttons
        val focusListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Grows the focused button by 10% over 200 ms and shrinks it back when focus
                // leaves.
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
            }
        }
        btnLive.onFocusChangeListener = focusListener
        btnFinished.onFocusChangeListener = focusListener

        // The fetch runs asynchronously, so adapter is already assigned by the time its result
        // reaches filterMatches.
        fetchMatches()
        startTimer()
        startDataRefresh()
    }

    private fun startTimer() {
        timerJob = scope.launch {
            while (isActive) {
                delay(1000)
                if (::adapter.isInitialized) {
                    // Rebinds every item each second with the "UPDATE_TIMER" payload rather than a
                    // plain change, leaving the item list itself untouched.
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, "UPDATE_TIMER")
                }
            }
        }
    }

    private fun startDataRefresh() {
        dataRefreshJob = scope.launch {
            while (isActive) {
                delay(60000) // 60s
                // fetchMatches only launches its own coroutine and returns, so the 60 s wait is
                // counted from the launch, not from when the previous response arrived.
                fetchMatches()
            }
        }
    }

    private fun filterMatches() {
        val filtered = if (isShowingFinished) {
            // Finished matches show newest first; with start times 500 and 900, the 900 match
            // comes first.
            allMatches.filter { it.status == "MatchEnded" }.sortedByDescending { it.startTime }
        } else {
            // The other matches keep the order set in fetchMatches: status "MatchIng" first, then
            // by start time.
            allMatches.filter { it.status != "MatchEnded" }
        }
        adapter.updateMatches(filtered)
    }

    private fun fetchMatches() {
        scope.launch {
            try {
                val url = SecurityUtils.getBaseUrl() + "/api_football.php?action=list"
                val req = Request.Builder().url(url).build()
                // The blocking call runs on IO; any network error goes to the catch below and
                // leaves allMatches as it was.
                val resp = withContext(Dispatchers.IO) { client.newCall(req).execute() }
                val body = withContext(Dispatchers.IO) { resp.body?.string() ?: "" }
                // On a non-success status the body is read but ignored, so the grid keeps its
                // previous contents.
                if (resp.isSuccessful) {
                    val root = JSONObject(body)
                    val data = root.optJSONObject("data")
                    val list = data?.optJSONArray("list")
                    val matches = mutableListOf<FootballMatch>()
                    // The expected shape is data.list, an array of groups, each holding a
                    // matchList array of match objects; a missing level just yields no matches.
                    if (list != null) {
                        for (d in 0 until list.length()) {
                            val dObj = list.optJSONObject(d)
                            val mList = dObj?.optJSONArray("matchList")
                            if (mList != null) {
                                for (m in 0 until mList.length()) {
                                    // getJSONObject throws on a non-object entry, which aborts the
                                    // whole parse into the catch and keeps the previous list.
                                    val mObj = mList.getJSONObject(m)
                                    val t1 = mObj.optJSONObject("teamMatchInfo1")
                                    val t2 = mObj.optJSONObject("teamMatchInfo2")
                                    // A score stays null when its "score" key is absent, which
                                    // keeps "no score" apart from a real 0.
                                    val s1 = if (t1 != null && t1.has("score")) t1.optInt("score") else null
                                    val s2 = if (t2 != null && t2.has("score")) t2.optInt("score") else null

                                    matches.add(
                                        FootballMatch(
                                            id = mObj.optString("id", ""),
                                            team1Name = mObj.optJSONObject("team1")?.optString("name", "") ?: "",
                                            team1Avatar = mObj.optJSONObject("team1")?.optString("avatar", "") ?: "",
                                            team2Name = mObj.optJSONObject("team2")?.optString("name", "") ?: "",
                                            team2Avatar = mObj.optJSONObject("team2")?.optString("avatar", "") ?: "",
                                            status = mObj.optString("status", ""),
                                            timeDesc = mObj.optString("timeDesc", ""),
                                            startTime = mObj.optLong("startTime", 0L),
                                            team1Score = s1,
                                            team2Score = s2
                                        )
                                    )
                                }
                            }
                        }
                    }
                    // false sorts before true, so "MatchIng" matches come first; a live match
                    // starting at 2000 precedes a non-live one at 1000, and within each group
                    // earlier start times come first.
                    allMatches = matches.sortedWith(compareBy({ it.status != "MatchIng" }, { it.startTime }))
                    
                    val finishedCount = allMatches.count { it.status == "MatchEnded" }
                    // view is null once the view is destroyed, so the label update is then
                    // skipped; the count covers all matches, whichever filter is active.
                    view?.findViewById<android.widget.Button>(R.id.btn_finished)?.text = "Finished ($finishedCount)"
                    
                    filterMatches()
                }
            } catch (e: Exception) {
                Log.e("TvFootball", "Failed to fetch matches", e)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onViewCreated starts these loops again for the next view.
        timerJob?.cancel()
        dataRefreshJob?.cancel()
        // Cancelling the scope's jobs also stops any in-flight fetch, so its result never reaches
        // the destroyed view; the scope stays open for the next view.
        scope.coroutineContext.cancelChildren()
    }
}
