/*
 * Builds the TV home tab bar in code and swaps the matching fragment into tv_main_content when a
 * tab is picked. onCreate makes one focusable TextView per label. Focus scales and restyles the
 * tab, and a click either starts a separate activity or calls selectTab. selectedTab is the shared
 * state: selectTab sets it and restyles every tab, styleTab reads it, and onSaveInstanceState
 * stores it so a recreated activity reselects the same tab.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * TV home: the tab bar (tabContainer) on top and the selected tab's content below.
 */
class TvMainActivity : FragmentActivity() {

    private val tabViews = mutableListOf<TextView>()
    private var selectedTab = "Home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_main)

        val tabContainer = findViewById<LinearLayout>(R.id.tabContainer)
        val density = resources.displayMetrics.density
        // The first six tabs swap the content below; Search and My List open their own screens.
        listOf("Home", "Movie", "TV Show", "Ugandan", "Kids", "Live Football", "Search", "My List").forEach { name ->
            val tab = TextView(this).apply {
                text = name
                textSize = 16f
                isFocusable = true
                // Padding is given in dp and scaled by density. At density 2.0, the 18 dp sides
                // become 36 px and the 8 dp top and bottom become 16 px.
                setPadding((18 * density).toInt(), (8 * density).toInt(), (18 * density).toInt(), (8 * density).toInt())
                setOnFocusChangeListener { v, hasFocus ->
                    v.animate().scaleX(if (hasFocus) 1.1f else 1.0f).scaleY(if (hasFocus) 1.1f else 1.0f).setDuration(150).start()
                    // Only the tab whose focus changed is restyled here; the other tabs keep their
                    // look until the next selectTab.
                    styleTab(this)
                }
                setOnClickListener {
                    when (name) {
                        "Search" -> startActivity(Intent(this@TvMainActivity, TvSearchActivity::class.java))
                        "My List" -> startActivity(Intent(this@TvMainActivity, TvMyListActivity::class.java))
                        else -> selectTab(name)
                    }
                }
            }
            tabContainer.addView(tab, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = (8 * density).toInt()
            })
            tabViews.add(tab)
        }

        // After a recreation the fragment manager has already restored the shown tab's fragment.
        selectedTab = savedInstanceState?.getString("selected_tab") ?: "Home"
        selectTab(selectedTab)
    }

    private fun selectTab(name: String) {
        // The fragment is replaced only when the tab changes or the container is empty, so
        // reselecting the current tab keeps its fragment. On a first launch selectedTab is already
        // "Home", but the empty container still adds the Home fragment.
        if (name != selectedTab || supportFragmentManager.findFragmentById(R.id.tv_main_content) == null) {
            // Live Football gets its own fragment; every other content tab uses TvMainFragment
            // keyed by the tab's name.
            val fragment = if (name == "Live Football") TvFootballFragment() else TvMainFragment.newInstance(name)
            supportFragmentManager.beginTransaction().replace(R.id.tv_main_content, fragment).commit()
        }
        selectedTab = name
        tabViews.forEach { styleTab(it) }
    }

    /**
     * The selected tab is a cyan pill with dark text, a focused one a panel pill with white text.
     */
    private fun styleTab(tab: TextView) {
        // Matching is by the shown text, so a tab's label must equal the name given to selectTab.
        val isSelected = tab.text.toString() == selectedTab
        tab.setBackgroundResource(when {
            isSelected -> R.drawable.bg_tab_active_cinevia
            tab.isFocused -> R.drawable.bg_tab_unselected
            else -> 0
        })
        tab.setTextColor(ContextCompat.getColor(this, when {
            isSelected -> R.color.pica_bg
            tab.isFocused -> R.color.pica_text
            else -> R.color.pica_muted
        }))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selected_tab", selectedTab)
    }
}
