package com.brararix.kmp.compose.interpolated

/**
 * Internal comparator for sorting [CustomSpEntry] objects by the given comparator as the primary
 * key, and then by dp value in **descending** order as the secondary key.
 *
 */
@Suppress("FunctionName")
internal fun InterpolatedSpReorderThenByDescending(comparator:Comparator<CustomSpEntry>): Comparator<CustomSpEntry> {
    return Comparator { a, b ->
        val primary = comparator.compare(a, b)
        // Ties fall back to dp value, larger first: b and a are swapped. An entry with no dp
        // qualifier counts as 0f, so it sorts after positive values.
        if (primary != 0) primary else compareValues(b.dpQualifierEntry?.value?.toFloat() ?: 0f, a.dpQualifierEntry?.value?.toFloat() ?: 0f)
    }
}
