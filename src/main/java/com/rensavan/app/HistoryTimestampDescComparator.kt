/*
 * Orders history entries newest first by comparing b's timestamp against a's.
 */
package com.rensavan.app

import com.rensavan.app.db.HistoryEntity

private class HistoryTimestampDescComparator : Comparator<HistoryEntity> {
    override fun compare(a: HistoryEntity, b: HistoryEntity): Int {
        return b.timestamp.compareTo(a.timestamp)
    }
}
