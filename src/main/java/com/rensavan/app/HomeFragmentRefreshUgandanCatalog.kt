/*
 * Rebuilds the Ugandan catalog list from cached data, unless the fragment is detached or search
 * text is present. Categories come first, then the latest carousel, the cached carousels and a
 * non-empty Other VJs section.
 */
package com.rensavan.app

import android.widget.EditText

fun HomeFragment.refreshUgandanCatalog() {
    if (!isAdded) return
    val etSearch = view?.findViewById<EditText>(R.id.et_search_ugandan)
    if (etSearch?.text?.isNotEmpty() == true) return
    ugandanAdapter.clear()
    ugandanAdapter.setCategories(ugandanVjs)
    cachedUgandanLatest?.let { latest ->
        if (latest.size > 5) {
            ugandanHeroAdapter.updateHero(latest.take(5))
            ugandanAdapter.addCarousel("Latest on RensaVan",
                "${BASE_URL}mobile_proxy_v2.php?action=ug_latest", latest)
        } else {
            ugandanHeroAdapter.updateHero(emptyList())
            ugandanAdapter.addCarousel("Latest on RensaVan",
                "${BASE_URL}mobile_proxy_v2.php?action=ug_latest", latest)
        }
    }
    cachedUgandanCarousels?.forEach { (name, url, movies) -> ugandanAdapter.addCarousel(name, url, movies) }
    cachedUgandanOthers?.let { others -> if (others.isNotEmpty()) ugandanAdapter.addSection("Other VJs", others) }
}
