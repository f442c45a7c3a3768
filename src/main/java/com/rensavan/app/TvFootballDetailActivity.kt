/*
 * Shows one football match fetched by the id passed in the launching intent, and starts playback
 * of a live stream or replay from it. onCreate checks the id and calls fetchDetail, which requests
 * the detail JSON off the main thread and hands its "data" object to populateUI. populateUI fills
 * the teams, score and watch button, and stores status, start time and time text in fields.
 * updateTimerText reads those fields and startTimer reruns it every second. A single main-thread
 * scope runs both the fetch and the timer, and onDestroy cancels it.
 */
package com.rensavan.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

class TvFootballDetailActivity : FragmentActivity() {
    /**
     * Runs on the main dispatcher so UI can be touched directly after each withContext.
     * SupervisorJob keeps a failed child from cancelling its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val client = NetworkModule.client

    /**
     * Filled from populateUI and read by updateTimerText on every tick, so these must be set
     * before the first updateTimerText call.
     */
    private var matchId: String = ""
    private var matchStartTime: Long = 0L
    private var matchStatus: String = ""
    private var matchTimeDesc: String = ""
    /**
     * Holds the ticking job so startTimer can cancel an earlier one rather than run two loops.
     */
    private var timerJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_football_detail)

        matchId = intent.getStringExtra("MATCH_ID") ?: ""
        // Without a match id there is nothing to request, so the activity closes before any
        // network work.
        if (matchId.isEmpty()) {
            finish()
            return
        }

        fetchDetail()
    }

    private fun fetchDetail() {
        val loading = findViewById<ProgressBar>(R.id.detail_loading)
        loading.visibility = View.VISIBLE

        // Both the blocking execute and the body read are moved to IO. A non-2xx reply or a
        // missing "data" object leaves the screen as laid out with no message. Request and JSON
        // parse failures show a toast instead, and finally hides the spinner in every case.
        scope.launch {
            try {
                val request = Request.Builder()
                    .url("${SecurityUtils.getBaseUrl()}/api_football.php?action=detail&id=$matchId")
                    .build()
                val response = withContext(Dispatchers.IO) {
                    client.newCall(request).execute()
                }
                val responseBody = withContext(Dispatchers.IO) { response.body?.string() ?: "" }

                if (response.isSuccessful) {
                    val json = JSONObject(responseBody)
                    val data = json.optJSONObject("data")
                    if (data != null) populateUI(data)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@TvFootballDetailActivity, AppErrors.friendly(e.message), Toast.LENGTH_SHORT).show()
            } finally {
                loading.visibility = View.GONE
            }
        }
    }

    private fun populateUI(data: JSONObject) {
        val team1 = data.optJSONObject("team1")
        val team2 = data.optJSONObject("team2")

        // Missing team objects or names fall back to "Home" and "Away". An empty avatar URL skips
        // Glide and keeps the layout's image.
        val team1Name = team1?.optString("name", "Home") ?: "Home"
        val team2Name = team2?.optString("name", "Away") ?: "Away"
        val team1Avatar = team1?.optString("avatar", "") ?: ""
        val team2Avatar = team2?.optString("avatar", "") ?: ""

        findViewById<TextView>(R.id.tv_detail_title).text = "$team1Name VS $team2Name"
        if (team1Avatar.isNotEmpty()) Glide.with(this).load(team1Avatar).into(findViewById<ImageView>(R.id.iv_detail_team1))
        if (team2Avatar.isNotEmpty()) Glide.with(this).load(team2Avatar).into(findViewById<ImageView>(R.id.iv_detail_team2))
        findViewById<TextView>(R.id.tv_detail_team1_name).text = team1Name
        findViewById<TextView>(R.id.tv_detail_team2_name).text = team2Name

        // Status / countdown timer
        val status = data.optString("status", "")
        matchStatus = status
        matchStartTime = data.optLong("startTime", 0L)
        matchTimeDesc = data.optString("timeDesc", "")
        // Called once now so the status shows at once instead of after the first one-second delay.
        updateTimerText()
        // Only statuses other than the live and ended ones tick. The status is never refetched, so
        // after kickoff the text stays "UPCOMING".
        if (status != "MatchIng" && status != "MatchEnded") {
            startTimer()
        }

        // Scores
        val scoreInfo1 = data.optJSONObject("teamMatchInfo1")
        val scoreInfo2 = data.optJSONObject("teamMatchInfo2")
        // A score is used only when its key exists. A key with a non-numeric value still yields
        // optInt's default of 0.
        val score1 = if (scoreInfo1?.has("score") == true) scoreInfo1.optInt("score") else null
        val score2 = if (scoreInfo2?.has("score") == true) scoreInfo2.optInt("score") else null

        val scoreText = findViewById<TextView>(R.id.tv_detail_score)
        // Both scores are needed and status must not be "MatchNotStart", so "VS" shows otherwise,
        // e.g. when only one side has a score.
        if (score1 != null && score2 != null && status != "MatchNotStart") {
            scoreText.text = "$score1 - $score2"
        } else {
            scoreText.text = "VS"
        }
        findViewById<TextView>(R.id.tv_detail_time).text = matchTimeDesc

        // Watch Live / Highlights button
        val btn = findViewById<Button>(R.id.btn_watch_live)
        // A live match needs a "playPath" key before the button is wired, and the path goes to
        // PlayerActivity as "local_uri".
        if (status == "MatchIng" && data.has("playPath")) {
            val playPath = data.optString("playPath")
            btn.visibility = View.VISIBLE
            btn.setOnClickListener {
                val intent = Intent(this, PlayerActivity::class.java).apply {
                    putExtra("local_uri", playPath)
                    putExtra("title", "$team1Name VS $team2Name")
                }
                startActivity(intent)
            }
            btn.requestFocus()
        } else if (status == "MatchEnded") {
            // Check for replay or highlights
            val replays = data.optJSONArray("replay")
            val highlights = data.optJSONArray("highlights")
            // Replays take priority over highlights, and only the first entry of either array is
            // used. A replay path is also labelled "Watch Highlights".
            val videoPath = when {
                replays != null && replays.length() > 0 -> replays.optJSONObject(0)?.optString("path")
                highlights != null && highlights.length() > 0 -> highlights.optJSONObject(0)?.optString("path")
                else -> null
            }
            if (!videoPath.isNullOrEmpty()) {
                btn.text = "Watch Highlights"
                btn.visibility = View.VISIBLE
                btn.setOnClickListener {
                    val intent = Intent(this, PlayerActivity::class.java).apply {
                        putExtra("local_uri", videoPath)
                        putExtra("title", "$team1Name VS $team2Name - Highlights")
                    }
                    startActivity(intent)
                }
                btn.requestFocus()
            }
        }
    }

    private fun updateTimerText() {
        val statusText = findViewById<TextView>(R.id.tv_detail_status)
        when (matchStatus) {
            "MatchIng" -> {
                statusText.text = "\u25CF LIVE"
                statusText.setBackgroundColor(Color.parseColor("#e50914"))
            }
            "MatchEnded" -> {
                statusText.text = "FINISHED"
                statusText.setBackgroundColor(Color.parseColor("#444444"))
            }
            else -> {
                statusText.setBackgroundColor(Color.parseColor("#1a4fd6"))
                // startTime is compared with currentTimeMillis, so it is read as epoch
                // milliseconds. Zero or missing falls back to timeDesc.
                if (matchStartTime > 0) {
                    val now = System.currentTimeMillis()
                    val diff = matchStartTime - now
                    if (diff > 0) {
                        // For example, a diff of 93,784,000 ms gives days = 1 and "UPCOMING - 1
                        // day". A diff of 3,723,000 ms gives 0 days and "UPCOMING - 01:02:03".
                        val days = diff / (24 * 60 * 60 * 1000)
                        val hours = (diff / (60 * 60 * 1000)) % 24
                        val minutes = (diff / (60 * 1000)) % 60
                        val seconds = (diff / 1000) % 60
                        statusText.text = when {
                            days > 0 -> {
                                val dayWord = if (days == 1L) "1 day" else "$days days"
                                "UPCOMING - %s".format(dayWord)
                            }
                            else -> "UPCOMING - %02d:%02d:%02d".format(hours, minutes, seconds)
                        }
                    } else {
                        // Once the start time has passed, each tick keeps writing plain
                        // "UPCOMING".
                        statusText.text = "UPCOMING"
                    }
                } else if (matchTimeDesc.isNotEmpty()) {
                    statusText.text = "UPCOMING - $matchTimeDesc"
                } else {
                    statusText.text = "UPCOMING"
                }
            }
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            // isActive ends the loop once timerJob or the scope is cancelled, and delay is also a
            // cancellation point.
            while (isActive) {
                delay(1000)
                updateTimerText()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope also stops the timer and any fetch still in flight, so no callback
        // touches views after destruction.
        timerJob?.cancel()
        scope.cancel()
    }
}
