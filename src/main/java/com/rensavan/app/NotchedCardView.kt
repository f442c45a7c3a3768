package com.rensavan.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Clips its children to a rounded rectangle with a semicircular notch cut into the bottom centre.
 */
class NotchedCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Controls the radius of the center notch as a fraction of card width (0–1). */
    private var notchRadiusFraction = 0.09f

    /** Corner radius for the four rounded corners. */
    private var cornerRadius: Float = 16f * resources.displayMetrics.density

    private val clipPath = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The path is rebuilt on every size change. Before the first one it is empty.
        buildClipPath(w.toFloat(), h.toFloat())
    }

    private fun buildClipPath(width: Float, height: Float) {
        // A zero size leaves the previous path in place.
        if (width <= 0f || height <= 0f) return
        // Never below 36px. Width 300 gives 27, raised to 36; width 600 gives 54. The notch arc
        // sweeps -180° from 0°, passing through 270° (up), so it bites into the card.
        val notchRadius = (notchRadiusFraction * width).coerceAtLeast(36f)
        val notchCenterX = width / 2f
        val r = cornerRadius

        clipPath.reset()

        // Top-left corner
        clipPath.moveTo(0f, r)
        clipPath.arcTo(RectF(0f, 0f, r * 2, r * 2), 180f, 90f)

        // Top edge
        clipPath.lineTo(width - r, 0f)
        clipPath.arcTo(RectF(width - r * 2, 0f, width, r * 2), 270f, 90f)

        // Right edge
        clipPath.lineTo(width, height - r)
        clipPath.arcTo(RectF(width - r * 2, height - r * 2, width, height), 0f, 90f)

        // Bottom edge — right side
        clipPath.lineTo(notchCenterX + notchRadius, height)

        // Center notch: semicircle cutting into the bottom edge
        clipPath.arcTo(
            RectF(
                notchCenterX - notchRadius,
                height - notchRadius,
                notchCenterX + notchRadius,
                height + notchRadius
            ),
            0f, -180f
        )

        // Bottom edge — left side
        clipPath.lineTo(r, height)
        clipPath.arcTo(RectF(0f, height - r * 2, r * 2, height), 90f, 90f)

        // Left edge
        clipPath.lineTo(0f, r)
        clipPath.close()
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        // The clip is applied only to child drawing and is undone by restore, so later drawing is
        // not clipped.
        canvas.clipPath(clipPath)
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    /** Returns the notch radius in pixels. */
    val notchRadiusPx: Float get() = (notchRadiusFraction * width).coerceAtLeast(36f)

    /** X-coordinate of the center of the notch. */
    val notchCenterX: Float get() = width / 2f
}
