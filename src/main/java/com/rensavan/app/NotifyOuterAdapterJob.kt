/*
 * Signals the fragment's outerAdapter, through notifyDataSetChanged, that its whole data set
 * changed.
 */
package com.rensavan.app

class NotifyOuterAdapterJob(private val fragment: TvMainFragment) {
    suspend operator fun invoke() {
        fragment.outerAdapter.notifyDataSetChanged()
    }
}
