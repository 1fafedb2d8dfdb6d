package com.brararix.kmp.common

/**
 * Switches the screen axis that is read, in one orientation only.
 *
 * A name reads `<given axis>_TO_<orientation><axis>`: in that orientation (P portrait,
 * L landscape) the axis after it (H height, W width) is read; in the other orientation the given
 * qualifier is kept.
 */
enum class Inverter {
    /** The given qualifier is always read. */
    DEFAULT,
    SW_TO_PH,
    SW_TO_LH,
    SW_TO_PW,
    SW_TO_LW,
    PH_TO_LW,
    LH_TO_PW,
    PW_TO_LH,
    LW_TO_PH
}
