/*
 * Records that no further pages remain by clearing hasMorePages.
 */
package com.rensavan.app

internal fun HomeFragment.markNoMoreUgandanPages() {
        // No-op when isAdded is false.
        if (!isAdded) return
        hasMorePages = false
}
