package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marks paging finished, and the finally block clears the flag even if that throws.
 */
internal suspend fun HomeFragment.loadNextUgandanPage() {
        try { withContext(Dispatchers.Main) { markNoMoreUgandanPages() }
    } catch (e: Exception) {
        // errors are ignored; the paging flag is reset below
    } finally { withContext(Dispatchers.Main) { finishUgandanPagination() } }
    }
