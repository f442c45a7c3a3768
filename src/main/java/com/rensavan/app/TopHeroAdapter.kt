/*
 * Shows one hero row holding a paged carousel of movies, with a title, subtitle, buttons, mini
 * poster and a row of dots that all follow the selected page. updateHero stores the list and
 * refreshes the row. The first bind of a holder builds the pager adapter, the dots and the page
 * callback once; later binds hand the new list to that adapter and replay the current page. The
 * page callback maps pager positions back to list indices with a modulo. A main-thread coroutine
 * advances the pager every four seconds; it is cancelled on each bind, stops once the view leaves
 * the window, and is restarted by a rebind when the view comes back.
 */
package com.rensavan.app

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TopHeroAdapter(
    private val onWatchClick: (Movie) -> Unit,
    private val onListClick: (Movie) -> Unit,
    private val onHeroChange: (String) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Replaced only by updateHero; the page callback reads this field at each page change, so it
    // sees the latest list.
    private var heroMovies: List<Movie> = emptyList()

    // The whole carousel is a single adapter item, present only while there is at least one movie.
    override fun getItemCount() = if (heroMovies.isNotEmpty()) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_hero, parent, false)
        return HeroViewHolder(view)
    }

    inner class HeroViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewPager: ViewPager2 = itemView.findViewById(R.id.hero_view_pager)
        val title: TextView = itemView.findViewById(R.id.hero_title)
        val subtitle: TextView = itemView.findViewById(R.id.hero_subtitle)
        val btnWatch: View = itemView.findViewById(R.id.hero_btn_watch)
        val btnList: View = itemView.findViewById(R.id.hero_btn_list)
        val miniPoster: ImageView? = itemView.findViewById(R.id.hero_mini_poster)
        val miniPremiumLock: ImageView? = itemView.findViewById(R.id.iv_mini_premium_lock)
        
        /**
         * The auto-scroll loop of this holder; it is cancelled at the start of every bind and
         * checked in onViewAttachedToWindow to decide whether to restart.
         */
        var scrollJob: Job? = null
        /**
         * Set by the page callback; the loop skips its step while this is true.
         */
        var isUserScrolling = false
        /**
         * Kept so a later bind can replay onPageSelected for the current page, because ViewPager2
         * does not fire it again for the same item.
         */
        var pageCallback: ViewPager2.OnPageChangeCallback? = null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as HeroViewHolder
        // Cancelling first keeps a rebind from stacking a second four-second loop on the same
        // holder.
        h.scrollJob?.cancel()

        // Zero size plus GONE leaves no gap in the parent list if this item is bound with no
        // movies.
        if (heroMovies.isEmpty()) {
            h.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)  // Collapse the hero fully
            h.itemView.visibility = View.GONE
            return
        }

        // Restore visibility and params if heroMovies is not empty
        h.itemView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        h.itemView.visibility = View.VISIBLE

        val dotsContainer = h.itemView.findViewById<LinearLayout>(R.id.hero_dots_container)

        // A null pager adapter marks the holder's first bind, so the adapter, dots and callback
        // below are created once per holder.
        if (h.viewPager.adapter == null) {
            val pagerAdapter = HeroPagerAdapter(heroMovies, onWatchClick, onListClick, onWatchClick)
            h.viewPager.adapter = pagerAdapter
            h.viewPager.offscreenPageLimit = 1

            // Populate dots
            dotsContainer.removeAllViews()
            // One dot per movie, all in the unselected tint; the page callback recolours them to
            // mark the current index.
            heroMovies.forEachIndexed { index, _ ->
                val dot = ImageView(dotsContainer.context).apply {
                    setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_avatar_circle))
                    val params = LinearLayout.LayoutParams(16, 16)
                    params.setMargins(8, 0, 8, 0)
                    layoutParams = params
                    imageTintList = ColorStateList.valueOf(
                        Color.parseColor("#4DFFFFFF")
                    )
                }
                dotsContainer.addView(dot)
            }

            // onPageSelected receives raw pager positions, which can be far beyond the list size.
            h.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    if (heroMovies.isEmpty()) return
                    // For example, with 4 movies, position 1073741821 gives index 1.
                    val realIndex = position % heroMovies.size
                    val movie = heroMovies[realIndex]
                    h.title.text = movie.title
                    onHeroChange(movie.title)

                    val year = if (movie.year.isNotEmpty()) movie.year else "2024"
                    // Only the first comma-separated part is shown, so "Drama,Action" gives
                    // "Drama"; an empty genre falls back to the literal.
                    val genre = if (movie.genre.isNotEmpty()) movie.genre.split(",").firstOrNull() ?: "Entertainment" else "Entertainment"
                    h.subtitle.text = "$year | $genre"

                    // Rebound on every page change so each button acts on the movie now shown.
                    h.btnWatch.setOnClickListener { onWatchClick(movie) }
                    h.btnList.setOnClickListener { onListClick(movie) }

                    // Update mini poster
                    h.miniPoster?.let {
                        // Glide is given the application context; the lock icon is hidden for
                        // every hero poster.
                        if (!it.context.isDestroyed()) {
                            try {
                                Glide.with(it.context.applicationContext)
                                    .load(movie.coverUrl)
                                    .into(it)
                            } catch (e: Throwable) {}
                            h.miniPremiumLock?.visibility = View.GONE
                        }
                    }

                    // Update dots highlighting
                    for (i in 0 until dotsContainer.childCount) {
                        val dot = dotsContainer.getChildAt(i) as ImageView
                        val color = if (i == realIndex) {
                            Color.parseColor("#00E5FF")
                        } else {
                            Color.parseColor("#4DFFFFFF")
                        }
                        dot.imageTintList = ColorStateList.valueOf(color)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // true while the user drags the pager
                    h.isUserScrolling = state == ViewPager2.SCROLL_STATE_DRAGGING
                }
            }.also { h.pageCallback = it })

            // Seamless starting item
            val startPos = (Int.MAX_VALUE / 2) - (Int.MAX_VALUE / 2 % heroMovies.size)
            // The start is Int.MAX_VALUE / 2 rounded down to a multiple of the list size, so it
            // maps to index 0; with 4 movies, 1073741823 becomes 1073741820.
            h.viewPager.setCurrentItem(startPos, false)
        } else {
            val pagerAdapter = h.viewPager.adapter as HeroPagerAdapter
            // For an existing holder, the new list goes to the same pager adapter and the current
            // pager position is kept.
            pagerAdapter.updateMovies(heroMovies)
            
            // Posted so the pager has taken the new list before the current item and page
            // transforms are re-applied. The same page fires no callback, so it is called directly
            // to show the new list's movie.
            h.viewPager.post {
                val currentPos = h.viewPager.currentItem
                h.viewPager.setCurrentItem(currentPos, false)
                h.pageCallback?.onPageSelected(currentPos)
                h.viewPager.requestTransform()
            }
        }

        // Start auto scroll
        if (heroMovies.size > 1) {
            // Runs on the main thread because it touches views; each step moves one page forward
            // with animation, and the modulo mapping wraps the carousel back to the first movie.
            h.scrollJob = CoroutineScope(Dispatchers.Main).launch {
                while (isActive) {
                    delay(4000)
                    // A hero that has left the window, or whose screen has gone, ends its loop.
                    if (!h.itemView.isAttachedToWindow) break
                    // While a drag is in progress this tick is skipped, and the loop tries again
                    // four seconds later.
                    if (!h.isUserScrolling) {
                        val nextPage = h.viewPager.currentItem + 1
                        h.viewPager.setCurrentItem(nextPage, true)
                    }
                }
            }
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // A holder that never started a loop has a null job, which is not false, so it is not
        // rebound. The notify is posted because RecyclerView rejects change notifications made
        // while it is laying out.
        super.onViewAttachedToWindow(holder)
        // A hero whose loop ended off-window and comes back without a rebind is rebound in place
        // (the payload keeps the same holder), which starts its auto-scroll again.
        if ((holder as HeroViewHolder).scrollJob?.isActive == false) holder.itemView.post { notifyItemChanged(0, "resume") }
    }

    // Sets the list and refreshes every item; the next bind takes the first-bind path or the
    // update path depending on whether the holder's pager already has an adapter.
    fun updateHero(movies: List<Movie>) {
        heroMovies = movies
        notifyDataSetChanged()
    }
}
