/*
 * Appends newSections to the fragment's sectionsData, returning whether that collection changed.
 */
package com.rensavan.app

class AddSectionsJob(private val fragment: TvMainFragment, private val newSections: List<HomeSection>) {
    suspend operator fun invoke(): Boolean {
        return fragment.sectionsData.addAll(newSections)
    }
}
