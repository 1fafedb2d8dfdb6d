package com.brararix.kmp.compose.interpolated

import androidx.compose.ui.unit.Dp
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType

/**
 * One screen override of a [DimenInterpolated]. A null field matches anything; [priority] names
 * the builder overload that made it and so which fields take part in the match.
 */
data class CustomDpEntry(
    val uiModeType: UiModeType?,
    val dpQualifierEntry: DpQualifierEntry?,
    val orientation: Orientation?,
    val customValue: Dp,
    val finalQualifierResolver: DpQualifier?,
    val priority: Int,
    val inverter: Inverter?
)
