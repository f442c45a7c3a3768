/*
 * Builds the home feed list: a hero carousel at position 0, an optional Continue Watching row, an
 * optional Categories row, then feed items that are either horizontal movie rows or single grid
 * cells. Position lookups subtract a header offset of one for the hero plus one for each non-empty
 * optional list. That means getItemCount, getItemViewType and onBindViewHolder must agree whenever
 * those lists change. Callers fill the feed through updateHero, setContinueWatching,
 * setCategories, addSection and appendMoviesToLastSection, which notify the positions they touch.
 * The hero holder keeps its own pager, page callback and auto-scroll coroutine, which is cancelled
 * on rebind and on detach.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Multi-type RecyclerView adapter for the home feed.
 * Supports a hero carousel at the top and categorized movie rows below.
 */
class HomeFeedAdapter(
    private val onMovieClick: (Movie) -> Unit,
    private val onWatchClick: (Movie) -> Unit,
    private val onListClick: (Movie) -> Unit,
    private val onSeeAllClick: (title: String, url: String, filterKeyword: String?) -> Unit,
    private val onHeroChange: (String) -> Unit = {},
    private val onCategoryClick: ((String) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // TYPE_SECTION is returned both for the Continue Watching row and for Section feed items, so
    // onBindViewHolder tells them apart by position.
    companion object {
        const val TYPE_HERO = 0
        const val TYPE_SECTION = 1
        const val TYPE_CATEGORIES = 2
        const val TYPE_GRID_MOVIE = 3
    }

    // Feed item: either a section row or a single grid movie cell
    sealed class FeedItem {
        /**
         * A Section with an empty movie list is what addSection uses as a title header in grid
         * mode; bindSection then hides its row and See All button.
         */
        data class Section(
            val title: String,
            val url: String,
            val movies: List<Movie>,
            val filterKeyword: String? = null
        ) : FeedItem()
        data class GridMovie(val movie: Movie) : FeedItem()
    }

    // An empty list makes bindHero collapse the hero cell, but position 0 is still counted as the
    // hero.
    private var heroMovies: List<Movie> = emptyList()
    // Non-empty adds one row at position 1 and shifts every later position by one.
    private var continueWatchingList: List<Movie> = emptyList()
    // Non-empty adds one row right after the hero and Continue Watching rows.
    private var categoryList: List<String> = emptyList()
    // Feed items after the header rows; index = adapter position minus the header offset.
    private val items = mutableListOf<FeedItem>()
    // Shared by every horizontal section row, so movie card views can be reused across rows.
    private val sharedPool = RecyclerView.RecycledViewPool()

    // Meant for a grid span lookup: every row except a single grid movie cell takes the full
    // width.
    fun isFullSpan(position: Int): Boolean {
        return getItemViewType(position) != TYPE_GRID_MOVIE
    }

    // Example: with Continue Watching and categories both present and 5 items, the count is 1 + 1
    // + 1 + 5 = 8.
    override fun getItemCount(): Int {
        val cwItems = if (continueWatchingList.isNotEmpty()) 1 else 0
        val catItems = if (categoryList.isNotEmpty()) 1 else 0
        return cwItems + 1 + catItems + items.size
    }

    // Example: with Continue Watching and categories present, the offset is 3, so position 5 reads
    // items[2].
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return TYPE_HERO
        val hasCW = continueWatchingList.isNotEmpty()
        if (hasCW && position == 1) return TYPE_SECTION
        val hasCat = categoryList.isNotEmpty()
        val catPos = if (hasCW) 2 else 1
        if (hasCat && position == catPos) return TYPE_CATEGORIES
        val offset = (if (hasCW) 1 else 0) + 1 + (if (hasCat) 1 else 0)
        return when (items[position - offset]) {
            is FeedItem.Section -> TYPE_SECTION
            is FeedItem.GridMovie -> TYPE_GRID_MOVIE
        }
    }

    // The Categories row reuses the section layout, and the else branch covers TYPE_SECTION, so
    // both row kinds share SectionViewHolder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HERO -> {
                val v = inflater.inflate(R.layout.item_home_hero, parent, false)
                HeroViewHolder(v)
            }
            TYPE_CATEGORIES -> {
                val v = inflater.inflate(R.layout.item_home_section, parent, false)
                SectionViewHolder(v)
            }
            TYPE_GRID_MOVIE -> {
                val v = inflater.inflate(R.layout.item_movie_card, parent, false)
                GridMovieViewHolder(v)
            }
            else -> {
                val v = inflater.inflate(R.layout.item_home_section, parent, false)
                SectionViewHolder(v)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeroViewHolder -> bindHero(holder)
            is SectionViewHolder -> {
                val hasCW = continueWatchingList.isNotEmpty()
                val hasCat = categoryList.isNotEmpty()
                // The same position checks as getItemViewType decide which of the three row kinds
                // this section holder shows.
                if (hasCW && position == 1) {
                    // Built fresh on every bind from the current list, with an empty url.
                    bindSection(holder, FeedItem.Section("Continue Watching", "", continueWatchingList))
                } else if (hasCat && position == (if (hasCW) 2 else 1)) {
                    bindCategories(holder)
                } else {
                    val offset = (if (hasCW) 1 else 0) + 1 + (if (hasCat) 1 else 0)
                    val adjIdx = position - offset
                    // The cast holds because getItemViewType returned TYPE_SECTION for this
                    // position, which only Section items produce.
                    val item = items[adjIdx] as FeedItem.Section
                    bindSection(holder, item)
                }
            }
            is GridMovieViewHolder -> {
                val hasCW = continueWatchingList.isNotEmpty()
                val hasCat = categoryList.isNotEmpty()
                val offset = (if (hasCW) 1 else 0) + 1 + (if (hasCat) 1 else 0)
                val adjIdx = position - offset
                // The cast holds because only GridMovie items map to TYPE_GRID_MOVIE.
                val item = items[adjIdx] as FeedItem.GridMovie
                bindGridMovie(holder, item.movie)
            }
        }
    }

    private fun bindHero(holder: HeroViewHolder) {
        // Stops any auto-scroll loop from an earlier bind so at most one loop drives this pager.
        holder.scrollJob?.cancel()

        if (heroMovies.isEmpty()) {
            // Zero-size params keep the cell from taking space while it stays in the list at
            // position 0.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
            holder.itemView.visibility = View.GONE
            return
        } else {
            holder.itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            holder.itemView.visibility = View.VISIBLE
        }

        val container = holder.itemView.findViewById<android.widget.LinearLayout>(R.id.hero_dots_container)

        // Setup adapter if missing
        if (holder.viewPager.adapter == null) {
            // Created only once per holder; later binds take the data update branch and hand the
            // new list to the existing pager adapter.
            holder.viewPager.adapter = HeroPagerAdapter(heroMovies, onWatchClick, onListClick, onMovieClick)
            holder.viewPager.offscreenPageLimit = 1
            
            // Create Indicators
            container.removeAllViews()
            for (i in heroMovies.indices) {
                val dot = ImageView(container.context)
                dot.setImageDrawable(ContextCompat.getDrawable(container.context, R.drawable.bg_avatar_circle))
                // The dot size and margins are raw pixel values, not density-scaled.
                val params = android.widget.LinearLayout.LayoutParams(16, 16)
                params.setMargins(8, 0, 8, 0)
                dot.layoutParams = params
                dot.imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#4DFFFFFF"))
                container.addView(dot)
            }

            // Register listener
            holder.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    if (heroMovies.isEmpty()) return
                    // Pager positions run far beyond the list size, so the modulo maps them back;
                    // e.g. 4 movies and position 1073741821 give index 1.
                    val currentIndex = position % heroMovies.size
                    val movie = heroMovies[currentIndex]
                    
                    // Smooth text update directly inside holder (no notifyItemChanged)
                    holder.title.text = movie.title
                    onHeroChange(movie.title)
                    // A missing year shows as "2024", and the type is the first comma-separated
                    // genre or "Entertainment" when genre is empty.
                    val year = movie.year.ifEmpty { "2024" }
                    val type = if (movie.genre.isNotEmpty()) movie.genre.split(",").firstOrNull() ?: "Entertainment" else "Entertainment"
                    holder.subtitle.text = "$year | $type"
                    // Rebound on each page change so the hero buttons act on the movie now shown.
                    holder.btnWatch.setOnClickListener { onWatchClick(movie) }
                    holder.btnList.setOnClickListener { onListClick(movie) }
                    
                    // Update mini poster in place without notifying adapter
                    if (holder.miniPoster != null && !holder.miniPoster.context.isDestroyed()) {
                        try {
                            // Loads through the application context, so the request is not tied to
                            // the hosting screen's lifecycle.
                            Glide.with(holder.miniPoster.context.applicationContext)
                                .load(movie.coverUrl)
                                .into(holder.miniPoster)
                        } catch (e: Throwable) {
                            // Ignore Glide load errors
                        }
                    }
                    
                    // Update indicators
                    for (i in 0 until container.childCount) {
                        // The cast holds because this container only receives ImageView dots from
                        // the loop above.
                        val dot = container.getChildAt(i) as ImageView
                        dot.imageTintList = android.content.res.ColorStateList.valueOf(
                            Color.parseColor(if (i == currentIndex) "#00E5FF" else "#4DFFFFFF")
                        )
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // The flag is true only while a finger drags; the auto-scroll loop reads it to
                    // pause and reset its timer.
                    holder.isUserScrolling = state == ViewPager2.SCROLL_STATE_DRAGGING
                }
            }.also { holder.pageCallback = it })

            // Start at a high multiple
            val startPos = 1073741823 - (1073741823 % heroMovies.size)
            // Jumping without animation sets the starting page; the registered callback then fills
            // the title, subtitle and dots for it.
            holder.viewPager.setCurrentItem(startPos, false)
        } else {
            // Data update mode
            (holder.viewPager.adapter as HeroPagerAdapter).updateMovies(heroMovies)
            // Force layout recalculation
            holder.viewPager.post {
                // Re-applies the current page after the new list is in place, so the visible page
                // and its transforms are recalculated. Setting the same page fires no callback, so
                // the title, subtitle and buttons are refreshed through it directly.
                val current = holder.viewPager.currentItem
                holder.viewPager.setCurrentItem(current, false)
                holder.pageCallback?.onPageSelected(current)
                holder.viewPager.requestTransform() // Force recalculate transformations
            }
        }

        // Start smooth auto-scroll
        if (heroMovies.size > 1) {
            // Runs on the main thread, so reading isUserScrolling and moving the pager need no
            // locking; the job is kept so bindHero and detach can cancel it.
            holder.scrollJob = CoroutineScope(Dispatchers.Main).launch {
                var autoStartTime = System.currentTimeMillis()
                while (true) {
                    kotlinx.coroutines.delay(16) // 60fps smooth tick
                    if (holder.isUserScrolling) {
                        autoStartTime = System.currentTimeMillis()
                        continue
                    }
                    
                    // Time since the last auto advance or the last drag, so a drag postpones the
                    // next advance by a full 5 seconds.
                    val driftTime = System.currentTimeMillis() - autoStartTime
                    if (driftTime >= 5000) { // 5 second interval
                        val adapter = holder.viewPager.adapter as? HeroPagerAdapter
                        if (adapter != null && adapter.itemCount > 1) {
                            // Moves one page forward with animation; the modulo in onPageSelected
                            // turns the growing position back into a movie index.
                            val nextItem = holder.viewPager.currentItem + 1
                            holder.viewPager.setCurrentItem(nextItem, true)
                            autoStartTime = System.currentTimeMillis() // reset
                        }
                    }
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is HeroViewHolder) {
            // Without this cancel the loop would keep ticking every 16 ms for a holder that is off
            // screen.
            holder.scrollJob?.cancel()
        }
    }

    private fun bindSection(holder: SectionViewHolder, section: FeedItem.Section) {
        holder.sectionTitle.text = section.title
        // An empty row keeps its title but hides the list and See All.
        if (section.movies.isEmpty()) {
            holder.btnSeeAll.visibility = View.GONE
            holder.rvRow.visibility = View.GONE
            return // Hide row and "see all" if no movies
        } else {
            holder.btnSeeAll.visibility = View.VISIBLE
            holder.rvRow.visibility = View.VISIBLE
        }
        holder.btnSeeAll.setOnClickListener { onSeeAllClick(section.title, section.url, section.filterKeyword) }

        // Clears decorations a recycled holder may carry from an earlier bind.
        while (holder.rvRow.itemDecorationCount > 0) holder.rvRow.removeItemDecorationAt(0)

        holder.rvRow.setRecycledViewPool(sharedPool)
        // Keeps up to 4 off-screen cards per row before they go to the shared pool.
        holder.rvRow.setItemViewCacheSize(4)

        // A new adapter with a copy of the list on every bind, so later changes to the caller's
        // list do not reach this row.
        val adapter = MovieAdapter(section.movies.toMutableList(), false, onMovieClick)
        holder.rvRow.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.rvRow.adapter = adapter
    }

    private fun bindCategories(holder: SectionViewHolder) {
        holder.sectionTitle.text = "Categories"
        holder.btnSeeAll.visibility = View.GONE
        holder.rvRow.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        // With no onCategoryClick given, taps on a category do nothing.
        holder.rvRow.adapter = CategoryAdapter(categoryList) { category ->
            onCategoryClick?.invoke(category)
        }
    }

    // Grid cell: poster, title, badges and rating
    private fun bindGridMovie(holder: GridMovieViewHolder, movie: Movie) {
        holder.title.text = movie.title

        val context = holder.poster.context
        // Stops before loading the poster and before setting badges, rating or the click listener.
        if (context.isDestroyed()) return
        
        try {
            Glide.with(context.applicationContext)
                .load(movie.coverUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_panel_card)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(holder.poster)
        } catch (e: Throwable) {
            // Ignore Glide load errors
        }

        // Premium wins over new: a movie that is both shows only the premium badge.
        if (movie.isPremium) {
            holder.badgePremium?.visibility = View.VISIBLE
            holder.badgeNew?.visibility = View.GONE
        } else if (movie.isNew) {
            holder.badgeNew?.visibility = View.VISIBLE
            holder.badgePremium?.visibility = View.GONE
        } else {
            holder.badgePremium?.visibility = View.GONE
            holder.badgeNew?.visibility = View.GONE
        }

        if (holder.rating != null) {
            // Ratings that are blank, "0" or "0.0" are treated as absent and hidden.
            if (movie.rating.isNotBlank() && movie.rating != "0" && movie.rating != "0.0") {
                holder.rating.text = movie.rating
                holder.rating.visibility = View.VISIBLE
            } else {
                holder.rating.visibility = View.GONE
            }
        }

        holder.seriesBadge?.visibility = if (movie.isSeries) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            // The card shrinks for 80 ms, then grows back while onMovieClick fires, so the
            // callback runs about 80 ms after the tap.
            it.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).withEndAction {
                it.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
                onMovieClick(movie)
            }.start()
        }
    }

    fun updateHero(movies: List<Movie>) {
        heroMovies = movies
        // Rebinds only the hero; if its pager already has an adapter, the new list goes through
        // updateMovies, otherwise the pager is set up.
        notifyItemChanged(0)
    }

    fun setContinueWatching(cwList: List<Movie>) {
        continueWatchingList = cwList
        // A full refresh because adding or removing this row shifts the positions of every row
        // after it.
        notifyDataSetChanged()
    }

    fun setCategories(cats: List<String>) {
        val wasEmpty = categoryList.isEmpty()
        categoryList = cats
        // Computed with the current Continue Watching state, which must already be set for this
        // slot to be right.
        val pos = if (continueWatchingList.isNotEmpty()) 2 else 1
        // An empty-to-non-empty change inserts a row at the slot after the hero and Continue
        // Watching, and a non-empty-to-empty change removes it.
        if (wasEmpty && cats.isNotEmpty()) notifyItemInserted(pos)
        else if (cats.isNotEmpty()) notifyItemChanged(pos)
        else if (!wasEmpty) notifyItemRemoved(pos)
    }

    fun addSection(title: String, url: String, movies: List<Movie>, isGridMode: Boolean = false, filterKeyword: String? = null) {
        // An empty list adds nothing and sends no notification.
        if (movies.isEmpty()) return
        val start = items.size
        val cwOffset = if (continueWatchingList.isNotEmpty()) 1 else 0
        val catOffset = if (categoryList.isNotEmpty()) 1 else 0
        // Item index start lands at adapter position start + offset, since the header rows come
        // first.
        val offset = cwOffset + 1 + catOffset

        if (isGridMode) {
            if (title.isNotEmpty()) {
                items.add(FeedItem.Section(title, url, emptyList(), filterKeyword))
            }
            movies.forEach { items.add(FeedItem.GridMovie(it)) }
            // Example: title "Top" with 6 movies inserts 7 positions, the header row then the 6
            // cells.
            notifyItemRangeInserted(start + offset, movies.size + (if (title.isNotEmpty()) 1 else 0))
        } else {
            items.add(FeedItem.Section(title, url, movies, filterKeyword))
            // A carousel section takes one position however many movies it holds.
            notifyItemInserted(start + offset)
        }
    }

    fun appendMoviesToLastSection(movies: List<Movie>) {
        if (movies.isNotEmpty() && items.isNotEmpty()) {
            val lastItem = items.last()
            val start = items.size
            val cwOffset = if (continueWatchingList.isNotEmpty()) 1 else 0
            val catOffset = if (categoryList.isNotEmpty()) 1 else 0
            val offset = cwOffset + 1 + catOffset

            // A grid-mode list ends with movie cells, so new movies become new cells and the
            // earlier positions stay put.
            if (lastItem is FeedItem.GridMovie) {
                // Grid Mode: append cleanly to items
                movies.forEach { items.add(FeedItem.GridMovie(it)) }
                notifyItemRangeInserted(start + offset, movies.size)
            } else if (lastItem is FeedItem.Section) {
                // Carousel Section: append into last section items
                val updatedList = lastItem.movies.toMutableList()
                updatedList.addAll(movies)
                // Data classes are replaced with copy rather than changed in place; the rebind
                // then builds a new row adapter with the longer list.
                items[items.lastIndex] = lastItem.copy(movies = updatedList)
                notifyItemChanged(items.lastIndex + offset)
            }
        }
    }

    fun clear() {
        items.clear()
        // Resetting the optional lists also drops their header rows, so a full refresh is sent.
        categoryList = emptyList()
        heroMovies = emptyList()
        continueWatchingList = emptyList()
        notifyDataSetChanged()
    }

    // Categories are left out, so a feed holding only categories counts as empty.
    fun hasData(): Boolean = items.isNotEmpty() || heroMovies.isNotEmpty() || continueWatchingList.isNotEmpty()

    inner class HeroViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewPager: ViewPager2 = itemView.findViewById(R.id.hero_view_pager)
        val title: TextView = itemView.findViewById(R.id.hero_title)
        val subtitle: TextView = itemView.findViewById(R.id.hero_subtitle)
        val btnWatch: View = itemView.findViewById(R.id.hero_btn_watch)
        val btnList: View = itemView.findViewById(R.id.hero_btn_list)
        // Nullable because the layout may lack this view, and findViewById then gives null; the
        // page callback checks for it.
        val miniPoster: android.widget.ImageView? = itemView.findViewById(R.id.hero_mini_poster)
        // Written by the page callback and read by the auto-scroll loop of the same holder.
        var isUserScrolling = false
        var scrollJob: Job? = null
        // Kept so the data update branch of bindHero can call onPageSelected directly to refresh
        // the hero text.
        var pageCallback: ViewPager2.OnPageChangeCallback? = null
    }

    inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sectionTitle: TextView = itemView.findViewById(R.id.section_title)
        /**
         * Each bind replaces this row's adapter and layout manager.
         */
        val rvRow: RecyclerView = itemView.findViewById(R.id.rv_section_row)
        val btnSeeAll: TextView = itemView.findViewById(R.id.btn_see_all)
    }

    inner class GridMovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.card_poster)
        val title: TextView = itemView.findViewById(R.id.card_title)
        /**
         * The badge, rating and series views are nullable so the card layout may omit any of them;
         * bindGridMovie skips those that are absent.
         */
        val badgePremium: TextView? = itemView.findViewById(R.id.badge_premium)
        val badgeNew: TextView? = itemView.findViewById(R.id.badge_new)
        val rating: TextView? = itemView.findViewById(R.id.card_rating)
        val seriesBadge: TextView? = itemView.findViewById(R.id.card_series_badge)
    }
}
