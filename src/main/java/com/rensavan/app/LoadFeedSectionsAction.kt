/*
 * Appends the section definitions to the fragment's queue, then triggers loading of the next
 * queued section.
 */
package com.rensavan.app

internal class LoadFeedSectionsAction(
    private val fragment: HomeFragment,
    private val sectionDefs: List<HomeFragment.SectionDef>
) {
    operator fun invoke() {
        if (!fragment.isAdded) return
        fragment.homeSectionQueue.addAll(sectionDefs)
        fragment.loadNextHomeSection()
    }
}
