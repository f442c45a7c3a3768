/*
 * Drives a vertical TV home screen where each HomeSection becomes one row: a hero banner, a
 * horizontal categories strip, or a movie shelf. getItemViewType picks the row kind from the
 * section's flags, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it,
 * giving each row a nested horizontal RecyclerView with its own adapter. Shelves pass their inner
 * adapter's load-more requests to the outer onLoadMore callback. The hero holder runs a
 * main-thread Handler loop that moves through its movies every 5 seconds, and updateHeroDetails
 * draws the current movie. The update and add methods change the shared sections list, then notify
 * the affected row.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * The adapter reads and changes the caller's sections list in place, so positions always match
 * that list; onLoadMore is a var so it can be set after construction.
 */
class TvHomeOuterAdapter(
    private val sections: MutableList<HomeSection>,
    var onLoadMore: ((HomeSection) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The same constants are returned by getItemViewType and switched on in onCreateViewHolder, so
     * the two must stay in step.
     */
    companion object {
        private const val TYPE_HERO = 0
        private const val TYPE_SHELF = 1
        private const val TYPE_CATEGORIES = 2
    }

    /**
     * isHero is tested before isCategories, so a section with both flags becomes a hero row, and a
     * section with neither becomes a shelf.
     */
    override fun getItemViewType(position: Int): Int {
        val section = sections[position]
        return when {
            section.isHero -> TYPE_HERO
            section.isCategories -> TYPE_CATEGORIES
            else -> TYPE_SHELF
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HERO -> {
                val view = inflater.inflate(R.layout.item_tv_home_hero, parent, false)
                HeroViewHolder(view)
            }
            TYPE_CATEGORIES -> {
                val view = inflater.inflate(R.layout.item_tv_home_categories, parent, false)
                CategoriesViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_home_section_row, parent, false)
                ShelfViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = sections[position]
        if (holder is ShelfViewHolder) {
            // The cast holds because onCreateViewHolder inflates every row with the RecyclerView
            // as its parent.
            val params = holder.itemView.layoutParams as RecyclerView.LayoutParams

            // If section has no movies, hide it and remove its margins to prevent scrolling gaps
            if (section.movies.isEmpty()) {
                holder.itemView.visibility = View.GONE
                params.bottomMargin = 0
                params.topMargin = 0
            } else {
                holder.itemView.visibility = View.VISIBLE
                params.bottomMargin = 0 // In case recycling changed it
            }
            // Assigning layoutParams back requests a new layout, which makes the margin changes
            // take effect.
            holder.itemView.layoutParams = params

            if (section.movies.isNotEmpty()) {
                holder.titleView.text = section.title
                
                // Hide title if empty
                if (section.title.isEmpty()) {
                    holder.titleView.visibility = View.GONE
                } else {
                    holder.titleView.visibility = View.VISIBLE
                }

                holder.seeAllBtn.visibility = View.VISIBLE

                // Focus effects for "See ALL" button
                holder.seeAllBtn.setOnFocusChangeListener { v, hasFocus ->
                    (v as TextView).setTextColor(if (hasFocus) Color.WHITE else Color.parseColor("#AAAAAA"))
                    // These listeners are set again on every bind, replacing the old ones, so each
                    // uses the section bound most recently.
                    v.animate().scaleX(if (hasFocus) 1.05f else 1.0f)
                        .scaleY(if (hasFocus) 1.05f else 1.0f)
                        .setDuration(150).start()
                }

                // Navigate for "See ALL" button
                holder.seeAllBtn.setOnClickListener {
                    // The section is captured by this bind's closure, so its title and tab name go
                    // to TvSeeAllActivity as the extras section_title and tab_name.
                    val ctx = holder.itemView.context
                    val intent = Intent(ctx, TvSeeAllActivity::class.java)
                    intent.putExtra("section_title", section.title)
                    intent.putExtra("tab_name", section.tabName)
                    ctx.startActivity(intent)
                }

                // The inner adapter is created once per holder and reused on later binds through
                // updateMovies.
                if (holder.recyclerView.adapter == null) {
                    val innerAdapter = TvHomeInnerAdapter(section.movies)
                    // A request is forwarded only while the section's isLoadingMore is false and
                    // hasMore is true. Neither flag is set here.
                    innerAdapter.onLoadMore = {
                        if (!section.isLoadingMore && section.hasMore) {
                            onLoadMore?.invoke(section)
                        }
                    }

                    holder.recyclerView.apply {
                        layoutManager = LinearLayoutManager(
                            holder.itemView.context,
                            LinearLayoutManager.HORIZONTAL,
                            false
                        )
                        adapter = innerAdapter
                        // With FOCUS_AFTER_DESCENDANTS, the RecyclerView takes focus itself only
                        // when none of its children will, so D-pad focus lands on the items.
                        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    }
                } else {
                    // The cast holds because this method only ever puts a TvHomeInnerAdapter on a
                    // shelf's recycler. The callback is replaced because a recycled holder may now
                    // show a different section.
                    val innerAdapter = holder.recyclerView.adapter as TvHomeInnerAdapter
                    innerAdapter.updateMovies(section.movies)
                    innerAdapter.onLoadMore = {
                        if (!section.isLoadingMore && section.hasMore) {
                            onLoadMore?.invoke(section)
                        }
                    }
                }
            } else {
                // An empty shelf keeps its old inner adapter, but the whole row is already GONE.
                holder.seeAllBtn.visibility = View.GONE
            }
        } else if (holder is CategoriesViewHolder) {
            // Unlike shelves, the categories row builds a new adapter and layout manager on every
            // bind.
            val catAdapter = TvHomeCategoriesAdapter(section.categories, section.tabName)
            holder.recyclerView.apply {
                layoutManager = LinearLayoutManager(
                    holder.itemView.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
                adapter = catAdapter
                descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
        } else if (holder is HeroViewHolder) {
            // The hero margins are 12 and 16 dp turned into pixels. For example, a density of 2.0
            // gives 24 px on top and 32 px below.
            val params = holder.itemView.layoutParams as RecyclerView.LayoutParams
            if (section.movies.isEmpty()) {
                holder.itemView.visibility = View.GONE
                params.bottomMargin = 0
                params.topMargin = 0
            } else {
                holder.itemView.visibility = View.VISIBLE
                params.topMargin = (12 * holder.itemView.context.resources.displayMetrics.density).toInt()
                params.bottomMargin = (16 * holder.itemView.context.resources.displayMetrics.density).toInt()
                // Setup Auto Slider anyway to handle details
                holder.startAutoSlider(section.movies)

                // The tapped or focused movie is mapped back to its index with indexOf. With
                // duplicate entries, this gives the first matching index.
                val heroSmallAdapter = TvHomeHeroSmallAdapter(section.movies) { movie ->
                    val pos = section.movies.indexOf(movie)
                    holder.onUserFocus(pos, movie)
                }

                holder.recyclerView.apply {
                    layoutManager = LinearLayoutManager(
                        holder.itemView.context,
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
                    adapter = heroSmallAdapter
                    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                }
            }
            holder.itemView.layoutParams = params
        }
    }

    /**
     * Both title views show the movie's title. The detail line begins with "| ", and the rating,
     * year and genre follow, each skipped when blank. " | " is placed only between parts that are
     * present. For example, a blank rating, year "2019" and genre "Drama" give "| 2019 | Drama".
     * If all three are blank, the line is replaced by a fixed fallback.
     */
    private fun updateHeroDetails(holder: HeroViewHolder, movie: Movie) {
        holder.heroLargeTitle.text = movie.title
        holder.heroTitleRight.text = movie.title
        
        // Formatted Details with Star: | ★ 1.1 | 2019 | Animation adventure
        val sb = SpannableStringBuilder()
        sb.append("| ")
        
        var hasContent = false
        
        // Rating (Gold if present)
        if (movie.rating.isNotBlank()) {
            val ratingText = "★ ${movie.rating}"
            val start = sb.length
            sb.append(ratingText)
            // The span covers only the star and rating text just appended, so the separators and
            // later parts keep the default color.
            sb.setSpan(ForegroundColorSpan(Color.parseColor("#FFD700")), start, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            hasContent = true
        }
        
        // Year
        if (movie.year.isNotBlank()) {
            if (hasContent) sb.append(" | ")
            sb.append(movie.year)
            hasContent = true
        }
        
        // Genre
        if (movie.genre.isNotBlank()) {
            if (hasContent) sb.append(" | ")
            sb.append(movie.genre)
            hasContent = true
        }
        
        // Fallback sample if absolutely nothing is there to show the style
        if (!hasContent) {
            sb.clear()
            sb.append("| HD | CC")
        }
        
        holder.heroDetailsRight.text = sb
        
        // Image Icon placement
        val iconRes = if (movie.isSeries) R.drawable.ic_type_tv_show else R.drawable.ic_type_movie
        holder.heroDetailsRight.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        // This padding is given in pixels.
        holder.heroDetailsRight.compoundDrawablePadding = 16

        // The backdrop is used when it is not blank; otherwise the cover is used. The new image
        // cross-fades in over 500 ms.
        Glide.with(holder.itemView.context)
            .load(movie.backdropUrl.takeIf { it.isNotBlank() } ?: movie.coverUrl)
            .transition(DrawableTransitionOptions.withCrossFade(500))
            .into(holder.heroLargeBanner)
    }

    override fun getItemCount(): Int = sections.size

    // The hero's slide loop ends once its row leaves the window and starts again when the row
    // comes back.
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // startAutoSlider begins again from the first movie, so the position reached before the
        // row was detached is lost.
        if (holder is HeroViewHolder && holder.currentMovies.isNotEmpty()) holder.startAutoSlider(holder.currentMovies)
    }

    inner class HeroViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val heroLargeBanner: ImageView = view.findViewById(R.id.heroLargeBanner)
        val heroLargeTitle: TextView = view.findViewById(R.id.heroLargeTitle)
        val heroTitleRight: TextView = view.findViewById(R.id.heroTitleRight)
        val heroDetailsRight: TextView = view.findViewById(R.id.heroDetailsRight)
        val recyclerView: RecyclerView = view.findViewById(R.id.heroRecycler)
        
        /**
         * The runnable is kept so stopAutoSlider can remove it from the handler's queue.
         */
        private var sliderRunnable: Runnable? = null
        /**
         * Posting to the main looper means the runnable touches views on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        var currentPosition = 0
        /**
         * The list is kept so the loop can start again when the row is reattached.
         */
        var currentMovies = emptyList<Movie>()

        /**
         * Each call resets the position to 0, shows the first movie, and cancels any pending
         * runnable before posting a new one. This way, repeated binds do not stack extra loops on
         * this holder.
         */
        fun startAutoSlider(movies: List<Movie>) {
            currentMovies = movies
            currentPosition = 0
            updateHeroDetails(this, movies[0])
            
            stopAutoSlider()
            if (movies.isEmpty()) return
            
            sliderRunnable = object : Runnable {
                override fun run() {
                    // Once the row leaves the window, or the hosting Activity is destroyed, the
                    // runnable returns without reposting, which ends the slide loop.
                    if (!recyclerView.isAttachedToWindow || recyclerView.context is Activity && (recyclerView.context as Activity).isDestroyed) return
                    
                    // Only auto-slide if user is NOT actively in this row
                    if (!recyclerView.hasFocus() && currentMovies.isNotEmpty()) {
                        // The position wraps around. With 3 movies, position 2 becomes (2 + 1) % 3
                        // = 0.
                        currentPosition = (currentPosition + 1) % currentMovies.size
                        recyclerView.smoothScrollToPosition(currentPosition)
                        updateHeroDetails(this@HeroViewHolder, currentMovies[currentPosition])
                        (recyclerView.adapter as? TvHomeHeroSmallAdapter)?.selectedIndex = currentPosition
                    }
                    // The runnable posts itself again even when it skipped a step because the row
                    // had focus, so sliding resumes once focus leaves.
                    handler.postDelayed(this, 5000) // 5 seconds
                }
            }
            // The first step comes 5 seconds after the start, so the first movie stays on screen
            // that long.
            handler.postDelayed(sliderRunnable!!, 5000)
        }

        /**
         * Only the pending post is removed; currentMovies and currentPosition keep their values.
         */
        fun stopAutoSlider() {
            sliderRunnable?.let { handler.removeCallbacks(it) }
        }

        /**
         * Syncing currentPosition makes the next automatic step continue from the movie the user
         * chose rather than from the old slide.
         */
        fun onUserFocus(position: Int, movie: Movie) {
            currentPosition = position
            updateHeroDetails(this, movie)
            (recyclerView.adapter as? TvHomeHeroSmallAdapter)?.selectedIndex = currentPosition
        }
    }

    /**
     * A shelf row's title, horizontal movie list and See All button, looked up once when the
     * holder is created.
     */
    class ShelfViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.sectionTitle)
        val recyclerView: RecyclerView = view.findViewById(R.id.sectionRecycler)
        val seeAllBtn: TextView = view.findViewById(R.id.btnSeeAll)
    }

    class CategoriesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val recyclerView: RecyclerView = view.findViewById(R.id.categoriesRecycler)
    }

    /**
     * Only the first section with this exact title is changed, and nothing happens if none
     * matches. The movies list is copied into the existing section object, and rebinding then
     * calls updateMovies on the shelf's inner adapter.
     */
    fun updateSection(title: String, newMovies: List<Movie>) {
        val idx = sections.indexOfFirst { it.title == title }
        if (idx != -1) {
            sections[idx].movies = newMovies.toMutableList()
            notifyItemChanged(idx)
        }
    }

    /**
     * The section is added at the end, so the new row's position is the last index, size - 1.
     */
    fun addSection(section: HomeSection) {
        sections.add(section)
        notifyItemInserted(sections.size - 1)
    }

    /**
     * Only the first hero section is changed. It is replaced by a copy holding the new movies
     * rather than being mutated, and rebinding restarts the slider from the first movie.
     */
    fun updateHero(movies: List<Movie>) {
        val idx = sections.indexOfFirst { it.isHero }
        if (idx != -1) {
            sections[idx] = sections[idx].copy(movies = movies.toMutableList())
            notifyItemChanged(idx)
        }
    }

    /**
     * Only the first categories section is changed. Its rebind builds a new categories adapter
     * from the new list.
     */
    fun updateCategories(newCategories: List<String>) {
        val idx = sections.indexOfFirst { it.isCategories }
        if (idx != -1) {
            sections[idx].categories = newCategories
            notifyItemChanged(idx)
        }
    }
}
