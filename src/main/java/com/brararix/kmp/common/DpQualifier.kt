package com.brararix.kmp.common

/**
 * The screen axis that a size is scaled against.
 */
enum class DpQualifier {
    /** The smaller of the two screen sides, which stays the same on rotation. */
    SMALL_WIDTH,
    /** The current screen height. */
    HEIGHT,
    /** The current screen width. */
    WIDTH
}

/**
 * A threshold on one screen axis: it holds when that axis is at least [value] dp.
 */
data class DpQualifierEntry(val type: DpQualifier, val value: Number)
