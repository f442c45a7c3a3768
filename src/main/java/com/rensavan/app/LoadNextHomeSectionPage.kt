/*
 * Loads the next page of the filtered movie or series list and appends it to the last feed
 * section. The URL combines category, encoded filter and page number; the fetch runs on the IO
 * dispatcher and the append on the main thread. isLoadingSection is reset on every exit, including
 * the early return.
 */
package com.rensavan.app

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun HomeFragment.loadNextHomeSectionPage() {
                        try {
                            if (!hasMorePages) {
                                return
                            }
                            // The page advances before the request and goes back when the load
                            // fails, so the next scroll retries that page.
                            currentPage++
                            val baseAction = if (currentCategory == "movies") "tabId=2" else "tabId=1"
                            // Encoding keeps spaces and symbols in the filter from breaking the
                            // query string.
                            val encoded = URLEncoder.encode(selectedMovieOrSeriesFilter, "UTF-8")
                            val query = "${BASE_URL}mobile_proxy_v2.php?action=filter&$baseAction&genre=$encoded&page=$currentPage"
                            val pBody = withContext(Dispatchers.IO) { fetchNextPageBody(query) }
                            val pData = JSONObject(pBody).optJSONObject("data") ?: JSONObject()
                            val pItems = extractItems(pData)
                            withContext(Dispatchers.Main) { appendNextSection(pItems) }
                        } catch (e: Exception) {
                            currentPage--
                        } finally {
                            isLoadingSection = false
                        }
                    }
