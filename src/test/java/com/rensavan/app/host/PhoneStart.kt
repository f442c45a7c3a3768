/*
 * Runs HostRun from OnboardingActivity as a JUnit test on a 360x740 dp xhdpi phone configuration,
 * with native graphics so the saved PNGs hold real drawing.
 */
package com.rensavan.app.host

import com.rensavan.app.OnboardingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The phone program's start (README): OnboardingActivity on a phone screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class PhoneStart {
    @Test
    fun start() = HostRun.run(OnboardingActivity::class.java, "phone")
}
