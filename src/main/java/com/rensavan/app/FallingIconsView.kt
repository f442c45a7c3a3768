/*
 * Draws a looping background of tinted, semi-transparent icons that drift downward and spin. Icons
 * load once at construction. Fifteen particles are seeded across the view the first time it gets a
 * nonzero size. Each onDraw advances every particle one step, recycles those that have left the
 * bottom, and draws them. Attaching to a window starts the frame loop, onDraw keeps reposting
 * while isAnimating is set, and detaching clears the flag so the loop ends after the current
 * frame.
 */
package com.rensavan.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.random.Random

/**
 * FallingIconsView — A custom background view that draws toy icons falling down the screen.
 * Uses tinted vector drawables.
 */
class FallingIconsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Mutable per-icon state. A particle that falls off screen is reused, not replaced, so the
     * list stays at its seeded count.
     */
    private class IconParticle(
        var drawable: Drawable,
        var color: Int,
        var x: Float,
        var y: Float,
        var speed: Float,
        var rotation: Float,
        var rotationSpeed: Float,
        var size: Int
    )

    private val particles = mutableListOf<IconParticle>()
    /**
     * Several particles can share one Drawable, so tint, bounds and alpha are set just before each
     * draw instead of being kept on the drawable.
     */
    private val drawables = mutableListOf<Drawable>()
    private val colors = listOf(
        Color.parseColor("#FFF176"), // Yellow
        Color.parseColor("#81C784"), // Green
        Color.parseColor("#64B5F6"), // Blue
        Color.parseColor("#E57373"), // Red
        Color.parseColor("#BA68C8")  // Purple
    )

    private var isAnimating = false
    /**
     * Base icon edge in pixels, 32 dp, e.g. 64 px at density 2.
     */
    private val iconSize = (32 * resources.displayMetrics.density).toInt()

    init {
        // Initialize vector drawables
        val d1 = ContextCompat.getDrawable(context, R.drawable.ic_toy_rocket)
        val d2 = ContextCompat.getDrawable(context, R.drawable.ic_toy_star)
        val d3 = ContextCompat.getDrawable(context, R.drawable.ic_toy_puzzle)
        val d4 = ContextCompat.getDrawable(context, R.drawable.ic_toy_smile)

        listOfNotNull(d1, d2, d3, d4).forEach {
            // mutate() gives this view its own drawable state, so the color filter and alpha set
            // while drawing do not leak to other users of the same resource.
            drawables.add(it.mutate())
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The isEmpty check means seeding happens only on the first nonzero size; later resizes
        // keep the existing particles.
        if (w > 0 && h > 0 && particles.isEmpty()) {
            for (i in 0 until 15) {
                particles.add(createParticle(w, h, true))
            }
        }
    }

    /**
     * randomY spreads seeded particles over the whole height, while recycled ones start one
     * iconSize above the top. Speed falls between 0.5 and 2.0 px per frame, spin between -1 and 1
     * degrees per frame, and size between 0.8 and 1.3 times iconSize, e.g. 51 to 83 px when
     * iconSize is 64. drawables.random() throws on an empty list, so at least one icon must load.
     */
    private fun createParticle(width: Int, height: Int, randomY: Boolean = false): IconParticle {
        return IconParticle(
            drawable = drawables.random(),
            color = colors.random(),
            x = Random.nextFloat() * width,
            y = if (randomY) Random.nextFloat() * height else -iconSize.toFloat(),
            speed = Random.nextFloat() * 1.5f + 0.5f,
            rotation = Random.nextFloat() * 360f,
            rotationSpeed = (Random.nextFloat() * 2f - 1f),
            size = (iconSize * (0.8f + Random.nextFloat() * 0.5f)).toInt()
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (p in particles) {
            p.y += p.speed
            p.rotation += p.rotationSpeed
            
            // Reset if off screen
            if (p.y > height + p.size) {
                // The icon is centered on y, so y > height + size puts even its top edge below the
                // view. Fields are copied from a fresh particle so the same list object is kept.
                val newP = createParticle(width, height)
                p.x = newP.x
                p.y = newP.y
                p.speed = newP.speed
                p.rotation = newP.rotation
                p.drawable = newP.drawable
                p.color = newP.color
                p.size = newP.size
            }

            canvas.save()
            // Translate first, then rotate, so each icon spins about its own center, because its
            // bounds are centered on the origin.
            canvas.translate(p.x, p.y)
            canvas.rotate(p.rotation)
            
            // Apply color tint and set bounds
            p.drawable.colorFilter = PorterDuffColorFilter(p.color, PorterDuff.Mode.SRC_IN)
            p.drawable.setBounds(-p.size/2, -p.size/2, p.size/2, p.size/2)
            // 150 of 255 is about 59 percent opacity.
            p.drawable.alpha = 150 // Transparent/Soft look
            
            p.drawable.draw(canvas)
            
            // Undoes this particle's translate and rotate before the next one is drawn.
            canvas.restore()
        }

        // Requesting the next frame from inside onDraw keeps the motion going at about one step
        // per display frame.
        if (isAnimating) {
            postInvalidateOnAnimation()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAnimating = true
        postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // With the flag cleared, onDraw stops posting further frames.
        isAnimating = false
    }
}
