package com.brararix.kmp.compose.interpolated

/**
 * Internal comparator for ordering [CustomSpEntry] objects by their priority.
 *
 */
@Suppress("FunctionName")
internal fun InterpolatedSpReorderComparator(): Comparator<CustomSpEntry> {
    // Lower priority sorts first. compareValues orders null before any non-null value.
    return Comparator { a, b ->
        compareValues(a.priority, b.priority)
    }
}
