/*
 * Converts a dp-style number into an interpolated size, in pixels or in dp. It blends a fixed
 * value with one that grows linearly with a chosen screen axis. The public extensions only choose
 * a qualifier, an inverter and the multi-window and aspect-ratio flags. The conditional ones also
 * pick between two input numbers based on the orientation, the cached UI mode or a screen-size
 * threshold. Nearly every path ends in toDynamicInterpolatedPx or toDynamicInterpolatedDp, which
 * read a per-metrics cache partition keyed by all those inputs and otherwise compute through
 * calculateInterpolatedDp while MetricsScopeHolder.current holds the context's metrics. The isdp,
 * ihdp and iwdp shortcuts go through fastInterpolatedPx, which computes straight from the coherent
 * metrics without touching the cache.
 */
@file:OptIn(ExperimentalAtomicApi::class)

package com.brararix.kmp.code.interpolated

import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.BraraRixContext
import com.brararix.kmp.core.DimenCache
import com.brararix.kmp.core.DimenCalculationPlumbing
import com.brararix.kmp.core.MetricsScopeHolder
import com.brararix.kmp.core.ScreenConfiguration
import com.brararix.kmp.interpolated.InterpolatedFactors
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.fetchAndIncrement

/**
 * Reference axis size, in dp, for the linear part of the blend: a value is scaled by screenDp /
 * 300 and then averaged with itself. For base 10 on a 600 dp axis, linear = 20 and the blended
 * result is 10 + (20 - 10) * 0.5 = 15. Both fastInterpolatedPx and calculateInterpolatedDp use it.
 */
internal const val BASE_RATIO_STEP = 300f
// Orientation values: 2 = landscape, 1 = portrait.
fun Number.isdpRotate(
    context: BraraRixContext,
    rotationValue: Number,
    finalQualifierResolver: DpQualifier = DpQualifier.SMALL_WIDTH,
    orientation: Orientation = Orientation.LANDSCAPE,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    // Picks which number to scale from the current orientation. On a match, rotationValue goes
    // through finalQualifierResolver; otherwise the receiver is scaled by smallest width, whatever
    // finalQualifierResolver says. The remaining flags reach both branches unchanged.
    val configuration = context.configuration
    // An Orientation other than LANDSCAPE or PORTRAIT never matches, so the receiver is used for
    // it. A configuration orientation outside 1 and 2 matches neither target either.
    val isTargetOrientation = when (orientation) { Orientation.LANDSCAPE -> configuration.orientation == 2; Orientation.PORTRAIT -> configuration.orientation == 1; else -> false }
    // Both branches use the cached path, never fastInterpolatedPx, so customSensitivityK is
    // honoured. For example, 16.isdpRotate(ctx, 24) with the default LANDSCAPE target scales 24 in
    // landscape and 16 in portrait.
    return if (isTargetOrientation) { rotationValue.toDynamicInterpolatedPx(context, finalQualifierResolver, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) } else { this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Height counterpart of isdpRotate. When the configuration orientation matches orientation,
 * rotationValue is scaled with finalQualifierResolver (HEIGHT by default); otherwise the receiver
 * is scaled by screen height.
 */
fun Number.ihdpRotate(
    context: BraraRixContext,
    rotationValue: Number,
    finalQualifierResolver: DpQualifier = DpQualifier.HEIGHT,
    orientation: Orientation = Orientation.LANDSCAPE,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val configuration = context.configuration
    // Same orientation test as isdpRotate; only the fallback axis differs.
    val isTargetOrientation = when (orientation) { Orientation.LANDSCAPE -> configuration.orientation == 2; Orientation.PORTRAIT -> configuration.orientation == 1; else -> false }
    // The fallback qualifier is fixed to HEIGHT, so finalQualifierResolver only changes the
    // rotationValue branch.
    return if (isTargetOrientation) { rotationValue.toDynamicInterpolatedPx(context, finalQualifierResolver, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) } else { this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Width counterpart of isdpRotate. When the configuration orientation matches orientation,
 * rotationValue is scaled with finalQualifierResolver (WIDTH by default); otherwise the receiver
 * is scaled by screen width.
 */
fun Number.iwdpRotate(
    context: BraraRixContext,
    rotationValue: Number,
    finalQualifierResolver: DpQualifier = DpQualifier.WIDTH,
    orientation: Orientation = Orientation.LANDSCAPE,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val configuration = context.configuration
    val isTargetOrientation = when (orientation) { Orientation.LANDSCAPE -> configuration.orientation == 2; Orientation.PORTRAIT -> configuration.orientation == 1; else -> false }
    // The fallback qualifier is fixed to WIDTH, so a non-default resolver can scale the two
    // numbers along different axes.
    return if (isTargetOrientation) { rotationValue.toDynamicInterpolatedPx(context, finalQualifierResolver, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) } else { this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Chooses modeValue when the cached UI mode type equals uiModeType, and the receiver otherwise.
 * Both are scaled through the cached px path. On the match branch, a null finalQualifierResolver
 * falls back to smallest width.
 */
fun Number.isdpMode(
    context: BraraRixContext, modeValue: Number, uiModeType: UiModeType,
    finalQualifierResolver: DpQualifier? = null, ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false, customSensitivityK: Float? = null
): Float {
    // The current mode comes from DimenCache.getCachedUiModeType rather than from the
    // configuration fields, so it is whatever that cache reports for this context.
    val currentUiModeType = DimenCache.getCachedUiModeType(context); return if (currentUiModeType == uiModeType) {
        // Example: with a matching mode and no resolver, 20.isdpMode(ctx, 32, type) returns 32
        // scaled by smallest width; with a different mode it returns 20 scaled the same way.
        val qualifier = finalQualifierResolver ?: DpQualifier.SMALL_WIDTH; modeValue.toDynamicInterpolatedPx(context, qualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else { this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Height counterpart of isdpMode. modeValue is used when the cached UI mode type equals
 * uiModeType, scaled by finalQualifierResolver or by HEIGHT when that is null; otherwise the
 * receiver is scaled by HEIGHT.
 */
fun Number.ihdpMode(
    context: BraraRixContext, modeValue: Number, uiModeType: UiModeType,
    finalQualifierResolver: DpQualifier? = null, ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false, customSensitivityK: Float? = null
): Float {
    val currentUiModeType = DimenCache.getCachedUiModeType(context); return if (currentUiModeType == uiModeType) {
        // Only the matching branch consults finalQualifierResolver; the fallback always uses
        // HEIGHT.
        val qualifier = finalQualifierResolver ?: DpQualifier.HEIGHT; modeValue.toDynamicInterpolatedPx(context, qualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else { this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Width counterpart of isdpMode. modeValue is used when the cached UI mode type equals uiModeType,
 * scaled by finalQualifierResolver or by WIDTH when that is null; otherwise the receiver is scaled
 * by WIDTH.
 */
fun Number.iwdpMode(
    context: BraraRixContext, modeValue: Number, uiModeType: UiModeType,
    finalQualifierResolver: DpQualifier? = null, ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false, customSensitivityK: Float? = null
): Float {
    val currentUiModeType = DimenCache.getCachedUiModeType(context); return if (currentUiModeType == uiModeType) {
        // Only the matching branch consults finalQualifierResolver; the fallback always uses
        // WIDTH.
        val qualifier = finalQualifierResolver ?: DpQualifier.WIDTH; modeValue.toDynamicInterpolatedPx(context, qualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else { this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Reads from the configuration the screen dimension, in dp, that a qualifier names; the threshold
 * checks in the conditional variants rely on it. The when has no else branch, so each DpQualifier
 * value must be listed here for it to compile.
 */
internal fun getQualifierValue(qualifier: DpQualifier, configuration: ScreenConfiguration): Float = when (qualifier) {
    DpQualifier.SMALL_WIDTH -> configuration.smallestScreenWidthDp; DpQualifier.HEIGHT -> configuration.screenHeightDp; DpQualifier.WIDTH -> configuration.screenWidthDp
}
// === ISDP VARIANTS ===

/**
 * Fast path computed directly from the coherent metrics when scaling is enabled, unless a non-smallest-width
 * qualifier asks for aspect ratio or multi-window mode holds the value unscaled; otherwise falls back to
 * [toDynamicInterpolatedPx]. Density inclusive.
 */
private fun Number.fastInterpolatedPx(context: BraraRixContext, qualifier: DpQualifier, applyAspectRatio: Boolean): Float {
    // Only the plain width/height blend and smallest-width scaling are reproduced here. Width or
    // height combined with aspect ratio, a multi-window constraint, or scaling switched off, goes
    // through the full cached path instead.
    if (!DimenCache.isScalingEnabled || (qualifier != DpQualifier.SMALL_WIDTH && applyAspectRatio) ||
        DimenCalculationPlumbing.isMultiWindowConstrained(context.configuration, false, context)) {
        // This fallback passes no ignoreMultiWindows or customSensitivityK, so defaults apply:
        // multi-window constraints are honoured and any aspect multiplier is
        // DimenCache.currentAspectRatioMul.
        return this.toDynamicInterpolatedPx(context, qualifier, applyAspectRatio = applyAspectRatio)
    }

    // This path never reads or writes the per-key cache, and it applies no inverter; a
    // multi-window constraint never reaches it.
    val m = DimenCache.coherentMetrics(context)
    val base = this.toFloat()
    // Smallest width uses the precomputed interpolatedScale from the coherent metrics as one
    // multiplier instead of the axis blend.
    val baseOut = if (qualifier == DpQualifier.SMALL_WIDTH) {
        base * m.interpolatedScale
    } else {
        val screenDp = if (qualifier == DpQualifier.WIDTH) m.screenWidthDp else m.screenHeightDp
        // The axis size is scaled against a 300 dp reference. For example, base 16 on a 400 dp
        // width gives linear = 16 * 400 / 300 ≈ 21.33, as in the full path.
        val linear = base * screenDp * (1f / BASE_RATIO_STEP)
        // Averages the unscaled and the linear value; with the example above, 16 + (21.33 - 16) *
        // 0.5 ≈ 18.67 dp before density.
        base + ((linear - base) * 0.5f)
    }
    // Reached with aspect ratio only for SMALL_WIDTH, since width or height with aspect ratio
    // returned earlier. The multiplier is the metrics' default one, with no custom sensitivity.
    val out = if (applyAspectRatio) baseOut * m.defaultAspectRatioMultiplier else baseOut
    // Converts dp to px; with density 2.0, the 18.67 dp above becomes about 37.33 px.
    return out * m.density
}

/**
 * Fast interpolated sizing using Smallest Width. Density inclusive.
 */
fun Number.isdp(context: BraraRixContext): Float = this.fastInterpolatedPx(context, DpQualifier.SMALL_WIDTH, applyAspectRatio = false)

/**
 * Smallest-axis interpolated scaling with Aspect-Ratio check. Density inclusive.
 */
fun Number.isdpa(context: BraraRixContext): Float = this.fastInterpolatedPx(context, DpQualifier.SMALL_WIDTH, applyAspectRatio = true)

/**
 * Pure interpolated scaling using Smallest Width. Ignores multiwindow constraints. Density inclusive.
 */
fun Number.isdpi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Universal pure interpolated scaling with Aspect-Ratio. Ignores multiwindow constraints. Density inclusive.
 */
fun Number.isdpia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = true, applyAspectRatio = true)

/**
 * Portrait Height mapped interpolated scaling via sw. Density inclusive.
 */
fun Number.isdpPh(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PH, ignoreMultiWindows = false, applyAspectRatio = false)

/**
 * Portrait Height mapped interpolated scaling with Aspect-Ratio via sw. Density inclusive.
 */
fun Number.isdpPha(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PH, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Portrait Height mapped interpolated scaling via sw. Density inclusive.
 */
fun Number.isdpPhi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PH, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Pure Portrait Height mapped interpolated scaling with Aspect-Ratio via sw. Density inclusive.
 */
fun Number.isdpPhia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PH, ignoreMultiWindows = true, applyAspectRatio = true)

/**
 * Landscape Height mapped interpolated scaling via sw. Density inclusive.
 */
fun Number.isdpLh(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LH, ignoreMultiWindows = false, applyAspectRatio = false)

/**
 * Landscape Height mapped interpolated scaling with Aspect-Ratio via sw. Density inclusive.
 */
fun Number.isdpLha(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LH, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Landscape Height mapped interpolated scaling via sw. Density inclusive.
 */
fun Number.isdpLhi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LH, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Pure Landscape Height mapped interpolated scaling with Aspect-Ratio via sw. Density inclusive.
 */
fun Number.isdpLhia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LH, ignoreMultiWindows = true, applyAspectRatio = true)

/**
 * Portrait Width mapped interpolated scaling via sw. Density inclusive.
 */
fun Number.isdpPw(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PW, ignoreMultiWindows = false, applyAspectRatio = false)

/**
 * Portrait Width mapped interpolated scaling with Aspect-Ratio via sw. Density inclusive.
 */
fun Number.isdpPwa(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PW, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Portrait Width mapped interpolated scaling via sw. Density inclusive.
 */
fun Number.isdpPwi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PW, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Pure Portrait Width mapped interpolated scaling with Aspect-Ratio via sw. Density inclusive.
 */
fun Number.isdpPwia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PW, ignoreMultiWindows = true, applyAspectRatio = true)

/**
 * Landscape Width mapped interpolated scaling via sw. Density inclusive.
 */
fun Number.isdpLw(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LW, ignoreMultiWindows = false, applyAspectRatio = false)

/**
 * Landscape Width mapped interpolated scaling with Aspect-Ratio via sw. Density inclusive.
 */
fun Number.isdpLwa(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LW, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Landscape Width mapped interpolated scaling via sw. Density inclusive.
 */
fun Number.isdpLwi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LW, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Pure Landscape Width mapped interpolated scaling with Aspect-Ratio via sw. Density inclusive.
 */
fun Number.isdpLwia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LW, ignoreMultiWindows = true, applyAspectRatio = true)

// === IHDP VARIANTS ===

/**
 * Fast interpolated sizing using Height. Density inclusive.
 */
fun Number.ihdp(context: BraraRixContext): Float = this.fastInterpolatedPx(context, DpQualifier.HEIGHT, applyAspectRatio = false)

/**
 * Height interpolated scaling with Aspect-Ratio check. Density inclusive.
 */
fun Number.ihdpa(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Height interpolated scaling. Ignores multiwindow constraints. Density inclusive.
 */
fun Number.ihdpi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Universal pure Height interpolated scaling. Ignores multiwindow constraints. Density inclusive.
 */
fun Number.ihdpia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = true, applyAspectRatio = true)

/**
 * Landscape Width mapped interpolated scaling via Height. Density inclusive.
 */
fun Number.ihdpLw(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, Inverter.PH_TO_LW, ignoreMultiWindows = false, applyAspectRatio = false)

/**
 * Landscape Width mapped interpolated scaling with Aspect-Ratio via Height. Density inclusive.
 */
fun Number.ihdpLwa(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, Inverter.PH_TO_LW, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Landscape Width mapped interpolated scaling via Height. Density inclusive.
 */
fun Number.ihdpLwi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, Inverter.PH_TO_LW, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Pure Landscape Width mapped interpolated scaling with Aspect-Ratio via Height. Density inclusive.
 */
fun Number.ihdpLwia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, Inverter.PH_TO_LW, ignoreMultiWindows = true, applyAspectRatio = true)

/**
 * Portrait Width mapped interpolated scaling via Height. Density inclusive.
 */
fun Number.ihdpPw(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, Inverter.LH_TO_PW, ignoreMultiWindows = false, applyAspectRatio = false)

/**
 * Portrait Width mapped interpolated scaling with Aspect-Ratio via Height. Density inclusive.
 */
fun Number.ihdpPwa(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, Inverter.LH_TO_PW, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Portrait Width mapped interpolated scaling via Height. Density inclusive.
 */
fun Number.ihdpPwi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, Inverter.LH_TO_PW, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Pure Portrait Width mapped interpolated scaling with Aspect-Ratio via Height. Density inclusive.
 */
fun Number.ihdpPwia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, Inverter.LH_TO_PW, ignoreMultiWindows = true, applyAspectRatio = true)

// === IWDP VARIANTS ===

/**
 * Fast interpolated sizing using Width. Density inclusive.
 */
fun Number.iwdp(context: BraraRixContext): Float = this.fastInterpolatedPx(context, DpQualifier.WIDTH, applyAspectRatio = false)

/**
 * Width interpolated scaling with Aspect-Ratio check. Density inclusive.
 */
fun Number.iwdpa(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Width interpolated scaling. Ignores multiwindow constraints. Density inclusive.
 */
fun Number.iwdpi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Universal pure Width interpolated scaling. Ignores multiwindow constraints. Density inclusive.
 */
fun Number.iwdpia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, ignoreMultiWindows = true, applyAspectRatio = true)

/**
 * Landscape Height mapped interpolated scaling via Width. Density inclusive.
 */
fun Number.iwdpLh(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, Inverter.PW_TO_LH, ignoreMultiWindows = false, applyAspectRatio = false)

/**
 * Landscape Height mapped interpolated scaling with Aspect-Ratio via Width. Density inclusive.
 */
fun Number.iwdpLha(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, Inverter.PW_TO_LH, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Landscape Height mapped interpolated scaling via Width. Density inclusive.
 */
fun Number.iwdpLhi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, Inverter.PW_TO_LH, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Pure Landscape Height mapped interpolated scaling with Aspect-Ratio via Width. Density inclusive.
 */
fun Number.iwdpLhia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, Inverter.PW_TO_LH, ignoreMultiWindows = true, applyAspectRatio = true)

/**
 * Portrait Height mapped interpolated scaling via Width. Density inclusive.
 */
fun Number.iwdpPh(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, Inverter.LW_TO_PH, ignoreMultiWindows = false, applyAspectRatio = false)

/**
 * Portrait Height mapped interpolated scaling with Aspect-Ratio via Width. Density inclusive.
 */
fun Number.iwdpPha(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, Inverter.LW_TO_PH, ignoreMultiWindows = false, applyAspectRatio = true)

/**
 * Pure Portrait Height mapped interpolated scaling via Width. Density inclusive.
 */
fun Number.iwdpPhi(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, Inverter.LW_TO_PH, ignoreMultiWindows = true, applyAspectRatio = false)

/**
 * Pure Portrait Height mapped interpolated scaling with Aspect-Ratio via Width. Density inclusive.
 */
fun Number.iwdpPhia(context: BraraRixContext): Float = this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, Inverter.LW_TO_PH, ignoreMultiWindows = true, applyAspectRatio = true)

// === CONDITIONAL VARIANTS ===
fun Number.isdpQualifier(
    context: BraraRixContext, qualifiedValue: Number, qualifierType: DpQualifier, qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null, ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false, customSensitivityK: Float? = null
): Float {
    // Matches when the screen dimension named by qualifierType is at least qualifierValue, with
    // equality counting as a match. With WIDTH, 600 and a 600 dp wide screen, qualifiedValue is
    // used; at 599 dp the receiver is.
    val configuration = context.configuration; val qualifierMatch = getQualifierValue(qualifierType, configuration) >= qualifierValue.toFloat()
    return if (qualifierMatch) {
        // A null resolver keeps smallest width for the qualified value; a non-null one may scale
        // it along a different axis than the fallback.
        val qualifier = finalQualifierResolver ?: DpQualifier.SMALL_WIDTH
        qualifiedValue.toDynamicInterpolatedPx(context, qualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else { this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Height counterpart of isdpQualifier. qualifiedValue is used when the dimension named by
 * qualifierType is at least qualifierValue; otherwise the receiver is scaled by HEIGHT.
 */
fun Number.ihdpQualifier(
    context: BraraRixContext, qualifiedValue: Number, qualifierType: DpQualifier, qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null, ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false, customSensitivityK: Float? = null
): Float {
    // The threshold axis, qualifierType, is independent of the scaling axis; a smallest-width
    // threshold can gate a height-scaled value.
    val configuration = context.configuration; val qualifierMatch = getQualifierValue(qualifierType, configuration) >= qualifierValue.toFloat()
    return if (qualifierMatch) {
        // Without a resolver, the qualified value is scaled by HEIGHT, the same axis as the
        // fallback.
        val qualifier = finalQualifierResolver ?: DpQualifier.HEIGHT
        qualifiedValue.toDynamicInterpolatedPx(context, qualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else { this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Width counterpart of isdpQualifier. qualifiedValue is used when the dimension named by
 * qualifierType is at least qualifierValue; otherwise the receiver is scaled by WIDTH.
 */
fun Number.iwdpQualifier(
    context: BraraRixContext, qualifiedValue: Number, qualifierType: DpQualifier, qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null, ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false, customSensitivityK: Float? = null
): Float {
    // The threshold compares as Float, so a fractional qualifierValue such as 599.5 works as
    // given.
    val configuration = context.configuration; val qualifierMatch = getQualifierValue(qualifierType, configuration) >= qualifierValue.toFloat()
    return if (qualifierMatch) {
        // Without a resolver, the qualified value is scaled by WIDTH, the same axis as the
        // fallback.
        val qualifier = finalQualifierResolver ?: DpQualifier.WIDTH
        qualifiedValue.toDynamicInterpolatedPx(context, qualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else { this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Uses screenValue only when both the cached UI mode type equals uiModeType and the qualifier
 * threshold is met. Failing either check scales the receiver by smallest width.
 */
fun Number.isdpScreen(
    context: BraraRixContext, screenValue: Number, uiModeType: UiModeType,
    qualifierType: DpQualifier, qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null, ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false, customSensitivityK: Float? = null
): Float {
    val configuration = context.configuration; val currentUiModeType = DimenCache.getCachedUiModeType(context)
    // Both conditions are evaluated before branching, so the configuration is read even when the
    // UI mode already fails.
    val uiModeMatch = currentUiModeType == uiModeType; val qualifierMatch = getQualifierValue(qualifierType, configuration) >= qualifierValue.toFloat()
    // Example: the right mode on a 720 dp screen with threshold SMALL_WIDTH 600 uses screenValue;
    // the right mode at 500 dp, or any other mode, uses the receiver.
    return if (uiModeMatch && qualifierMatch) {
        val qualifier = finalQualifierResolver ?: DpQualifier.SMALL_WIDTH
        screenValue.toDynamicInterpolatedPx(context, qualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else { this.toDynamicInterpolatedPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Height counterpart of isdpScreen. screenValue is used only when the UI mode matches and the
 * qualifier threshold is met; otherwise the receiver is scaled by HEIGHT.
 */
fun Number.ihdpScreen(
    context: BraraRixContext, screenValue: Number, uiModeType: UiModeType,
    qualifierType: DpQualifier, qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null, ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false, customSensitivityK: Float? = null
): Float {
    val configuration = context.configuration; val currentUiModeType = DimenCache.getCachedUiModeType(context)
    val uiModeMatch = currentUiModeType == uiModeType; val qualifierMatch = getQualifierValue(qualifierType, configuration) >= qualifierValue.toFloat()
    // Both the mode and the threshold must hold; a null resolver then scales screenValue by
    // HEIGHT.
    return if (uiModeMatch && qualifierMatch) {
        val qualifier = finalQualifierResolver ?: DpQualifier.HEIGHT
        screenValue.toDynamicInterpolatedPx(context, qualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else { this.toDynamicInterpolatedPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Width counterpart of isdpScreen. screenValue is used only when the UI mode matches and the
 * qualifier threshold is met; otherwise the receiver is scaled by WIDTH.
 */
fun Number.iwdpScreen(
    context: BraraRixContext, screenValue: Number, uiModeType: UiModeType,
    qualifierType: DpQualifier, qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null, ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false, customSensitivityK: Float? = null
): Float {
    val configuration = context.configuration; val currentUiModeType = DimenCache.getCachedUiModeType(context)
    val uiModeMatch = currentUiModeType == uiModeType; val qualifierMatch = getQualifierValue(qualifierType, configuration) >= qualifierValue.toFloat()
    // Both the mode and the threshold must hold; a null resolver then scales screenValue by WIDTH.
    return if (uiModeMatch && qualifierMatch) {
        val qualifier = finalQualifierResolver ?: DpQualifier.WIDTH
        screenValue.toDynamicInterpolatedPx(context, qualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else { this.toDynamicInterpolatedPx(context, DpQualifier.WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK) }
}
/**
 * Scales a dp number to pixels through a direct-mapped cache. The key encodes each input that
 * changes the result, and the partition is chosen by the context's metrics. A miss computes
 * calculateInterpolatedDp times density and stores only finite results. When caching is off or the
 * key is excluded, it computes without touching the cache.
 */
internal fun Number.toDynamicInterpolatedPx(
    context: BraraRixContext,
    qualifier: DpQualifier,
    inverter: Inverter = Inverter.DEFAULT,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val baseValue = this.toFloat()
    val configuration = context.configuration
    // Density is multiplied in after the dp calculation, so stored px entries already include it.
    val density = context.density
    // Orientation goes into the key, so portrait and landscape results for the same value never
    // share an entry.
    val isLandscape = configuration.orientation == 2
    // ValueType.PX keeps these entries apart from toDynamicInterpolatedDp results for the same
    // inputs, which differ from them by the density factor.
    val key = DimenCache.buildKey(baseValue, isLandscape, ignoreMultiWindows, DimenCache.CalcType.INTERPOLATED, qualifier, inverter, applyAspectRatio, DimenCache.ValueType.PX, customSensitivityK)
    // The metrics object drives both the scope swap and the partition choice below; both compare
    // it by identity with ===, not by equality.
    val metrics = DimenCache.metricsFor(context)

    // Compute directly when the cache is disabled or this key must not be cached
    if (!DimenCache.isEnabled.get() || DimenCache.hasCustomSensitivityKey(key) || DimenCache.shouldBypassCache(key)) {
        // Saves the current scope so that a nested call with the same metrics skips the swap and
        // an outer scope survives this call.
        val previousMetrics = MetricsScopeHolder.current
        return if (previousMetrics === metrics) {
            calculateInterpolatedDp(baseValue, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context) * density
        } else {
            // Installs this context's metrics so code reached from calculateInterpolatedDp sees
            // them through MetricsScopeHolder.current.
            MetricsScopeHolder.current = metrics
            try {
                calculateInterpolatedDp(baseValue, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context) * density
            } finally {
                // Restored in finally, so an exception thrown during the calculation does not
                // leave this context's metrics installed for later callers.
                MetricsScopeHolder.current = previousMetrics
            }
        }
    }
    
    // A remembered partition avoids calling cacheFor on every lookup. It is reused only while it
    // is not EMPTY_PARTITION and was stored for the identical metrics object.
    val fastPartition = DimenCache.fastPartitionSlot.get()
    val partition = if (fastPartition.partition === DimenCache.EMPTY_PARTITION || fastPartition.metrics !== metrics) {
        val cache = DimenCache.cacheFor(metrics)
        // Replaces the remembered slot, so alternating between contexts with different metrics
        // costs one cacheFor call per switch.
        DimenCache.fastPartitionSlot.set(DimenCache.FastPartitionSlot(metrics, cache))
        cache
    } else {
        fastPartition.partition
    }
    // slotFor maps the key to one index; keys sharing an index take turns in that entry, and each
    // newer write replaces the older one.
    val slot = DimenCache.slotFor(key)
    val cached = partition.entries[slot]
    
    // Lock-free hit: the slot already holds a value for this exact key
    if (cached.valueBits != DimenCache.EMPTY_ENTRY.valueBits && cached.key == key) {
        // Counters are touched only with diagnostics on, so otherwise the hit path is a read and
        // two compares.
        if (DimenCache.diagnosticsEnabled.get()) {
            DimenCache.hitCount.fetchAndIncrement()
        }
        // Values are kept as raw float bits, so fromBits returns exactly the px value stored
        // earlier.
        return Float.fromBits(cached.valueBits)
    }
    
    // A miss is counted before the calculation, so a failing calculation still shows up as a miss.
    if (DimenCache.diagnosticsEnabled.get()) {
        DimenCache.missCount.fetchAndIncrement()
    }
    // Same scope handling as the bypass branch above.
    val previousMetrics = MetricsScopeHolder.current
    val result = if (previousMetrics === metrics) {
        calculateInterpolatedDp(baseValue, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context) * density
    } else {
        MetricsScopeHolder.current = metrics
        try {
            calculateInterpolatedDp(baseValue, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context) * density
        } finally {
            MetricsScopeHolder.current = previousMetrics
        }
    }
    
    // Only finite results are stored, so NaN or infinite results are recomputed on every call and
    // never overwrite a cached value.
    if (result.isFinite()) {
        // Overwriting a non-empty slot counts as an eviction. Here that slot always holds a
        // different key, since a matching key would already have returned as a hit.
        if (DimenCache.diagnosticsEnabled.get() && cached.valueBits != DimenCache.EMPTY_ENTRY.valueBits) {
            DimenCache.evictionCount.fetchAndIncrement()
        }
        // Key and bits are stored together in one CacheEntry, so the hit check compares them as a
        // pair.
        partition.entries[slot] = DimenCache.CacheEntry(key, result.toRawBits())
    }
    
    // The result is returned whether or not it was stored.
    return result
}
/**
 * Computes the interpolated size in dp without caching. It resolves the effective axis and returns
 * the input unchanged under a multi-window constraint. Otherwise it either blends the value with
 * its axis-scaled form or applies the global smallest-width scale, then applies the aspect-ratio
 * multiplier if asked.
 */
internal fun calculateInterpolatedDp(
    baseValue: Float, configuration: ScreenConfiguration,
    qualifier: DpQualifier, inverter: Inverter, ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean, customSensitivityK: Float?,
    context: BraraRixContext? = null
): Float {
    val isLandscape = configuration.orientation == 2
    // Orientation 1 and 2 are tested separately, so a configuration with neither passes both as
    // false to effectiveQualifier.
    val isPortrait = configuration.orientation == 1
    // Resolved before the multi-window check but read only by the blend branch; the inverter lets
    // the orientation redirect the requested qualifier to another axis.
    val q = DimenCalculationPlumbing.effectiveQualifier(qualifier, inverter, isLandscape, isPortrait)
    // A constrained window returns baseValue as is, with no scaling and no aspect ratio, so the px
    // path yields just baseValue * density.
    if (DimenCalculationPlumbing.isMultiWindowConstrained(configuration, ignoreMultiWindows, context)) return baseValue

    // Any inverter other than DEFAULT disables the shortcut even for SMALL_WIDTH, sending the
    // value through the axis blend on the resolved axis q.
    val isDefaultSw = qualifier == DpQualifier.SMALL_WIDTH && inverter == Inverter.DEFAULT

    val sizeFactor = if (isDefaultSw) {
        // A single global factor from InterpolatedFactors replaces the blend in the default
        // smallest-width case.
        baseValue * InterpolatedFactors.scale
    } else {
        // Reads the dp size of the resolved axis q, not of the requested qualifier.
        val screenDp = DimenCalculationPlumbing.readScreenDp(configuration, q)
        val linear = baseValue * screenDp * (1.0f / BASE_RATIO_STEP)
        // Example: base 16 on a 600 dp axis gives linear 32 and a result of 24. On a 300 dp axis
        // linear equals base, so the result stays 16.
        baseValue + ((linear - baseValue) * 0.5f)
    }
    // With customSensitivityK null, the shared multiplier currentAspectRatioMul applies. Otherwise
    // the multiplier is 1 + k * currentLogNormalizedAr, so k 0.2 with 0.5 gives 1.1, and k 0
    // leaves the size unchanged.
    return if (applyAspectRatio) {
        sizeFactor * if (customSensitivityK == null) DimenCache.currentAspectRatioMul
        else 1f + customSensitivityK * DimenCache.currentLogNormalizedAr
    } else sizeFactor
}

/**
 * Dp counterpart of toDynamicInterpolatedPx. It uses the same key fields but ValueType.DP, follows
 * the same partition, scope and store rules, and never multiplies by density, so cached and
 * returned values stay in dp.
 */
internal fun Number.toDynamicInterpolatedDp(
    context: BraraRixContext,
    qualifier: DpQualifier,
    inverter: Inverter = Inverter.DEFAULT,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val baseValue = this.toFloat()
    val configuration = context.configuration
    val isLandscape = configuration.orientation == 2
    // ValueType.DP gives these entries keys distinct from the px ones, though both share the
    // partition chosen for the metrics.
    val key = DimenCache.buildKey(baseValue, isLandscape, ignoreMultiWindows, DimenCache.CalcType.INTERPOLATED, qualifier, inverter, applyAspectRatio, DimenCache.ValueType.DP, customSensitivityK)
    val metrics = DimenCache.metricsFor(context)

    // Disabled caching, custom sensitivity keys and bypassed keys all compute directly, as in the
    // px path.
    if (!DimenCache.isEnabled.get() || DimenCache.hasCustomSensitivityKey(key) || DimenCache.shouldBypassCache(key)) {
        val previousMetrics = MetricsScopeHolder.current
        return if (previousMetrics === metrics) {
            calculateInterpolatedDp(baseValue, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context)
        } else {
            MetricsScopeHolder.current = metrics
            try {
                calculateInterpolatedDp(baseValue, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context)
            } finally {
                MetricsScopeHolder.current = previousMetrics
            }
        }
    }
    val fastPartition = DimenCache.fastPartitionSlot.get()
    val partition = if (fastPartition.partition === DimenCache.EMPTY_PARTITION || fastPartition.metrics !== metrics) {
        val cache = DimenCache.cacheFor(metrics)
        DimenCache.fastPartitionSlot.set(DimenCache.FastPartitionSlot(metrics, cache))
        cache
    } else {
        fastPartition.partition
    }
    val slot = DimenCache.slotFor(key)
    val cached = partition.entries[slot]
    // A hit needs both a non-empty value and an identical key; a different key in the same slot is
    // a miss.
    if (cached.valueBits != DimenCache.EMPTY_ENTRY.valueBits && cached.key == key) {
        if (DimenCache.diagnosticsEnabled.get()) {
            DimenCache.hitCount.fetchAndIncrement()
        }
        return Float.fromBits(cached.valueBits)
    }
    if (DimenCache.diagnosticsEnabled.get()) {
        DimenCache.missCount.fetchAndIncrement()
    }
    val previousMetrics = MetricsScopeHolder.current
    val result = if (previousMetrics === metrics) {
        calculateInterpolatedDp(baseValue, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context)
    } else {
        MetricsScopeHolder.current = metrics
        try {
            calculateInterpolatedDp(baseValue, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context)
        } finally {
            MetricsScopeHolder.current = previousMetrics
        }
    }
    // As in the px path, only finite results are stored, and overwriting another key's entry
    // counts as an eviction.
    if (result.isFinite()) {
        if (DimenCache.diagnosticsEnabled.get() && cached.valueBits != DimenCache.EMPTY_ENTRY.valueBits) {
            DimenCache.evictionCount.fetchAndIncrement()
        }
        // The stored bits are the dp result, with no density applied.
        partition.entries[slot] = DimenCache.CacheEntry(key, result.toRawBits())
    }
    return result
}
