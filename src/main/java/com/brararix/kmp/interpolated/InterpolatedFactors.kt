package com.brararix.kmp.interpolated

import com.brararix.kmp.core.DimenCache

/**
 * Singleton object providing runtime access to dynamic scale factors.
 *
 */
object InterpolatedFactors {

    /**
     * Reads the current interpolated scale from [DimenCache].
     */
    val scale: Float
        /**
         * The suppression covers the deprecated interpolatedScale. Each read goes to DimenCache
         * again, so the value is never held here.
         */
        @Suppress("DEPRECATION")
        get() = DimenCache.currentMetrics.interpolatedScale
}
