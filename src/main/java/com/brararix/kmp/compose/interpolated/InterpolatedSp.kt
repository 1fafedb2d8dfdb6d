/*
 * Builds a text size in sp, or in raw pixels, that changes with the current screen. The value
 * depends on the UI mode, a screen-size qualifier and the orientation. Each builder call returns a
 * new immutable instance that carries every setting forward and re-sorts the entry list, so calls
 * can be chained in any order before the value is read. Reading a getter runs one of four
 * composable resolvers. The resolver reads the live screen configuration, picks the first matching
 * entry from the sorted list and caches that pick per configuration stamp. It then passes the
 * chosen base value, qualifier, font-scale flag and inverter to toDynamicInterpolatedSp or
 * toDynamicInterpolatedPx.
 */
package com.brararix.kmp.compose.interpolated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.TextUnit

import com.brararix.kmp.code.interpolated.getQualifierValue
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.currentScreenConfiguration
import com.brararix.kmp.core.currentUiModeType
import com.brararix.kmp.core.scaledEntryRememberStamp

import kotlin.jvm.JvmName
import kotlin.math.max
import kotlin.math.min

/**
 * # InterpolatedSp
 *
 * A context-aware scaling builder for **Text (`sp`)** units.
 *
 * It holds a base value plus custom entries selected by UI mode, screen qualifier and orientation.
 * When resolving, the first matching entry (ordered by priority) overrides the base value,
 * the qualifier, the font scaling flag and the inverter.
 */
@Stable
class InterpolatedSp private constructor(
    private val initialBaseValue: Number,
    private val defaultFontScale: Boolean = true,
    private val sortedCustomEntries: List<CustomSpEntry> = emptyList(),
    private val ignoreMultiWindows: Boolean = false,
    private val applyAspectRatio: Boolean = false,
    private val customSensitivityK: Float? = null,
) {
    /**
     * Public entry point with these starting settings: font scaling on, no custom entries,
     * multi-window clamp kept, aspect-ratio clamp off and no custom sensitivity.
     */
    constructor(initialBaseValue: Number) : this(initialBaseValue, true, emptyList(), false, false, null)

    /**
     * The flag is used twice: it is sent as bypassLayoutClamp to the conversion functions, and it
     * is part of the remember stamp, so changing it reruns entry selection.
     */
    fun ignoreMultiWindows(ignore: Boolean = true): InterpolatedSp = 
        InterpolatedSp(initialBaseValue, defaultFontScale, sortedCustomEntries, ignore, applyAspectRatio, customSensitivityK)

    /**
     * Both values are replaced at once. Calling aspectRatio(true) after aspectRatio(true, 2f)
     * therefore resets the sensitivity to null.
     */
    fun aspectRatio(enable: Boolean = true, sensitivityK: Float? = null): InterpolatedSp = 
        InterpolatedSp(initialBaseValue, defaultFontScale, sortedCustomEntries, ignoreMultiWindows, enable, sensitivityK)

    /**
     * Keeps the invariant that the list is ordered by priority, so firstOrNull in the resolvers
     * returns the most specific matching entry.
     */
    private fun reorderEntries(newEntry: CustomSpEntry): List<CustomSpEntry> {
        // The list is sorted by ascending priority, then by descending qualifier value, and
        // entries without a qualifier count as 0. For example, priority-3 entries for sw 360 and
        // sw 600 are ordered 600 first. On an sw 700 screen the 600 entry wins, and on sw 400 the
        // 600 entry fails and the 360 entry matches. The sort is stable, so duplicate entries keep
        // insertion order and the one added first wins.
        return (sortedCustomEntries + newEntry).sortedWith(compareBy<CustomSpEntry> { it.priority }.thenByDescending { it.dpQualifierEntry?.value?.toFloat() ?: 0f })
    }

    /**
     * Most specific form (priority 1). It matches only when the UI mode, the qualifier threshold
     * and the orientation all match.
     */
    fun screen(
        uiModeType: UiModeType, 
        qualifierType: DpQualifier, 
        qualifierValue: Number, 
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation = Orientation.DEFAULT, 
        inverter: Inverter = Inverter.DEFAULT, 
        fontScale: Boolean = this.defaultFontScale
    ): InterpolatedSp {
        // Priority 1 marks an entry that has both a UI mode and a qualifier. The resolvers use
        // this number to choose which match rule applies.
        val newEntry = CustomSpEntry(uiModeType, DpQualifierEntry(qualifierType, qualifierValue), orientation, customValue, finalQualifierResolver, 1, inverter, fontScale)
        return InterpolatedSp(initialBaseValue, defaultFontScale, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Priority 2 form, which has no qualifier. It matches on UI mode and orientation only.
     */
    fun screen(
        type: UiModeType, 
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation = Orientation.DEFAULT, 
        inverter: Inverter = Inverter.DEFAULT, 
        fontScale: Boolean = this.defaultFontScale
    ): InterpolatedSp {
        // The dpQualifierEntry is left unset, so in the resolvers this entry takes the
        // no-qualifier branch.
        val newEntry = CustomSpEntry(uiModeType = type, orientation = orientation, customValue = customValue, finalQualifierResolver = finalQualifierResolver, priority = 2, inverter = inverter, fontScale = fontScale)
        return InterpolatedSp(initialBaseValue, defaultFontScale, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Priority 3 form. It matches on qualifier threshold and orientation, whatever the UI mode is.
     */
    fun screen(
        type: DpQualifier, 
        value: Int, 
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation = Orientation.DEFAULT, 
        inverter: Inverter = Inverter.DEFAULT, 
        fontScale: Boolean = this.defaultFontScale
    ): InterpolatedSp {
        // The uiModeType is left unset here. A priority-3 entry never checks UI mode anyway.
        val newEntry = CustomSpEntry(dpQualifierEntry = DpQualifierEntry(type, value), orientation = orientation, customValue = customValue, finalQualifierResolver = finalQualifierResolver, priority = 3, inverter = inverter, fontScale = fontScale)
        return InterpolatedSp(initialBaseValue, defaultFontScale, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Least specific form (priority 4). With Orientation.DEFAULT it matches every configuration,
     * so it acts as a fallback whenever no earlier entry matches. Because customValue has no
     * default and follows orientation, callers that skip orientation must pass customValue by
     * name.
     */
    fun screen(
        orientation: Orientation = Orientation.DEFAULT, 
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter = Inverter.DEFAULT, 
        fontScale: Boolean = this.defaultFontScale
    ): InterpolatedSp {
        // Neither a UI mode nor a qualifier is set, so only the orientation test decides whether
        // this entry matches.
        val newEntry = CustomSpEntry(orientation = orientation, customValue = customValue, finalQualifierResolver = finalQualifierResolver, priority = 4, inverter = inverter, fontScale = fontScale)
        return InterpolatedSp(initialBaseValue, defaultFontScale, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    // ----------- Internal Logic -----------

    @Composable
    private fun resolve(qualifier: DpQualifier): TextUnit {
        // The configuration is read on every composition, so size or orientation changes reach the
        // lookup below.
        val config = currentScreenConfiguration()
        val uiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        // Any orientation code other than 1 or 2 makes both flags false. LANDSCAPE and PORTRAIT
        // entries then never match, while DEFAULT entries still do.
        val isPortrait = config.orientation == 1
        
        val w = config.screenWidthDp
        val h = config.screenHeightDp
        // The ratio is long side over short side, so it is always at least 1. For example, 400×800
        // dp gives 2.0, and a zero or negative dimension falls back to 1.
        val ar = if (w > 0f && h > 0f) max(w, h) / min(w, h) else 1f
        // The stamp and the entry list are the remember keys. When either changes, the entry
        // search runs again; otherwise the cached pick is reused.
        val stamp = scaledEntryRememberStamp(uiMode.ordinal, config, ar, ignoreMultiWindows)
        
        // First entry (in priority order) matching the current UI mode, qualifier and orientation
        val customEntry = remember(stamp, sortedCustomEntries) {
            // The list is ordered by priority, so a matching priority-1 entry always beats any
            // priority 2–4 entry.
            sortedCustomEntries.firstOrNull { entry ->
                val entryDpQualifier = entry.dpQualifierEntry
                // An entry with a null UI mode accepts any mode. Only priority 1 and 2 actually
                // test this value.
                val matchesUiMode = entry.uiModeType == null || entry.uiModeType == uiMode
                val matchesOrientation = when (entry.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT -> isPortrait
                    else -> true
                }

                // Priority 1 and 3 entries always carry a qualifier and priority 2 and 4 entries
                // never do, so this branch picks the match rule that fits how the entry was built.
                if (entryDpQualifier != null) {
                    // This is a minimum threshold. An entry for sw 600 matches a screen whose sw
                    // is 600 or more, and fails at 599.
                    val matchesConfig = getQualifierValue(entryDpQualifier.type, config) >= entryDpQualifier.value.toFloat()
                    (entry.priority == 1 && matchesUiMode && matchesConfig && matchesOrientation) ||
                    (entry.priority == 3 && matchesConfig && matchesOrientation)
                } else {
                    (entry.priority == 2 && matchesUiMode && matchesOrientation) ||
                    (entry.priority == 4 && matchesOrientation)
                }
            }
        }
        
        // When nothing matches, the constructor base value is used unchanged.
        val currentBase = customEntry?.customValue ?: initialBaseValue
        // An entry's finalQualifierResolver overrides the qualifier chosen by the getter. For
        // example, issp with a matching entry that names HEIGHT resolves against screen height.
        val currentQualifier = customEntry?.finalQualifierResolver ?: qualifier
        // When no entry matches, defaultFontScale is used. Each entry stores its own flag, which
        // was taken from defaultFontScale when the entry was added unless the caller passed one.
        val currentFontScale = customEntry?.fontScale ?: defaultFontScale
        // When no entry matches, Inverter.DEFAULT is used.
        val currentInverter = customEntry?.inverter ?: Inverter.DEFAULT
        
        // The selected values, together with the builder-wide clamp and sensitivity settings, are
        // handed to the sp conversion.
        return toDynamicInterpolatedSp(
            base = currentBase,
            qualifier = currentQualifier,
            defaultFontScale = currentFontScale,
            inverter = currentInverter,
            bypassLayoutClamp = ignoreMultiWindows,
            useDynamicAspectRatioClamp = applyAspectRatio,
            customSensitivityK = customSensitivityK
        )
    }

    /**
     * Selects the entry the same way as resolve but returns a Float in pixels. The selection code
     * is repeated in all four resolvers, so a change to the match rules must be made in each of
     * them.
     */
    @Composable
    private fun resolvePx(qualifier: DpQualifier): Float {
        val config = currentScreenConfiguration()
        val uiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        
        val w = config.screenWidthDp
        val h = config.screenHeightDp
        val ar = if (w > 0f && h > 0f) max(w, h) / min(w, h) else 1f
        val stamp = scaledEntryRememberStamp(uiMode.ordinal, config, ar, ignoreMultiWindows)
        
        val customEntry = remember(stamp, sortedCustomEntries) {
            sortedCustomEntries.firstOrNull { entry ->
                val entryDpQualifier = entry.dpQualifierEntry
                val matchesUiMode = entry.uiModeType == null || entry.uiModeType == uiMode
                val matchesOrientation = when (entry.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT -> isPortrait
                    else -> true
                }

                if (entryDpQualifier != null) {
                    val matchesConfig = getQualifierValue(entryDpQualifier.type, config) >= entryDpQualifier.value.toFloat()
                    (entry.priority == 1 && matchesUiMode && matchesConfig && matchesOrientation) ||
                    (entry.priority == 3 && matchesConfig && matchesOrientation)
                } else {
                    (entry.priority == 2 && matchesUiMode && matchesOrientation) ||
                    (entry.priority == 4 && matchesOrientation)
                }
            }
        }
        
        // The fallbacks here match resolve: the constructor base value, the getter's qualifier,
        // defaultFontScale and Inverter.DEFAULT.
        val currentBase = customEntry?.customValue ?: initialBaseValue
        val currentQualifier = customEntry?.finalQualifierResolver ?: qualifier
        val currentFontScale = customEntry?.fontScale ?: defaultFontScale
        val currentInverter = customEntry?.inverter ?: Inverter.DEFAULT
        
        // This is the pixel counterpart of toDynamicInterpolatedSp and takes the same arguments.
        return toDynamicInterpolatedPx(
            base = currentBase,
            qualifier = currentQualifier,
            defaultFontScale = currentFontScale,
            inverter = currentInverter,
            bypassLayoutClamp = ignoreMultiWindows,
            useDynamicAspectRatioClamp = applyAspectRatio,
            customSensitivityK = customSensitivityK
        )
    }

    /**
     * Picks the same entry as resolve, but user font scaling is always off. A matching entry's own
     * fontScale flag is ignored here.
     */
    @Composable
    private fun resolveNoFontScale(qualifier: DpQualifier): TextUnit {
        val config = currentScreenConfiguration()
        val uiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        
        val w = config.screenWidthDp
        val h = config.screenHeightDp
        val ar = if (w > 0f && h > 0f) max(w, h) / min(w, h) else 1f
        val stamp = scaledEntryRememberStamp(uiMode.ordinal, config, ar, ignoreMultiWindows)
        
        val customEntry = remember(stamp, sortedCustomEntries) {
            sortedCustomEntries.firstOrNull { entry ->
                val entryDpQualifier = entry.dpQualifierEntry
                val matchesUiMode = entry.uiModeType == null || entry.uiModeType == uiMode
                val matchesOrientation = when (entry.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT -> isPortrait
                    else -> true
                }

                if (entryDpQualifier != null) {
                    val matchesConfig = getQualifierValue(entryDpQualifier.type, config) >= entryDpQualifier.value.toFloat()
                    (entry.priority == 1 && matchesUiMode && matchesConfig && matchesOrientation) ||
                    (entry.priority == 3 && matchesConfig && matchesOrientation)
                } else {
                    (entry.priority == 2 && matchesUiMode && matchesOrientation) ||
                    (entry.priority == 4 && matchesOrientation)
                }
            }
        }
        
        // Only base, qualifier and inverter are taken from the entry. The font-scale setting is
        // not read.
        val currentBase = customEntry?.customValue ?: initialBaseValue
        val currentQualifier = customEntry?.finalQualifierResolver ?: qualifier
        val currentInverter = customEntry?.inverter ?: Inverter.DEFAULT
        
        // The defaultFontScale argument is fixed at false, whatever the builder or entry holds.
        return toDynamicInterpolatedSp(
            base = currentBase,
            qualifier = currentQualifier,
            defaultFontScale = false,
            inverter = currentInverter,
            bypassLayoutClamp = ignoreMultiWindows,
            useDynamicAspectRatioClamp = applyAspectRatio,
            customSensitivityK = customSensitivityK
        )
    }

    /**
     * Combines both variants: the same entry selection, font scaling always off and the result
     * returned as a Float in pixels.
     */
    @Composable
    private fun resolveNoFontScalePx(qualifier: DpQualifier): Float {
        val config = currentScreenConfiguration()
        val uiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        
        val w = config.screenWidthDp
        val h = config.screenHeightDp
        val ar = if (w > 0f && h > 0f) max(w, h) / min(w, h) else 1f
        val stamp = scaledEntryRememberStamp(uiMode.ordinal, config, ar, ignoreMultiWindows)
        
        val customEntry = remember(stamp, sortedCustomEntries) {
            sortedCustomEntries.firstOrNull { entry ->
                val entryDpQualifier = entry.dpQualifierEntry
                val matchesUiMode = entry.uiModeType == null || entry.uiModeType == uiMode
                val matchesOrientation = when (entry.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT -> isPortrait
                    else -> true
                }

                if (entryDpQualifier != null) {
                    val matchesConfig = getQualifierValue(entryDpQualifier.type, config) >= entryDpQualifier.value.toFloat()
                    (entry.priority == 1 && matchesUiMode && matchesConfig && matchesOrientation) ||
                    (entry.priority == 3 && matchesConfig && matchesOrientation)
                } else {
                    (entry.priority == 2 && matchesUiMode && matchesOrientation) ||
                    (entry.priority == 4 && matchesOrientation)
                }
            }
        }
        
        // The fallbacks are the same as in the other resolvers.
        val currentBase = customEntry?.customValue ?: initialBaseValue
        val currentQualifier = customEntry?.finalQualifierResolver ?: qualifier
        val currentInverter = customEntry?.inverter ?: Inverter.DEFAULT
        
        // The pixel conversion is called with defaultFontScale fixed at false.
        return toDynamicInterpolatedPx(
            base = currentBase,
            qualifier = currentQualifier,
            defaultFontScale = false,
            inverter = currentInverter,
            bypassLayoutClamp = ignoreMultiWindows,
            useDynamicAspectRatioClamp = applyAspectRatio,
            customSensitivityK = customSensitivityK
        )
    }

    /** Returns [TextUnit] using the minimum screen qualifier ([DpQualifier.SMALL_WIDTH], *sw*). With font scaling enabled by default. */
    val issp: TextUnit
        /**
         * Each read is a composable call that runs the full lookup, so it can only be read during
         * composition. The JvmName gives each getter its own JVM method name.
         */
        @Composable @JvmName("getIssp") get() = resolve(DpQualifier.SMALL_WIDTH)

    /** Returns [TextUnit] using the height screen qualifier ([DpQualifier.HEIGHT], *h*). With font scaling enabled by default. */
    val ihsp: TextUnit
        /**
         * Height-based lookup. A qualifier entry still compares against its own qualifier type,
         * not height.
         */
        @Composable @JvmName("getIhsp") get() = resolve(DpQualifier.HEIGHT)

    /** Returns [TextUnit] using the width screen qualifier ([DpQualifier.WIDTH], *w*). With font scaling enabled by default. */
    val iwsp: TextUnit
        /**
         * Width-based lookup. Entry selection is the same as for issp; only the qualifier passed
         * to the conversion differs.
         */
        @Composable @JvmName("getIwsp") get() = resolve(DpQualifier.WIDTH)

    /** Returns [TextUnit] ignoring user font scaling (em unit) for *sw*. */
    val isem: TextUnit
        /**
         * The em getters read through resolveNoFontScale, so custom entries can change the value
         * but never turn font scaling back on.
         */
        @Composable @JvmName("getIsem") get() = resolveNoFontScale(DpQualifier.SMALL_WIDTH)

    /** Returns [TextUnit] ignoring user font scaling (em unit) for *h*. */
    val ihem: TextUnit
        /**
         * This is the no-font-scale version of ihsp.
         */
        @Composable @JvmName("getIhem") get() = resolveNoFontScale(DpQualifier.HEIGHT)

    /** Returns [TextUnit] ignoring user font scaling (em unit) for *w*. */
    val iwem: TextUnit
        /**
         * This is the no-font-scale version of iwsp.
         */
        @Composable @JvmName("getIwem") get() = resolveNoFontScale(DpQualifier.WIDTH)

    /** Returns raw Float (PX) using the minimum screen qualifier ([DpQualifier.SMALL_WIDTH], *sw*). With font scaling enabled by default. */
    val isspPx: Float
        /**
         * The pixel getters give the same selection as the matching sp getters, with the number
         * returned by toDynamicInterpolatedPx.
         */
        @Composable @JvmName("getIsspPx") get() = resolvePx(DpQualifier.SMALL_WIDTH)

    /** Returns raw Float (PX) using the height screen qualifier ([DpQualifier.HEIGHT], *h*). With font scaling enabled by default. */
    val ihspPx: Float
        /**
         * This is the pixel counterpart of ihsp.
         */
        @Composable @JvmName("getIhspPx") get() = resolvePx(DpQualifier.HEIGHT)

    /** Returns raw Float (PX) using the width screen qualifier ([DpQualifier.WIDTH], *w*). With font scaling enabled by default. */
    val iwspPx: Float
        /**
         * This is the pixel counterpart of iwsp.
         */
        @Composable @JvmName("getIwspPx") get() = resolvePx(DpQualifier.WIDTH)

    /** Returns raw Float (PX) ignoring user font scaling (em unit) for *sw*. */
    val isemPx: Float
        /**
         * The px-and-em getters read through resolveNoFontScalePx, so they are pixels with font
         * scaling always off.
         */
        @Composable @JvmName("getIsemPx") get() = resolveNoFontScalePx(DpQualifier.SMALL_WIDTH)

    /** Returns raw Float (PX) ignoring user font scaling (em unit) for *h*. */
    val ihemPx: Float
        /**
         * This is the no-font-scale pixel counterpart of ihsp.
         */
        @Composable @JvmName("getIhemPx") get() = resolveNoFontScalePx(DpQualifier.HEIGHT)

    /** Returns raw Float (PX) ignoring user font scaling (em unit) for *w*. */
    val iwemPx: Float
        /**
         * This is the no-font-scale pixel counterpart of iwsp. Like every getter here, it
         * recomputes on each composition and reuses the remembered entry while the stamp is
         * unchanged.
         */
        @Composable @JvmName("getIwemPx") get() = resolveNoFontScalePx(DpQualifier.WIDTH)
}
