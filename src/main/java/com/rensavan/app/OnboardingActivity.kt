/*
 * Shows a first-run screen: a grid of bundled posters scrolls on its own behind a Get Started
 * button. The button stores that onboarding was seen in "pica_prefs" and opens either MainActivity
 * or AuthActivity, depending on the stored login flag. On later launches, onCreate clicks the
 * button itself and returns before building the grid. The scroll loop runs in a main-thread
 * coroutine scope that onDestroy cancels.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

class OnboardingActivity : AppCompatActivity() {

    private val client: OkHttpClient = NetworkModule.client
    /**
     * Coroutines on Dispatchers.Main run on the UI thread, which is what lets the scroll loop call
     * rvGrid.scrollBy directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var rvGrid: RecyclerView
    /**
     * Kept so startAutoScroll can cancel a running loop before it starts a new one.
     */
    private var scrollJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Lets the layout draw behind the now transparent status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        
        setContentView(R.layout.activity_onboarding)

        rvGrid = findViewById(R.id.rv_onboarding_grid)
        val layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        // With GAP_HANDLING_NONE the layout manager does not move items to fill gaps, so posters
        // do not jump while the grid scrolls.
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        rvGrid.layoutManager = layoutManager

        // Disable touch scrolling manually
        rvGrid.setOnTouchListener { _, _ -> true }

        // Setup Get Started Button
        val btnGetStarted = findViewById<View>(R.id.btn_get_started)
        btnGetStarted.setOnClickListener {
            // The flag is written before leaving, so the next launch skips the grid and goes
            // straight on.
            getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit().putBoolean("has_seen_onboarding", true).apply()
            val isLoggedIn = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).getBoolean("is_logged_in", false)
            val intent = if (isLoggedIn) {
                Intent(this, MainActivity::class.java)
            } else {
                Intent(this, AuthActivity::class.java)
            }
            startActivity(intent)
            // Finishing removes onboarding from the back stack, so Back cannot return to it.
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        // performClick runs the listener at once, and the activity is then finishing, so returning
        // skips the grid setup and the scroll loop.
        if (getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).getBoolean("has_seen_onboarding", false)) { btnGetStarted.performClick(); return }

        val embeddedPosters = listOf(
            R.drawable.onboard_poster_1, R.drawable.onboard_poster_2, R.drawable.onboard_poster_3,
            R.drawable.onboard_poster_4, R.drawable.onboard_poster_5, R.drawable.onboard_poster_6,
            R.drawable.onboard_poster_7, R.drawable.onboard_poster_8, R.drawable.onboard_poster_9,
            R.drawable.onboard_poster_10
        )
        
        // Fill the grid with 15 shuffled rounds of the posters
        val massiveList = mutableListOf<Int>()
        // 15 rounds of 10 posters give 150 items, each round shuffled on its own; scrolling stops
        // once the end of this finite list is reached.
        for (i in 0 until 15) {
            massiveList.addAll(embeddedPosters.shuffled())
        }

        rvGrid.adapter = OnboardingAdapter(massiveList)

        startAutoScroll()
    }

    private fun startAutoScroll() {
        scrollJob?.cancel()
        scrollJob = scope.launch {
            while (isActive) {
                // 3 px every 16 ms is about 190 px per second; delay only sets a minimum, so real
                // frame timing can vary.
                rvGrid.scrollBy(0, 3) // 3 pixels per frame
                delay(16) // ~60 FPS
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops the scroll loop, which otherwise would keep touching rvGrid
        // after destruction.
        scope.cancel()
    }

    /**
     * An inner class, so it can use the activity's layoutInflater and resources.
     */
    inner class OnboardingAdapter(var items: List<Int>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Heights are cached by adapter position, so a position that is bound again keeps the same
         * height and the grid does not reshuffle.
         */
        private val heights = mutableMapOf<Int, Int>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_onboarding_poster, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val iv = holder.itemView.findViewById<ImageView>(R.id.iv_poster)
            val resourceId = items[position]
            
            // Give each poster a random but consistent height to create a dense, staggered grid
            val px = heights.getOrPut(position) {
                // The range is inclusive, 180 to 280 dp; at density 2.0 that is 360 to 560 px.
                val randomHeightDp = (180..280).random()
                (randomHeightDp * resources.displayMetrics.density).toInt()
            }
            iv.layoutParams.height = px
            
            Glide.with(iv.context)
                .load(resourceId)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iv)
        }

        override fun getItemCount(): Int = items.size
    }
}
