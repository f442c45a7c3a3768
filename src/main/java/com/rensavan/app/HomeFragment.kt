package com.rensavan.app

fun String.fuzzyContains(term: String): Boolean {
    // The match is case-sensitive, and an exact substring always wins.
    if (this.contains(term)) return true
    // Short terms would match too many words by edit distance.
    if (term.length < 4) return false
    
    val words = this.split("\\s+".toRegex())
    // Terms of 4–5 characters allow 1 edit and longer ones allow 2, so "betman" matches "batman".
    val maxDist = if (term.length <= 5) 1 else 2
    
    for (word in words) {
        val lenDiff = Math.abs(word.length - term.length)
        // The edit distance is never below the length gap, so this skips hopeless words.
        if (lenDiff <= maxDist) {
            if (levenshtein(word, term) <= maxDist) return true
        }
    }
    return false
}

fun levenshtein(a: String, b: String): Int {
    // Keeps only two rows, so memory grows with b alone; "kitten" to "sitting" gives 3.
    var cost = IntArray(b.length + 1) { it }
    var newCost = IntArray(b.length + 1)
    for (i in 1..a.length) {
        newCost[0] = i
        for (j in 1..b.length) {
            val match = if (a[i - 1] == b[j - 1]) 0 else 1
            val costReplace = cost[j - 1] + match
            val costInsert = cost[j] + 1
            val costDelete = newCost[j - 1] + 1
            newCost[j] = minOf(costInsert, costDelete, costReplace)
        }
        val swap = cost; cost = newCost; newCost = swap
    }
    return cost[b.length]
}
