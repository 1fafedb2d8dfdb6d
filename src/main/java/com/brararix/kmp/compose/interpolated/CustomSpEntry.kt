package com.brararix.kmp.compose.interpolated

import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType

/**
 * One screen override of an [InterpolatedSp], as [CustomDpEntry], plus whether the user's font
 * scale applies to it.
 */
data class CustomSpEntry(
    val uiModeType: UiModeType? = null,
    val dpQualifierEntry: DpQualifierEntry? = null,
    val orientation: Orientation,
    val customValue: Number,
    val finalQualifierResolver: DpQualifier?,
    val priority: Int,
    val inverter: Inverter,
    val fontScale: Boolean
)
