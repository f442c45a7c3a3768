/*
 * While the activity is live, gives the related movies to the adapter and shows the title and
 * list; once it is finishing or destroyed, does nothing.
 */
package com.rensavan.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

fun relatedMoviesUpdate(activity: MovieDetailActivity, adapter: MovieAdapter, movies: List<Movie>, titleView: TextView, rvRelated: RecyclerView) {
                    if (!activity.isDestroyed && !activity.isFinishing) {
                        adapter.updateMovies(movies)
                        titleView.visibility = View.VISIBLE
                        rvRelated.visibility = View.VISIBLE
                    }
                }
