package com.brararix.kmp.core

/**
 * The metrics a calculation runs under on the calling thread, so that nested reads of
 * DimenCache.currentMetrics see the context being computed rather than the last one seen.
 */
internal object MetricsScopeHolder {
    private val scope = ThreadLocal<DimenMetrics?>()

    /** Null when no calculation is in scope on this thread. */
    var current: DimenMetrics?
        get() = scope.get()
        set(value) = scope.set(value)
}
