/*
 * Hands the allVjs list, unchanged, to the fragment's outerAdapter through updateCategories.
 */
package com.rensavan.app

class UpdateCategoriesJob(private val fragment: TvMainFragment, private val allVjs: List<String>) {
    suspend operator fun invoke() {
        fragment.outerAdapter.updateCategories(allVjs)
    }
}
