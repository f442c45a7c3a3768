/*
 * Wraps a movie list as a leanback Row for binding.
 */
package com.rensavan.app

import androidx.leanback.widget.Row

class HeroMovies(
    val moviesList: List<Movie>
) : Row()
