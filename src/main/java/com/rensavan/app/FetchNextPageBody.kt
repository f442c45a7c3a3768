/*
 * Passes the page query straight to fetchRaw and returns its result.
 */
package com.rensavan.app

internal suspend fun HomeFragment.fetchNextPageBody(query: String) = fetchRaw(query)
