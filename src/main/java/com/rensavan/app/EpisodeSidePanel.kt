/*
 * Opens the side panel listing the given episodes, with their count in the title, unless the
 * activity is ending.
 */
package com.rensavan.app

fun PlayerActivity.showEpisodeSidePanel(eps: List<PlayerActivity.EpisodeItem>) {
    if (isDestroyed || isFinishing) return
    val adapter = EpisodeAdapter(this, eps)
    showSidePanel("Select Episode (${eps.size})", adapter)
}
