/*
 * Passes the section's url to fetchRaw and returns its result unchanged.
 */
package com.rensavan.app

internal suspend fun HomeFragment.fetchSectionBody(def: HomeFragment.SectionDef) = fetchRaw(def.url)
