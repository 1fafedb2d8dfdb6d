package com.brararix.kmp.core

import com.brararix.kmp.code.interpolated.getQualifierValue
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter

/**
 * The small decisions calculateInterpolatedDp makes before it scales: which axis to read and
 * whether multi-window mode holds the value unscaled.
 */
internal object DimenCalculationPlumbing {

    /** The axis named after `_TO_` in the inverter's orientation; the given one otherwise. */
    fun effectiveQualifier(qualifier: DpQualifier, inverter: Inverter, isLandscape: Boolean, isPortrait: Boolean): DpQualifier =
        when (inverter) {
            Inverter.DEFAULT -> qualifier
            Inverter.SW_TO_PH, Inverter.LW_TO_PH -> if (isPortrait) DpQualifier.HEIGHT else qualifier
            Inverter.SW_TO_LH, Inverter.PW_TO_LH -> if (isLandscape) DpQualifier.HEIGHT else qualifier
            Inverter.SW_TO_PW, Inverter.LH_TO_PW -> if (isPortrait) DpQualifier.WIDTH else qualifier
            Inverter.SW_TO_LW, Inverter.PH_TO_LW -> if (isLandscape) DpQualifier.WIDTH else qualifier
        }

    /** True only when the caller does not ignore multi-window mode and the context is in it. */
    fun isMultiWindowConstrained(configuration: ScreenConfiguration, ignoreMultiWindows: Boolean, context: BraraRixContext?): Boolean =
        !ignoreMultiWindows && context?.isInMultiWindowMode == true

    /** The screen size in dp along [qualifier]. */
    fun readScreenDp(configuration: ScreenConfiguration, qualifier: DpQualifier): Float =
        getQualifierValue(qualifier, configuration)
}
