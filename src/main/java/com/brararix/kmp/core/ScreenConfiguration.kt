package com.brararix.kmp.core

/**
 * The screen a size is scaled for, in dp.
 *
 * @property orientation 1 = portrait, 2 = landscape.
 */
data class ScreenConfiguration(
    val screenWidthDp: Float,
    val screenHeightDp: Float,
    val smallestScreenWidthDp: Float,
    val orientation: Int
)
