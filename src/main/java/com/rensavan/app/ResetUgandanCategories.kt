package com.rensavan.app

internal suspend fun HomeFragment.resetUgandanCategories() {
    // 1. Clear all current data and restore the VJ categories
    ugandanAdapter.clear()
    // Categories are restored before the reload, so the catalog fills the fresh VJ list.
    ugandanAdapter.setCategories(ugandanVjs)
    
    // 2. Reload the catalog
    loadUgandanCatalog(true)
}
