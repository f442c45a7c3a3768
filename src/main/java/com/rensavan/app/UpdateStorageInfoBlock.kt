/*
 * Writes formatted cache size and free space into the fragment's two storage labels, reading the
 * shared size holder at call time.
 */
package com.rensavan.app

import android.text.format.Formatter
import kotlin.jvm.internal.Ref

internal class UpdateStorageInfoBlock(
    private val fragment: DownloadsFragment,
    private val cacheSize: Ref.LongRef,
    private val available: Long
) {
        fun updateStorageInfo() {
                // requireContext throws once the fragment is detached, so the update is skipped
                // then.
                if (!fragment.isAdded) return
                fragment.tvStorageCache.text = "Cache: ${Formatter.formatFileSize(fragment.requireContext(), cacheSize.element)}"
                fragment.tvStorageAvailable.text = "${Formatter.formatFileSize(fragment.requireContext(), available)} available"
            }
        }
