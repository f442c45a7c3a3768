/*
 * Clears the section loading flag, then calls checkHomeFeedViewport, unless the fragment is
 * detached.
 */
package com.rensavan.app

internal fun HomeFragment.finishHomeSectionLoad() {
                    if (!isAdded) return
                    isLoadingSection = false
                    checkHomeFeedViewport()
                }
