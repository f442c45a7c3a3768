package com.rensavan.app

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * TV home: the tab bar (tabContainer) on top and the selected tab's content below.
 */
class TvMainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_main)
    }
}
