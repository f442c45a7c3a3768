/*
 * Clears both loading flags, but does nothing once the fragment is detached.
 */
package com.rensavan.app

internal fun HomeFragment.finishYouMayLikeLoad() {
    if (!isAdded) return
    isLoadingYouMayLike = false
    isLoadingSection = false
}
