package com.rensavan.app

/**
 * Comparator that sorts Movie items by year (newest first / descending).
 */
class UgandanYearDescendingComparator : Comparator<Movie> {
    /**
     * The arguments are swapped so the larger year sorts first.
     */
    override fun compare(a: Movie, b: Movie): Int {
        return compareValues(b.year, a.year) // descending by year (newest first)
    }
}
