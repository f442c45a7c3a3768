/*
 * Ends a Ugandan page load by clearing the paging flag.
 */
package com.rensavan.app

internal fun HomeFragment.finishUgandanPagination() {
        // Skipped when isAdded is false, so the flag stays set.
        if (!isAdded) return
        isUgandanPaginating = false
}
