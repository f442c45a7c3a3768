/*
 * Moves to the next home section without adding anything to the feed.
 */
package com.rensavan.app

internal fun HomeFragment.advanceSectionIndex() {
                    if (!isAdded) return
                    homeSectionIndex++
                }
