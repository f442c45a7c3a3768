/*
 * After a failed load, clears the trending loading flag, but only while the fragment is attached.
 */
package com.rensavan.app

internal fun SearchFragment.finishTrendingLoad() {
    if (isAdded) isLoadingTrending = false
}
