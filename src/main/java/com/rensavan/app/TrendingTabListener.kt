/*
 * Maps the selected tab to a trending endpoint, stores it on the fragment, resets paging and
 * scroll, then loads page one. Unselect and reselect do nothing, so tapping the current tab does
 * not reload it.
 */
package com.rensavan.app

import com.google.android.material.tabs.TabLayout

class TrendingTabListener(private val fragment: SearchFragment) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab?) {
        val defaultUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&sort=Hottest"
        // A null tab counts as position 0, and positions outside 0..5 also get the default URL.
        fragment.trendingBaseUrl = when (tab?.position ?: 0) {
            0 -> defaultUrl
            1 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=1&sort=Hottest"
            2 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&genre=Animation"
            3 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=kids"
            4 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=ug_catalog"
            5 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&genre=Yoruba"
            else -> defaultUrl
        }
        fragment.trendingPage = 1
        
        // Reset RecyclerView to top
        fragment.rvSearchResults.scrollToPosition(0)
        // The page number is appended as a query parameter to the stored base URL.
        fragment.loadTrending("${fragment.trendingBaseUrl}&page=${fragment.trendingPage}")
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}
    override fun onTabReselected(tab: TabLayout.Tab?) {}
}
