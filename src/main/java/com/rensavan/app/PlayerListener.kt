/*
 * Media3 callbacks drive parts of the activity's UI: each cue change goes to the optional
 * SubtitleView, and the player_loading view is looked up on every callback, shown while buffering
 * and hidden once the player is ready or renders its first frame.
 */
package com.rensavan.app

import android.view.View
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.ui.SubtitleView

// Forwards subtitle cues to the custom subtitle view and toggles the loading spinner.
internal class PlayerListener(
    private val customSubtitleView: SubtitleView?,
    private val activity: PlayerActivity
) : Player.Listener {

    override fun onCues(cueGroup: CueGroup) {
        customSubtitleView?.setCues(cueGroup.cues)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val loadingSpinner = activity.findViewById<View>(R.id.player_loading)
        // Idle and ended states fall through, leaving the spinner as it was.
        when (playbackState) {
            Player.STATE_BUFFERING -> loadingSpinner?.visibility = View.VISIBLE
            Player.STATE_READY -> loadingSpinner?.visibility = View.GONE
        }
    }

    override fun onRenderedFirstFrame() {
        activity.findViewById<View>(R.id.player_loading)?.visibility = View.GONE
    }
}
