@file:OptIn(ExperimentalAtomicApi::class)

package com.brararix.kmp.core

import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.UiModeType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.atomics.AtomicLong
import kotlin.concurrent.atomics.ExperimentalAtomicApi

/**
 * The result cache of the Number extensions: one partition of fixed slots per distinct
 * [DimenMetrics], each slot holding one key and its result, plus the metrics last handed out.
 */
object DimenCache {
    // A power of two, so that a slot index is the top bits of the mixed key.
    private const val SLOT_BITS = 8
    private const val SLOT_COUNT = 1 shl SLOT_BITS
    private const val CUSTOM_K_BIT = 35

    /** Off, every call computes afresh and stores nothing. */
    val isEnabled = AtomicBoolean(true)

    /** On, [hitCount], [missCount] and [evictionCount] are counted. */
    val diagnosticsEnabled = AtomicBoolean(false)

    /** Calls answered from a slot. */
    val hitCount = AtomicLong(0L)

    /** Calls that computed their result. */
    val missCount = AtomicLong(0L)

    /** Stores that replaced another result. */
    val evictionCount = AtomicLong(0L)

    /** Read by the fast isdp, ihdp and iwdp path; off, those take the full cached path. */
    @Volatile
    var isScalingEnabled: Boolean = true

    internal enum class CalcType { INTERPOLATED }
    internal enum class ValueType { DP, PX }

    internal class CacheEntry(val key: Long, val valueBits: Int)

    // A NaN pattern: only finite results are stored, so no stored value has these bits.
    internal val EMPTY_ENTRY = CacheEntry(0L, Float.NaN.toRawBits())

    internal class CachePartition {
        val entries: Array<CacheEntry> = Array(SLOT_COUNT) { EMPTY_ENTRY }
    }

    internal val EMPTY_PARTITION = CachePartition()

    internal class FastPartitionSlot(val metrics: DimenMetrics, val partition: CachePartition)

    private val defaultMetrics = DimenMetrics(ScreenConfiguration(300f, 300f, 300f, 1), 1f, false)

    /** The partition this thread used last, so that a repeat on the same metrics skips the map. */
    internal val fastPartitionSlot: ThreadLocal<FastPartitionSlot> =
        ThreadLocal.withInitial { FastPartitionSlot(defaultMetrics, EMPTY_PARTITION) }

    private val partitions = ConcurrentHashMap<DimenMetrics, CachePartition>()

    @Volatile
    private var lastMetrics: DimenMetrics? = null

    /** The metrics in scope on this thread, else those last handed out, else a 300 x 300 dp screen. */
    internal val currentMetrics: DimenMetrics
        get() = MetricsScopeHolder.current ?: lastMetrics ?: defaultMetrics

    internal val currentAspectRatioMul: Float get() = currentMetrics.defaultAspectRatioMultiplier
    internal val currentLogNormalizedAr: Float get() = currentMetrics.logNormalizedAr

    /**
     * The metrics of [context], remembered as the last ones. The same instance comes back while
     * the inputs don't change, since callers compare metrics by identity.
     */
    internal fun metricsFor(context: BraraRixContext): DimenMetrics {
        val last = lastMetrics
        if (last != null && last.configuration == context.configuration && last.density == context.density &&
            last.isInMultiWindowMode == context.isInMultiWindowMode
        ) return last
        return DimenMetrics(context.configuration, context.density, context.isInMultiWindowMode).also { lastMetrics = it }
    }

    internal fun coherentMetrics(context: BraraRixContext): DimenMetrics = metricsFor(context)

    internal fun cacheFor(metrics: DimenMetrics): CachePartition = partitions.computeIfAbsent(metrics) { CachePartition() }

    /**
     * Packs every argument into one Long: the base value's float bits low, then one bit per flag
     * and a few per ordinal. Of [customSensitivityK] only its presence is kept, so such keys
     * bypass the cache.
     */
    internal fun buildKey(
        baseValue: Float, isLandscape: Boolean, ignoreMultiWindows: Boolean, calcType: CalcType,
        qualifier: DpQualifier, inverter: Inverter, applyAspectRatio: Boolean, valueType: ValueType,
        customSensitivityK: Float?
    ): Long = (baseValue.toRawBits().toLong() and 0xFFFFFFFFL) or
        isLandscape.bit(32) or ignoreMultiWindows.bit(33) or applyAspectRatio.bit(34) or
        (customSensitivityK != null).bit(CUSTOM_K_BIT) or
        (valueType.ordinal.toLong() shl 36) or (calcType.ordinal.toLong() shl 38) or
        (qualifier.ordinal.toLong() shl 40) or (inverter.ordinal.toLong() shl 44)

    internal fun hasCustomSensitivityKey(key: Long): Boolean = (key ushr CUSTOM_K_BIT) and 1L == 1L

    internal fun shouldBypassCache(key: Long): Boolean = !Float.fromBits(key.toInt()).isFinite()

    /** Fibonacci hashing: the top bits of the key times the golden ratio. */
    internal fun slotFor(key: Long): Int = ((key * -0x61c8864680b583ebL) ushr (64 - SLOT_BITS)).toInt()

    internal fun getCachedUiModeType(context: BraraRixContext): UiModeType = context.uiModeType

    private fun Boolean.bit(index: Int): Long = if (this) 1L shl index else 0L
}
