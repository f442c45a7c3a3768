/*
 * Appends a fetched page to the last feed section; an empty page sets hasMorePages to false, so no
 * further pages are requested.
 */
package com.rensavan.app

internal fun HomeFragment.appendNextSection(pItems: List<Movie>) {
                    if (!isAdded) return
                    if (pItems.isNotEmpty()) {
                        homeFeedAdapter.appendMoviesToLastSection(pItems)
                    } else {
                        hasMorePages = false
                    }
                }
