package com.rensavan.app

import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide

/**
 * TV detail screen: hosts TvMovieDetailFragment (which reads this activity's intent extras) over a
 * full-screen backdrop, with a tab bar (tabContainer) above it that the fragment sends D-pad focus
 * to from the Play button.
 */
class TvMovieDetailActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_movie_detail)
        findViewById<android.view.View>(R.id.btn_detail_back).setOnClickListener { finish() }
    }

    /** Shows the movie's backdrop behind the fragment. */
    fun updateBackdrop(url: String) {
        Glide.with(this).load(url).centerCrop().into(findViewById<ImageView>(R.id.iv_detail_backdrop))
    }
}
