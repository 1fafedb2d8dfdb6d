/*
 * Builds an immutable dimension from a base dp value plus override rules keyed on UI mode, a
 * screen qualifier threshold and orientation, and resolves it during composition. Each builder
 * call returns a new instance whose rule list is kept sorted by priority, then by descending
 * qualifier value. At composition, resolve or resolvePx reads the current screen configuration and
 * UI mode and picks the first matching rule, cached with remember. The chosen dp value, qualifier
 * and inverter then go to toDynamicInterpolatedDp or toDynamicInterpolatedPx. The getters only
 * choose which qualifier applies when the matched rule supplies none.
 */
package com.brararix.kmp.compose.interpolated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brararix.kmp.code.interpolated.getQualifierValue
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.scaledEntryRememberStamp
import com.brararix.kmp.core.localBraraRixContext
import com.brararix.kmp.core.currentScreenConfiguration
import com.brararix.kmp.core.currentUiModeType

import kotlin.jvm.JvmName
import kotlin.math.max
import kotlin.math.min

/**
 * Interpolated dimension with optional screen-specific overrides, resolved at composition time.
 */
@Stable
class DimenInterpolated private constructor(
    private val initialBaseDp: Float,
    private val sortedCustomEntries: List<CustomDpEntry> = emptyList(),
    private val ignoreMultiWindows: Boolean = false,
    private val applyAspectRatio: Boolean = false,
    private val customSensitivityK: Float? = null
) {
    /**
     * Public entry point: starts with no override rules, both flags false and no custom
     * sensitivity.
     */
    constructor(initialBaseDp: Dp) : this(initialBaseDp.value)

    /**
     * Returns a copy with only this flag changed; the flag feeds both the remember stamp and the
     * final interpolation call.
     */
    fun ignoreMultiWindows(ignore: Boolean = true): DimenInterpolated =
        DimenInterpolated(initialBaseDp, sortedCustomEntries, ignore, applyAspectRatio, customSensitivityK)

    /**
     * The sensitivity argument replaces the stored one outright, so calling with the default null
     * drops any value set earlier.
     */
    fun aspectRatio(enable: Boolean = true, sensitivityK: Float? = null): DimenInterpolated =
        DimenInterpolated(initialBaseDp, sortedCustomEntries, ignoreMultiWindows, enable, sensitivityK)

    // Keeps entries ordered so that the first match during resolution is the preferred one
    private fun reorderEntries(newEntry: CustomDpEntry): List<CustomDpEntry> =
        (sortedCustomEntries + newEntry).sortedWith(
            compareBy<CustomDpEntry> { it.priority }
                .thenByDescending { it.dpQualifierEntry?.value?.toFloat() ?: 0f }
        )

    // Screen-specific overrides
    fun screen(
        uiModeType: UiModeType,
        qualifierType: DpQualifier,
        qualifierValue: Number,
        orientation: Orientation? = Orientation.DEFAULT,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenInterpolated = DimenInterpolated(
        initialBaseDp = initialBaseDp,
        sortedCustomEntries = reorderEntries(
            CustomDpEntry(
                uiModeType,
                DpQualifierEntry(qualifierType, qualifierValue),
                orientation,
                customValue,
                finalQualifierResolver,
                priority = 1,
                inverter
            )
        ),
        ignoreMultiWindows = ignoreMultiWindows,
        applyAspectRatio = applyAspectRatio,
        customSensitivityK = customSensitivityK
    )

    /**
     * Same priority-1 rule as the Dp overload, but takes a plain number converted through
     * toFloat().dp; orientation comes after finalQualifierResolver here. Sorting example: two
     * priority-1 rules at 840 and 600 are ordered [840, 600], so a screen measuring 900 takes the
     * 840 rule and one measuring 700 takes the 600 rule.
     */
    fun screen(
        uiModeType: UiModeType,
        qualifierType: DpQualifier,
        qualifierValue: Number,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenInterpolated = DimenInterpolated(
        initialBaseDp = initialBaseDp,
        sortedCustomEntries = reorderEntries(
            CustomDpEntry(
                uiModeType,
                DpQualifierEntry(qualifierType, qualifierValue),
                orientation,
                customValue.toFloat().dp,
                finalQualifierResolver,
                priority = 1,
                inverter
            )
        ),
        ignoreMultiWindows = ignoreMultiWindows,
        applyAspectRatio = applyAspectRatio,
        customSensitivityK = customSensitivityK
    )

    /**
     * Priority-2 rule with no qualifier, matched on UI mode and orientation only. Its tie-break
     * sort key is 0f, and sortedWith is stable, so equal-key rules keep the order in which they
     * were added.
     */
    fun screen(
        type: UiModeType,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenInterpolated = DimenInterpolated(
        initialBaseDp = initialBaseDp,
        sortedCustomEntries = reorderEntries(
            CustomDpEntry(type, null, orientation, customValue, finalQualifierResolver, 2, inverter)
        ),
        ignoreMultiWindows = ignoreMultiWindows,
        applyAspectRatio = applyAspectRatio,
        customSensitivityK = customSensitivityK
    )

    /**
     * Numeric-value variant of the priority-2 UI-mode rule.
     */
    fun screen(
        type: UiModeType,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenInterpolated = DimenInterpolated(
        initialBaseDp = initialBaseDp,
        sortedCustomEntries = reorderEntries(
            CustomDpEntry(type, null, orientation, customValue.toFloat().dp, finalQualifierResolver, 2, inverter)
        ),
        ignoreMultiWindows = ignoreMultiWindows,
        applyAspectRatio = applyAspectRatio,
        customSensitivityK = customSensitivityK
    )

    /**
     * Priority-3 rule: a qualifier threshold with no UI mode, so it matches in every UI mode; it
     * is tried only after every priority-1 and priority-2 rule.
     */
    fun screen(
        type: DpQualifier,
        value: Int,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenInterpolated = DimenInterpolated(
        initialBaseDp = initialBaseDp,
        sortedCustomEntries = reorderEntries(
            CustomDpEntry(
                null,
                DpQualifierEntry(type, value),
                orientation,
                customValue,
                finalQualifierResolver,
                priority = 3,
                inverter
            )
        ),
        ignoreMultiWindows = ignoreMultiWindows,
        applyAspectRatio = applyAspectRatio,
        customSensitivityK = customSensitivityK
    )

    /**
     * Numeric-value variant of the priority-3 qualifier rule.
     */
    fun screen(
        type: DpQualifier,
        value: Int,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenInterpolated = DimenInterpolated(
        initialBaseDp = initialBaseDp,
        sortedCustomEntries = reorderEntries(
            CustomDpEntry(
                null,
                DpQualifierEntry(type, value),
                orientation,
                customValue.toFloat().dp,
                finalQualifierResolver,
                priority = 3,
                inverter
            )
        ),
        ignoreMultiWindows = ignoreMultiWindows,
        applyAspectRatio = applyAspectRatio,
        customSensitivityK = customSensitivityK
    )

    /**
     * Priority-4 rule sorts last; with Orientation.DEFAULT it matches every configuration and so
     * acts as a catch-all ahead of the base value.
     */
    fun screen(
        orientation: Orientation = Orientation.DEFAULT,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenInterpolated = DimenInterpolated(
        initialBaseDp = initialBaseDp,
        sortedCustomEntries = reorderEntries(
            CustomDpEntry(null, null, orientation, customValue, finalQualifierResolver, 4, inverter)
        ),
        ignoreMultiWindows = ignoreMultiWindows,
        applyAspectRatio = applyAspectRatio,
        customSensitivityK = customSensitivityK
    )

    /**
     * Numeric-value variant of the priority-4 orientation rule.
     */
    fun screen(
        orientation: Orientation = Orientation.DEFAULT,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenInterpolated = DimenInterpolated(
        initialBaseDp = initialBaseDp,
        sortedCustomEntries = reorderEntries(
            CustomDpEntry(null, null, orientation, customValue.toFloat().dp, finalQualifierResolver, 4, inverter)
        ),
        ignoreMultiWindows = ignoreMultiWindows,
        applyAspectRatio = applyAspectRatio,
        customSensitivityK = customSensitivityK
    )

    // Internal Resolution
    @Composable
    private fun resolve(qualifier: DpQualifier): Dp {
        // Its result is not used; it runs before the configuration is read.
        localBraraRixContext()
        val config = currentScreenConfiguration()
        val uiModeType = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        // The ratio is long side over short side, so it is never below 1: 400 by 800 dp gives 2.0.
        // A zero or negative side yields 1 and avoids dividing by zero.
        val aspectRatio = if (config.screenWidthDp > 0f && config.screenHeightDp > 0f) {
            max(config.screenWidthDp, config.screenHeightDp) / min(config.screenWidthDp, config.screenHeightDp)
        } else 1f

        // The stamp folds UI mode, configuration, aspect ratio and the multi-window flag into one
        // remember key, so matching reruns when any of them changes.
        val stamp = scaledEntryRememberStamp(
            uiModeTypeOrdinalPart = uiModeType.ordinal,
            configuration = config,
            aspectRatio = aspectRatio,
            ignoreMultiWindows = ignoreMultiWindows
        )

        // The lambda captures uiModeType and the orientation booleans, but is only re-evaluated
        // when the stamp or the list changes. Because the list is pre-sorted, firstOrNull returns
        // the highest-priority match.
        val scaledEntry = remember(stamp, sortedCustomEntries) { 
            sortedCustomEntries.firstOrNull { entry ->
                val dpQualifierEntry = entry.dpQualifierEntry
                val matchesUiMode = entry.uiModeType == null || entry.uiModeType == uiModeType
                // A null or DEFAULT orientation on the rule matches both landscape and portrait.
                val matchesOrientation = when (entry.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT -> isPortrait
                    else -> true
                }
                if (dpQualifierEntry != null) {
                    // The threshold is a minimum: a rule at 600 matches a current value of 600 or
                    // more and fails at 411.
                    val currentValue = getQualifierValue(dpQualifierEntry.type, config)
                    val matchesQualifierThreshold = currentValue >= dpQualifierEntry.value.toFloat()

                    // Builders create qualifier rules only at priorities 1 and 3. Priority 1 also
                    // requires the UI mode, while priority 3 ignores it.
                    when (entry.priority) {
                        1 -> matchesUiMode && matchesQualifierThreshold && matchesOrientation
                        3 -> matchesQualifierThreshold && matchesOrientation
                        else -> false
                    }
                } else {
                    // Rules without a qualifier come only from priorities 2 and 4; priority 4
                    // checks orientation alone.
                    when (entry.priority) {
                        2 -> matchesUiMode && matchesOrientation
                        4 -> matchesOrientation
                        else -> false
                    }
                }
            }
        }

        // With no matching rule, the constructor's base value is interpolated.
        val activeDpValue = scaledEntry?.customValue?.value ?: initialBaseDp
        // A rule's finalQualifierResolver, when non-null, overrides the qualifier chosen by the
        // getter.
        val effectiveQualifier = scaledEntry?.finalQualifierResolver ?: qualifier
        // A rule with a null inverter falls back to Inverter.DEFAULT, the same as when nothing
        // matched.
        val effectiveInverter  = scaledEntry?.inverter ?: Inverter.DEFAULT
        
        // All scaling happens here; the chosen value is passed as a raw Float, not a Dp.
        return activeDpValue.toDynamicInterpolatedDp(
            effectiveQualifier,
            effectiveInverter,
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    // Internal pixel resolution
    @Composable
    private fun resolvePx(qualifier: DpQualifier): Float {
        // Repeats resolve step for step up to the final call, so any change to matching or aspect
        // ratio must be made in both functions.
        localBraraRixContext()
        val config = currentScreenConfiguration()
        val uiModeType = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        val aspectRatio = if (config.screenWidthDp > 0f && config.screenHeightDp > 0f) {
            max(config.screenWidthDp, config.screenHeightDp) / min(config.screenWidthDp, config.screenHeightDp)
        } else 1f

        // Same stamp inputs as resolve, so dp and px results switch rules under the same
        // conditions.
        val stamp = scaledEntryRememberStamp(
            uiModeTypeOrdinalPart = uiModeType.ordinal,
            configuration = config,
            aspectRatio = aspectRatio,
            ignoreMultiWindows = ignoreMultiWindows
        )

        // Same first-match selection over the sorted list, cached on the same keys.
        val resolvedEntry: CustomDpEntry? = remember(stamp, sortedCustomEntries) {
            sortedCustomEntries.firstOrNull { entry ->
                val dpQualifierEntry = entry.dpQualifierEntry
                val matchesUiMode = entry.uiModeType == null || entry.uiModeType == uiModeType
                val matchesOrientation = when (entry.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT  -> isPortrait
                    else -> true
                }

                if (dpQualifierEntry != null) {
                    val currentValue = getQualifierValue(dpQualifierEntry.type, config)
                    val matchesQualifierThreshold = currentValue >= dpQualifierEntry.value.toFloat()
                    when (entry.priority) {
                        1 -> matchesUiMode && matchesQualifierThreshold && matchesOrientation
                        3 -> matchesQualifierThreshold && matchesOrientation
                        else -> false
                    }
                } else {
                    when (entry.priority) {
                        2 -> matchesUiMode && matchesOrientation
                        4 -> matchesOrientation
                        else -> false
                    }
                }
            }
        }

        // Same fallbacks as resolve: base value, getter qualifier and default inverter.
        val activeDpValue = resolvedEntry?.customValue?.value ?: initialBaseDp
        val effectiveQualifier = resolvedEntry?.finalQualifierResolver ?: qualifier
        val effectiveInverter   = resolvedEntry?.inverter ?: Inverter.DEFAULT
        
        // Returns a pixel Float instead of a Dp; it otherwise receives the same arguments as the
        // Dp path.
        return activeDpValue.toDynamicInterpolatedPx(
            effectiveQualifier,
            effectiveInverter,
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    // Composable getters
    @get:JvmName("getIsdp")
    val isdp: Dp @Composable get() = resolve(DpQualifier.SMALL_WIDTH)
    /**
     * The getters differ only in the default qualifier: smallest width, height or width. The
     * JvmName annotations fix the JVM getter names.
     */
    @get:JvmName("getIhdp")
    val ihdp: Dp @Composable get() = resolve(DpQualifier.HEIGHT)
    @get:JvmName("getIwdp")
    val iwdp: Dp @Composable get() = resolve(DpQualifier.WIDTH)

    /**
     * Pixel counterparts of the three getters above, resolved through resolvePx.
     */
    @get:JvmName("getIsdpPx")
    val isdpPx: Float @Composable get() = resolvePx(DpQualifier.SMALL_WIDTH)
    @get:JvmName("getIhdpPx")
    val ihdpPx: Float @Composable get() = resolvePx(DpQualifier.HEIGHT)
    @get:JvmName("getIwdpPx")
    val iwdpPx: Float @Composable get() = resolvePx(DpQualifier.WIDTH)
}
