package com.brararix.kmp.compose.interpolated

/**
 * Internal comparator for sorting [CustomSpEntry] objects by the given comparator as the primary
 * key, and then by dp value in **descending** order as the secondary key.
 *
 */
@Suppress("FunctionName")
internal fun InterpolatedSpReorderThenByDescending(thenByDescending:Comparator<CustomSpEntry>): Comparator<CustomSpEntry> {
    return Comparator { a, b ->
        val sp = thenByDescending.compare(a, b)
        // Ties fall back to dp value, larger first: b and a are swapped. An entry with no dp
        // qualifier counts as 0f, so it sorts after positive values.
        if (sp != 0) sp else compareValues(b.dpQualifierEntry?.value?.toFloat() ?: 0f, a.dpQualifierEntry?.value?.toFloat() ?: 0f)
    }
}
