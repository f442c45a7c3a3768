package com.rensavan.app

private fun HomeFragment.finishYouMayLikeLoad() {
    // If the fragment is detached, both loading flags stay set.
    if (!isAdded) return
    isLoadingYouMayLike = false
    isLoadingSection = false
}
