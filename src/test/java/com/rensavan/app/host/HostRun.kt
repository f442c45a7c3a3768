/*
 * run walks a chain of screens for at most 12 steps. Each step settles, reports the current
 * activity and applies at most one pending host.click id. It then builds the next started activity
 * from its intent. report, texts and save turn each screen, and any dialog still showing, into
 * printed text and a PNG. The finally block stops the backend even when a step throws.
 */
package com.rensavan.app.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rensavan.app.TestHost
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The Android host's part of a start command, with Robolectric as the host: starts the backend
 * stand-in, launches the start activity, runs the main looper until it settles, then launches each
 * activity started from it in turn. Each screen is printed with its visible texts and saved as a PNG
 * under target/screens/. With -Dhost.click=id,id... a view with that id is clicked once settled.
 */
object HostRun {

    fun run(start: Class<out Activity>, name: String) {
        val backend = TestHost.backend()
        // Ids are used at most once each, on the first screen that has a view with that id; an id
        // with no match stays queued for later screens.
        val clicks = System.getProperty("host.click", "").split(',').filter { it.isNotBlank() }.toMutableList()
        try {
            var activity: Activity = Robolectric.buildActivity(start).setup().get()
            var step = 1
            while (step <= 12) {
                // Stops waiting early once an activity start is queued.
                TestHost.settle(6) { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
                report(activity, "$name-$step")
                // Takes the first listed id present on this screen, so a screen gets at most one
                // click.
                val view = clicks.firstNotNullOfOrNull { name ->
                    activity.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName))?.also { clicks.remove(name) }
                }
                view?.let {
                    it.performClick()
                    TestHost.settle(6) { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
                }
                // nextStartedActivity removes the intent from the queue. The walk ends when
                // nothing was started or the intent names no component.
                val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
                val target = next.component?.className ?: break
                @Suppress("UNCHECKED_CAST")
                activity = Robolectric.buildActivity(Class.forName(target) as Class<out Activity>, next).setup().get()
                step++
            }
        } finally {
            backend.stop()
        }
    }

    private fun report(activity: Activity, file: String) {
        println("== Activity reached: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("   $it") }
        save(activity.window.decorView, file)
        // getLatestDialog can return a dialog already dismissed, so only one still showing is
        // reported.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            println("== Dialog on ${activity.javaClass.simpleName}:")
            texts(it).forEach { t -> println("   $t") }
            save(it, "$file-dialog")
        }
    }

    /**
     * Depth-first in child order: views that are not shown are skipped with their subtrees, and
     * blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(view: View, file: String) {
        // A view not yet laid out has zero size, and createBitmap throws on a zero dimension, so
        // it is skipped.
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screens/$file.png")
        // Creates target/screens on first use, relative to the working directory.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screen saved: ${out.path}")
    }
}
