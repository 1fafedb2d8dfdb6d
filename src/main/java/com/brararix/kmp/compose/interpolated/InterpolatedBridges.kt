package com.brararix.kmp.compose.interpolated

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brararix.kmp.code.interpolated.toDynamicInterpolatedDp
import com.brararix.kmp.code.interpolated.toDynamicInterpolatedPx
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.core.localBraraRixContext

// The builders' way into the Number extensions: each call scales for the current window.

/** This dp value scaled for the current window. */
@Composable
internal fun Float.toDynamicInterpolatedDp(
    qualifier: DpQualifier, inverter: Inverter, ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean, customSensitivityK: Float?
): Dp = this.toDynamicInterpolatedDp(
    localBraraRixContext(), qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK
).dp

/** This dp value scaled for the current window, in px. */
@Composable
internal fun Float.toDynamicInterpolatedPx(
    qualifier: DpQualifier, inverter: Inverter, ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean, customSensitivityK: Float?
): Float = this.toDynamicInterpolatedPx(
    localBraraRixContext(), qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK
)

/**
 * [base] scaled for the current window, in sp. Compose applies the user's font scale to sp when
 * it draws, so without [defaultFontScale] the value is divided by it to leave it out.
 */
@Composable
internal fun toDynamicInterpolatedSp(
    base: Number, qualifier: DpQualifier, defaultFontScale: Boolean, inverter: Inverter,
    bypassLayoutClamp: Boolean, useDynamicAspectRatioClamp: Boolean, customSensitivityK: Float?
): TextUnit {
    val value = base.toDynamicInterpolatedDp(
        localBraraRixContext(), qualifier, inverter, bypassLayoutClamp, useDynamicAspectRatioClamp, customSensitivityK
    )
    return if (defaultFontScale) value.sp else (value / LocalDensity.current.fontScale).sp
}

/** [base] scaled for the current window in px, times the user's font scale with [defaultFontScale]. */
@Composable
internal fun toDynamicInterpolatedPx(
    base: Number, qualifier: DpQualifier, defaultFontScale: Boolean, inverter: Inverter,
    bypassLayoutClamp: Boolean, useDynamicAspectRatioClamp: Boolean, customSensitivityK: Float?
): Float {
    val px = base.toDynamicInterpolatedPx(
        localBraraRixContext(), qualifier, inverter, bypassLayoutClamp, useDynamicAspectRatioClamp, customSensitivityK
    )
    return if (defaultFontScale) px * LocalDensity.current.fontScale else px
}
