package com.brararix.kmp.core

import com.brararix.kmp.code.interpolated.BASE_RATIO_STEP
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/** Aspect-ratio sensitivity of the default multiplier. */
private const val DEFAULT_SENSITIVITY_K = 0.1f

/** The aspect ratio whose multiplier is exactly 1. */
private const val REFERENCE_ASPECT_RATIO = 16f / 9f

/**
 * The screen figures a calculation reads, derived once per context. Every input of the
 * calculation is a constructor property, so metrics differ whenever one of them does: the cache
 * partition is picked by metrics, and its keys hold no size, density or multi-window state.
 */
internal data class DimenMetrics(
    val configuration: ScreenConfiguration,
    val density: Float,
    val isInMultiWindowMode: Boolean
) {
    val screenWidthDp: Float get() = configuration.screenWidthDp
    val screenHeightDp: Float get() = configuration.screenHeightDp

    /**
     * The width and height blend of calculateInterpolatedDp, applied to the smallest width
     * against the same [BASE_RATIO_STEP] reference.
     */
    val interpolatedScale: Float = 1f + (configuration.smallestScreenWidthDp / BASE_RATIO_STEP - 1f) * 0.5f

    /** ln(ar / (16/9)), with ar the long side over the short side, as resolve() computes it. */
    val logNormalizedAr: Float = with(configuration) {
        val ar = if (screenWidthDp > 0f && screenHeightDp > 0f) {
            max(screenWidthDp, screenHeightDp) / min(screenWidthDp, screenHeightDp)
        } else 1f
        ln(ar / REFERENCE_ASPECT_RATIO)
    }

    /** 1 + k * [logNormalizedAr] with the default k. */
    val defaultAspectRatioMultiplier: Float = 1f + DEFAULT_SENSITIVITY_K * logNormalizedAr
}
