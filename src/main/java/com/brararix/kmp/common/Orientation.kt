package com.brararix.kmp.common

/**
 * The orientation an entry applies to. DEFAULT matches both.
 */
enum class Orientation { DEFAULT, PORTRAIT, LANDSCAPE }
