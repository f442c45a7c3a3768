// Stand-in for com.noober.background.view.BLFrameLayout from JavaNoober's BackgroundLibrary
// (served by no registry here): a plain FrameLayout, the only part the code uses.
package com.noober.background.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BLFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
