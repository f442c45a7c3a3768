/*
 * Hides the permission prompt, then shows either the empty-state layout or the list filled with
 * the given local videos.
 */
package com.rensavan.app

import android.view.View

class ShowLocalVideosAction(
    private val fragment: DownloadsFragment,
    private val videos: List<DownloadsFragment.LocalVideo>
) {
    operator fun invoke() {
        // Does nothing if the fragment is no longer added to its activity.
        if (!fragment.isAdded) return
        fragment.layoutPermissionPrompt.visibility = View.GONE
        if (videos.isEmpty()) {
            fragment.layoutNoLocalVideos.visibility = View.VISIBLE
            fragment.rvLocalVideos.visibility = View.GONE
        } else {
            fragment.layoutNoLocalVideos.visibility = View.GONE
            fragment.rvLocalVideos.visibility = View.VISIBLE
            fragment.localVideoAdapter.submitList(videos)
        }
    }
}
