/*
 * Fills the leanback details description with the title, a subtitle naming the kind from isSeries,
 * and the description as body.
 */
package com.rensavan.app

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter

class TvDetailsDescriptionPresenter : AbstractDetailsDescriptionPresenter() {
    override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
        val movie = item as Movie
        viewHolder.title.text = movie.title
        viewHolder.subtitle.text = if (movie.isSeries) "Series" else "Movie"
        viewHolder.body.text = movie.description
    }
}
