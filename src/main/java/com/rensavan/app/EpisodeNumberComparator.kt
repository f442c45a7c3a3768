/*
 * Orders downloads by the number after "Episode" in their titles, comparing the numbers as
 * integers.
 */
package com.rensavan.app

import com.rensavan.app.db.DownloadEntity

internal class EpisodeNumberComparator : Comparator<DownloadEntity> {
    override fun compare(a: DownloadEntity, b: DownloadEntity): Int {
        // A missing or unparsable number counts as 1. So "Episode 10" sorts after "Episode 2", and
        // a title with no number ties with "Episode 1".
        val aNum = Regex("Episode\\s*(\\d+)").find(a.title)?.groupValues?.get(1)?.toIntOrNull() ?: 1
        val bNum = Regex("Episode\\s*(\\d+)").find(b.title)?.groupValues?.get(1)?.toIntOrNull() ?: 1
        return aNum.compareTo(bNum)
    }
}
