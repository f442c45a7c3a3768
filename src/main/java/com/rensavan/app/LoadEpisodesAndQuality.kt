/*
 * Fetches the episode listing for one subject from the proxy endpoint, flattens its seasons into
 * one list of episode JSON objects, and stores it in the activity's allFetchedEpisodes. Quality
 * resolutions come from the first episode and are added only while availableQualities is empty.
 * The network call runs on Dispatchers.IO, and view changes run on Dispatchers.Main after checking
 * that the activity is still alive. For series, a season popup and a 20-item "load more" button
 * decide which episodes the RecyclerView shows; for other titles the episodes section is hidden.
 * Any exception is caught and ends the call silently.
 */
package com.rensavan.app

import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun loadEpisodesAndQuality(movieId: String, activity: MovieDetailActivity, sectionEpisodes: View, rvEpisodes: RecyclerView, btnLoadMore: View) {
        // Fetch episodes
        try {
            val epUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=episodes&subjectId=$movieId"
            val epBody = withContext(Dispatchers.IO) {
                // A missing body becomes "{}", which has no code, so the check below reads the
                // default 1 and nothing is shown.
                activity.client.newCall(Request.Builder().url(epUrl).build()).execute().body?.string() ?: "{}"
            }
            val epJson = JSONObject(epBody)
            if (epJson.optInt("code", 1) == 0) {
                // Handle both 'data.list' and 'data.seasons'
                val seasonsArray = epJson.optJSONObject("data")?.optJSONArray("list") ?: epJson.optJSONObject("data")?.optJSONArray("seasons")
                
                if (seasonsArray != null && seasonsArray.length() > 0) {
                    val list = java.util.ArrayList<JSONObject>()
                    
                    for (i in 0 until seasonsArray.length()) {
                        val seasonObj = seasonsArray.optJSONObject(i) ?: continue
                        // Season number falls back from se to season to seasonNumber to the
                        // position; e.g. the third entry with none of these keys gets 3.
                        val sNum = seasonObj.optInt("se", seasonObj.optInt("season", seasonObj.optInt("seasonNumber", i + 1)))
                        
                        // internal 'episodes' or 'list' in season object
                        val epsArray = seasonObj.optJSONArray("episodes") ?: seasonObj.optJSONArray("list")
                        
                        if (epsArray != null) {
                            for (j in 0 until epsArray.length()) {
                                val ep = epsArray.optJSONObject(j) ?: continue
                                // Tags the episode in place with "se" only when it has no season
                                // key, so later filters that read "se" and then "season" find a
                                // value.
                                if (!ep.has("se") && !ep.has("season")) ep.put("se", sNum)
                                list.add(ep)
                            }
                        } else {
                            // If no sub-array, the season object itself is likely the episode
                            if (!seasonObj.has("se") && !seasonObj.has("season")) seasonObj.put("se", sNum)
                            list.add(seasonObj)
                        }
                    }
                    
                    if (list.isNotEmpty()) {
                        // The old list is replaced only when the new one has entries, so an empty
                        // response keeps what was fetched before.
                        activity.allFetchedEpisodes.clear()
                        activity.allFetchedEpisodes.addAll(list)
                        
                        // Populate quality options from the first episode
                        if (activity.availableQualities.isEmpty()) {
                            val firstEpObj = list[0]
                            val qArray = firstEpObj.optJSONArray("qualities") 
                            if (qArray != null) {
                                for (k in 0 until qArray.length()) {
                                    val qObj = qArray.optJSONObject(k) ?: continue
                                    // An entry without resolution adds 0; e.g. [480, 1080, 720] is
                                    // sorted to [1080, 720, 480] below.
                                    activity.availableQualities.add(qObj.optInt("resolution"))
                                }
                                activity.availableQualities.sortDescending()
                            }
                        }

                        withContext(Dispatchers.Main) {
                            // The activity may have closed during the network call, so the views
                            // are left untouched.
                            if (activity.isDestroyed || activity.isFinishing) return@withContext
                            
                            if (activity.isSeries) {
                                sectionEpisodes.visibility = View.VISIBLE
                                // Entries without a season key count as season 1; e.g. seasons [2,
                                // 1, 2] become [1, 2].
                                val availableSeasons = list.map { it.optInt("se", it.optInt("season", 1)) }.distinct().sorted()
                                var currentSeason = availableSeasons.firstOrNull() ?: 1

                                val btnSeasonSelector = activity.findViewById<TextView>(R.id.btn_season_selector)

                                // Captures list and currentSeason, so the popup can re-render any
                                // season later.
                                fun renderSeason(season: Int) {
                                    currentSeason = season
                                    btnSeasonSelector?.text = "Season ${String.format("%02d", season)} ▼"

                                    val filtered = list.filter { it.optInt("se", it.optInt("season", 1)) == season }
                                    val showAllThreshold = 20
                                    // With 25 episodes, the first 20 are shown and the button
                                    // appears; with exactly 20, all are shown and the button is
                                    // hidden.
                                    val showLoadMore = filtered.size > showAllThreshold
                                    val initial = if (showLoadMore) filtered.take(showAllThreshold) else filtered

                                    // The callback swaps in the full filtered list and hides the
                                    // button, the same as the button click below.
                                    rvEpisodes.adapter = activity.createEpisodesAdapter(initial, {
                                        rvEpisodes.adapter = activity.createEpisodesAdapter(filtered, null)
                                        btnLoadMore.visibility = View.GONE
                                    })

                                    if (showLoadMore) {
                                        btnLoadMore.visibility = View.VISIBLE
                                        btnLoadMore.setOnClickListener {
                                            rvEpisodes.adapter = activity.createEpisodesAdapter(filtered, null)
                                            btnLoadMore.visibility = View.GONE
                                        }
                                    } else {
                                        btnLoadMore.visibility = View.GONE
                                    }
                                }

                                renderSeason(currentSeason)

                                btnSeasonSelector?.setOnClickListener {
                                    val popup = PopupMenu(activity, btnSeasonSelector)
                                    // Each menu item's id is the season number itself, so the
                                    // click handler can pass item.itemId straight to renderSeason.
                                    availableSeasons.forEachIndexed { idx, s ->
                                        popup.menu.add(0, s, idx, "Season ${String.format("%02d", s)}")
                                    }
                                    popup.setOnMenuItemClickListener { item ->
                                        renderSeason(item.itemId)
                                        true
                                    }
                                    popup.show()
                                }
                            } else {
                                sectionEpisodes.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) { /* ignore */ }
    }
