/*
 * Adds a non-empty fetched section to the feed; the section index advances even when the items are
 * empty.
 */
package com.rensavan.app

internal fun HomeFragment.addHomeSection(items: List<Movie>, def: HomeFragment.SectionDef) {
                    if (!isAdded) return
                    if (items.isNotEmpty()) homeFeedAdapter.addSection(def.title, def.url, items, def.isGridMode, def.filterKeyword)
                    homeSectionIndex++
                }
