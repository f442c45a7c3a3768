/*
 * Reacts only when the trailer player reaches the ready state. It then stretches the video to fill
 * its frame, shows the mute button, and fades the poster out over 500 ms. The poster is set to
 * GONE only after the fade ends, so the video stays covered until it fades. Every other playback
 * state is ignored.
 */
package com.rensavan.app

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class TrailerPlayerListener(private val playerView: PlayerView, private val muteBtn: ImageButton, private val poster: ImageView) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL)
            muteBtn.visibility = View.VISIBLE
            poster.animate().alpha(0f).setDuration(500).withEndAction { poster.visibility = View.GONE }.start()
        }
    }
}
