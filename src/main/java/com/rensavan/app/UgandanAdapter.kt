/*
 * Flattens the Ugandan tab into one list of Row values and draws it with two view types. Poster
 * cells use item_movie_grid, and every other row uses item_home_section. rows is the only state:
 * setCatalog and clear rebuild it, and setCategories keeps the VJ row at index 0. addCarousel,
 * addSection and addMovies append at the end with matching insert notifications. isFullSpan is
 * true for every position that is not a cell, including positions out of range.
 */
package com.rensavan.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The Ugandan tab below its hero: a row of VJ cards, one carousel per VJ, then titled poster grids
 * (other VJs, search results) and any further pages, three posters to a line.
 */
class UgandanAdapter(
    private val onMovieClick: (Movie) -> Unit,
    private val onSeeAll: (title: String, url: String) -> Unit,
    private val onVjClick: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private sealed class Row {
        class Categories(val vjs: List<String>) : Row()
        class Carousel(val title: String, val url: String, val movies: List<Movie>) : Row()
        class Header(val title: String) : Row()
        class Cell(val movie: Movie) : Row()
    }

    /**
     * Indexes in rows are adapter positions, so each change must be followed by the matching
     * notify call.
     */
    private val rows = mutableListOf<Row>()

    // Only poster cells share a line; every other row takes the full width.
    fun isFullSpan(position: Int): Boolean = rows.getOrNull(position) !is Row.Cell

    fun clear() {
        rows.clear()
        notifyDataSetChanged()
    }

    // The VJ row always sits first.
    fun setCategories(vjs: List<String>) {
        // Any earlier VJ row is removed first, so repeated calls never leave two; an empty list
        // simply removes it.
        rows.removeAll { it is Row.Categories }
        if (vjs.isNotEmpty()) rows.add(0, Row.Categories(vjs))
        // A full refresh is used because inserting at index 0 shifts every later position.
        notifyDataSetChanged()
    }

    fun addCarousel(title: String, url: String, movies: List<Movie>) {
        rows.add(Row.Carousel(title, url, movies))
        notifyItemInserted(rows.lastIndex)
    }

    fun addSection(title: String, movies: List<Movie>) {
        val start = rows.size
        rows.add(Row.Header(title))
        movies.forEach { rows.add(Row.Cell(it)) }
        // The count adds one for the header. With three movies starting at position 10, positions
        // 10 to 13 are inserted, with the header at 10.
        notifyItemRangeInserted(start, movies.size + 1)
    }

    fun addMovies(movies: List<Movie>) {
        val start = rows.size
        movies.forEach { rows.add(Row.Cell(it)) }
        notifyItemRangeInserted(start, movies.size)
    }

    // Replaces everything: VJ row, one carousel per priority VJ, then the other VJs as a grid.
    fun setCatalog(vjs: List<String>, carousels: List<Triple<String, String, List<Movie>>>, others: List<Movie>) {
        rows.clear()
        if (vjs.isNotEmpty()) rows.add(Row.Categories(vjs))
        carousels.forEach { (title, url, movies) -> rows.add(Row.Carousel(title, url, movies)) }
        if (others.isNotEmpty()) {
            rows.add(Row.Header("Other VJs"))
            others.forEach { rows.add(Row.Cell(it)) }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * With only two view types, the VJ row, carousels and headers share recycled RowViewHolders,
     * so bind must reset every view it touches.
     */
    override fun getItemViewType(position: Int): Int = if (rows[position] is Row.Cell) TYPE_CELL else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_CELL) CellViewHolder(inflater.inflate(R.layout.item_movie_grid, parent, false))
        else RowViewHolder(inflater.inflate(R.layout.item_home_section, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Carousel and VJ rows get a new inner adapter on each bind, and a carousel's movies are
        // copied into a new mutable list.
        when (val row = rows[position]) {
            is Row.Categories -> (holder as RowViewHolder).bind("VJs", null, CategoryAdapter(row.vjs, onVjClick))
            is Row.Carousel -> (holder as RowViewHolder).bind(row.title, row.url, MovieAdapter(row.movies.toMutableList(), false, onMovieClick))
            is Row.Header -> (holder as RowViewHolder).bind(row.title, null, null)
            is Row.Cell -> (holder as CellViewHolder).bind(row.movie)
        }
    }

    inner class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.section_title)
        private val rvRow: RecyclerView = itemView.findViewById(R.id.rv_section_row)
        private val btnSeeAll: TextView = itemView.findViewById(R.id.btn_see_all)

        // A header has no row, and only a carousel has See All.
        fun bind(text: String, url: String?, rowAdapter: RecyclerView.Adapter<*>?) {
            title.text = text
            btnSeeAll.visibility = if (url != null) View.VISIBLE else View.GONE
            btnSeeAll.setOnClickListener { if (url != null) onSeeAll(text, url) }
            rvRow.visibility = if (rowAdapter != null) View.VISIBLE else View.GONE
            // A new horizontal layout manager and the given adapter are set on every such bind, so
            // a recycled row starts again at its first item.
            if (rowAdapter != null) {
                rvRow.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                rvRow.adapter = rowAdapter
            }
        }
    }

    inner class CellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val poster: ImageView = itemView.findViewById(R.id.card_poster)
        private val title: TextView = itemView.findViewById(R.id.card_title)
        /**
         * Declared nullable, so a layout without iv_premium_lock is accepted and the lock update
         * is skipped.
         */
        private val premiumLock: ImageView? = itemView.findViewById(R.id.iv_premium_lock)

        fun bind(movie: Movie) {
            title.text = movie.title
            poster.loadThumbnail(movie.id, movie.coverUrl)
            // Ugandan titles are locked without an active subscription, as in MovieAdapter.
            val subStatus = itemView.context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
                .getString("subscription_status", "inactive") ?: "inactive"
            // A blank vjName, or the literal text "null", counts as having no VJ, so those titles
            // are never locked.
            val isUgandan = movie.vjName.isNotBlank() && movie.vjName != "null"
            // The lock shows when the title has a VJ and the stored subscription_status is
            // anything but "active". This includes the "inactive" default used when the key is
            // missing.
            premiumLock?.visibility = if (isUgandan && subStatus != "active") View.VISIBLE else View.GONE
            itemView.setOnClickListener { onMovieClick(movie) }
        }
    }

    companion object {
        private const val TYPE_ROW = 0
        private const val TYPE_CELL = 1
    }
}
