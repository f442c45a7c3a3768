package com.rensavan.app.host

import com.rensavan.app.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The TV program's start (README): SplashActivity on a 960x540 television screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvStart {
    @Test
    fun start() = HostRun.run(SplashActivity::class.java, "tv")
}
