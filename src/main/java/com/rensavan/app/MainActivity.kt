/*
 * Hosts a bottom bar of five icon buttons that swap tab fragments inside one container. Each tab
 * fragment is added once under a fixed tag and is afterwards only hidden or shown, so a tab keeps
 * its state between visits. The field activeTab tracks which button is tinted, and activeFragment
 * tracks which fragment is visible. Every tab change calls selectTab before switchFragment,
 * whether it comes from a click, an OPEN_TAB intent extra, a back press or a public method. The
 * layout draws edge to edge, and window insets lift the bottom bar above the system bars.
 */
package com.rensavan.app

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Time of the last back press on the home tab; zero means there was none yet, so the first
     * press always shows the toast.
     */
    private var backPressedTime: Long = 0
    private lateinit var btnHome: ImageButton
    private lateinit var btnMovies: ImageButton
    private lateinit var btnSearch: ImageButton
    private lateinit var btnDownloads: ImageButton
    private lateinit var btnProfile: ImageButton

    /**
     * Button currently tinted cyan; null only before the first selectTab call.
     */
    private var activeTab: ImageButton? = null
    /**
     * Fragment currently visible in the container; the next switchFragment call hides it.
     */
    private var activeFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Edge-to-edge with a transparent status bar
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }

        setContentView(R.layout.activity_main)

        btnHome = findViewById(R.id.nav_btn_home)
        btnMovies = findViewById(R.id.nav_btn_movies)
        btnSearch = findViewById(R.id.nav_btn_search)
        btnDownloads = findViewById(R.id.nav_btn_downloads)
        btnProfile = findViewById(R.id.nav_btn_profile)

        val bottomNavCard = findViewById<View>(R.id.bottom_nav_card)
        // Runs again whenever insets change; for example, a 48px navigation bar at density 2.75
        // gives 48 + 66 = 114px of bottom margin.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavCard) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            
            // Bottom margin = system bars inset + 24dp design margin
            val designMarginDp = 24f
            val density = resources.displayMetrics.density
            val designMarginPx = (designMarginDp * density).toInt()
            
            params.bottomMargin = systemBars.bottom + designMarginPx
            v.layoutParams = params
            
            // Insets are returned unconsumed, so other views still receive them.
            insets
        }

        // A fresh start adds the home fragment; after recreation the fragment manager restores the
        // tab fragments itself, so only this activity's fields are rebuilt.
        if (savedInstanceState == null) {
            selectTab(btnHome)
            switchFragment("home") { HomeFragment() }
        } else {
            // The restored tab that is showing becomes the active one again, so the next switch hides it.
            activeFragment = supportFragmentManager.fragments.firstOrNull { it.id == R.id.fragment_container && !it.isHidden }
            // When no visible fragment is found, or its tag is unknown, home is tinted; the tag
            // "mylist" belongs to the movies button.
            selectTab(when (activeFragment?.tag) { "mylist" -> btnMovies; "search" -> btnSearch; "downloads" -> btnDownloads; "profile" -> btnProfile; else -> btnHome })
        }

        btnHome.setOnClickListener {
            selectTab(btnHome)
            switchFragment("home") { HomeFragment() }
        }
        btnMovies.setOnClickListener {
            selectTab(btnMovies)
            switchFragment("mylist") { MyListFragment() }
        }
        btnSearch.setOnClickListener {
            selectTab(btnSearch)
            switchFragment("search") { SearchFragment() }
        }
        btnDownloads.setOnClickListener {
            selectTab(btnDownloads)
            switchFragment("downloads") { DownloadsFragment() }
        }
        btnProfile.setOnClickListener {
            selectTab(btnProfile)
            switchFragment("profile") { ProfileFragment() }
        }

        // Runs after the listeners are set, so an OPEN_TAB of "downloads" replaces the home tab
        // chosen above.
        checkIntent(intent)

        // Sync profile in background
        lifecycleScope.launch(Dispatchers.IO) {
            UserProfileManager.syncProfile(this@MainActivity)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back from any tab other than home returns to home instead of leaving.
                if (activeTab != btnHome) {
                    selectTab(btnHome)
                    switchFragment("home") { HomeFragment() }
                } else {
                    // Two presses within 2000 ms on home finish the activity; a slower second
                    // press shows the toast again and restarts the window.
                    if (System.currentTimeMillis() - backPressedTime < 2000) {
                        finish()
                    } else {
                        Toast.makeText(this@MainActivity, "Press back again to exit", Toast.LENGTH_SHORT).show()
                        backPressedTime = System.currentTimeMillis()
                    }
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent, so later getIntent calls return it instead of the launching one.
        setIntent(intent)
        checkIntent(intent)
    }

    private fun checkIntent(intent: Intent?) {
        // Only the value "downloads" is acted on; any other value, or a missing extra, leaves the
        // current tab unchanged.
        val openTab = intent?.getStringExtra("OPEN_TAB")
        if (openTab == "downloads") {
            selectTab(btnDownloads)
            switchFragment("downloads") { DownloadsFragment() }
        }
    }

    private fun getCyanColor() = getColor(R.color.pica_cyan)
    private fun getMutedColor() = getColor(R.color.pica_muted)

    private fun selectTab(tab: ImageButton) {
        activeTab?.setColorFilter(getMutedColor())
        tab.setColorFilter(getCyanColor())
        activeTab = tab
    }

    private fun switchFragment(tag: String, createFragment: () -> Fragment) {
        if (isFinishing || isDestroyed) return
        
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            
        // The tag lookup decides between reusing an existing instance and building a new one;
        // createFragment runs only when no fragment has this tag.
        val fragment = fm.findFragmentByTag(tag)
        
        if (activeFragment != null) {
            ft.hide(activeFragment!!)
        }
        
        if (fragment != null) {
            activeFragment = fragment
            ft.show(fragment)
        } else {
            activeFragment = createFragment()
            ft.add(R.id.fragment_container, activeFragment!!, tag)
        }
        // Committing with state loss lets a switch happen even after onSaveInstanceState, though
        // that change may then not be saved.
        ft.commitAllowingStateLoss()
    }

    fun openSearch() {
        selectTab(btnSearch)
        switchFragment("search") { SearchFragment() }
    }

    fun openDownloads() {
        selectTab(btnDownloads)
        switchFragment("downloads") { DownloadsFragment() }
    }

    /**
     * Replace removes every fragment in the container, hidden tabs included, and adds this one
     * without a tag; activeTab and activeFragment are left as they were.
     */
    fun navigateTo(fragment: Fragment) {
        if (isFinishing || isDestroyed) return
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.fragment_container, fragment)
            .commitAllowingStateLoss()
    }
}
