/*
 * Checks the Number extensions against sizes worked out by hand for a 400 x 800 dp screen at
 * density 2, held in both orientations. Each test passes an explicit BraraRixContext and compares
 * the px result with the px() blend, or with that blend times an aspect-ratio multiplier. The
 * cache test changes global DimenCache switches and restores them in a finally block.
 */
@file:OptIn(ExperimentalAtomicApi::class)

package com.brararix.kmp.code.interpolated

import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.BraraRixContext
import com.brararix.kmp.core.DimenCache
import com.brararix.kmp.core.ScreenConfiguration
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.math.ln
import kotlin.test.Test
import kotlin.test.assertEquals

class NumberExtensionsTest {
    // Smallest width 360 sits below both sides, so every axis reads a different size.
    private val portrait = BraraRixContext(ScreenConfiguration(400f, 800f, 360f, 1), density = 2f)
    private val landscape = BraraRixContext(ScreenConfiguration(800f, 400f, 360f, 2), density = 2f)

    /** The blend worked out by hand: base + (base * axis / 300 - base) / 2, in px at density 2. */
    private fun px(base: Float, axisDp: Float) = (base + (base * axisDp / 300f - base) * 0.5f) * 2f

    private fun near(expected: Float, actual: Float) = assertEquals(expected, actual, 1e-3f)

    @Test
    fun fastVariantsReadTheirAxisInBothOrientations() {
        // For example, px(16, 360) works out as 16 * 360 / 300 = 19.2. Half of the 3.2 gain gives
        // 17.6 dp, and times density 2 that is 35.2 px.
        near(px(16f, 360f), 16.isdp(portrait))
        near(px(16f, 800f), 16.ihdp(portrait))
        near(px(16f, 400f), 16.iwdp(portrait))
        // Smallest width is 360 in both contexts, so isdp does not change with rotation while ihdp
        // and iwdp trade values.
        near(px(16f, 360f), 16.isdp(landscape))
        near(px(16f, 400f), 16.ihdp(landscape))
        near(px(16f, 800f), 16.iwdp(landscape))
    }

    @Test
    fun aspectRatioMultipliesByTheLogOfTheRatioOverSixteenNinths() {
        // 800 / 400 = 2: the default multiplier is 1 + 0.1 * ln(2 / (16 / 9)).
        val logAr = ln(2f / (16f / 9f))
        // ln(1.125) is about 0.118, so the expected values are about 1.2 % above the plain blend.
        near(px(16f, 360f) * (1f + 0.1f * logAr), 16.isdpa(portrait))
        near(px(16f, 800f) * (1f + 0.1f * logAr), 16.ihdpa(portrait))
        near(px(16f, 800f) * (1f + 0.1f * logAr), 16.ihdpia(portrait))
        // A custom K replaces 0.1; K = 0 leaves the aspect ratio out.
        val custom = { k: Float -> 16.ihdpQualifier(portrait, 16, DpQualifier.HEIGHT, 0, applyAspectRatio = true, customSensitivityK = k) }
        // The 0 dp threshold on HEIGHT always holds and its value 16 equals the base, so only K
        // changes the result. K = 1 gives a multiplier of about 1.118.
        near(px(16f, 800f), custom(0f))
        near(px(16f, 800f) * (1f + logAr), custom(1f))
    }

    @Test
    fun multiWindowKeepsTheBaseValueUnlessIgnored() {
        val multiWindow = BraraRixContext(ScreenConfiguration(400f, 800f, 360f, 1), 2f, isInMultiWindowMode = true)
        // 32 is the base 16 times density 2, left unscaled.
        near(32f, 16.ihdpa(multiWindow))
        near(32f, 16.isdpPh(multiWindow))
        near(px(16f, 800f), 16.ihdpi(multiWindow))
        near(px(16f, 800f), 16.isdpPhi(multiWindow))
    }

    @Test
    fun invertersSwitchTheAxisOnlyInTheirOrientation() {
        // Each row: the variant, then its value in portrait and in landscape.
        val rows = listOf<Triple<(Number, BraraRixContext) -> Float, Float, Float>>(
            Triple({ n, c -> n.isdpPh(c) }, px(16f, 800f), px(16f, 360f)),
            Triple({ n, c -> n.isdpLh(c) }, px(16f, 360f), px(16f, 400f)),
            Triple({ n, c -> n.isdpPw(c) }, px(16f, 400f), px(16f, 360f)),
            Triple({ n, c -> n.isdpLw(c) }, px(16f, 360f), px(16f, 800f)),
            Triple({ n, c -> n.ihdpLw(c) }, px(16f, 800f), px(16f, 800f)),
            Triple({ n, c -> n.ihdpPw(c) }, px(16f, 400f), px(16f, 400f)),
            Triple({ n, c -> n.iwdpLh(c) }, px(16f, 400f), px(16f, 400f)),
            Triple({ n, c -> n.iwdpPh(c) }, px(16f, 800f), px(16f, 800f)),
        )
        // The row index in each message names the failing variant. Where both axes have the same
        // length after the sides swap, as for ihdpLw (height 800 in portrait, width 800 in
        // landscape), both columns are equal.
        rows.forEachIndexed { i, (variant, inPortrait, inLandscape) ->
            assertEquals(inPortrait, variant(16, portrait), 1e-3f, "row $i in portrait")
            assertEquals(inLandscape, variant(16, landscape), 1e-3f, "row $i in landscape")
        }
    }

    @Test
    fun conditionalVariantsTakeTheOtherValueOnlyWhenTheConditionHolds() {
        val television = BraraRixContext(ScreenConfiguration(400f, 800f, 360f, 1), 2f, UiModeType.TELEVISION)
        near(px(20f, 360f), 16.isdpRotate(landscape, 20))
        near(px(16f, 360f), 16.isdpRotate(portrait, 20))
        near(px(20f, 400f), 16.ihdpRotate(portrait, 20, orientation = Orientation.PORTRAIT, finalQualifierResolver = DpQualifier.WIDTH))
        near(px(20f, 800f), 16.ihdpMode(television, 20, UiModeType.TELEVISION))
        near(px(16f, 800f), 16.ihdpMode(portrait, 20, UiModeType.TELEVISION))
        // Thresholds are inclusive: a width of exactly 800 qualifies, 400 does not.
        near(px(20f, 800f), 16.iwdpQualifier(landscape, 20, DpQualifier.WIDTH, 800))
        near(px(16f, 400f), 16.iwdpQualifier(portrait, 20, DpQualifier.WIDTH, 800))
        // isdpScreen needs both the NORMAL mode and a height of at least 800. The portrait context
        // meets both, the television context fails on the mode, and 801 fails on the threshold.
        near(px(20f, 360f), 16.isdpScreen(portrait, 20, UiModeType.NORMAL, DpQualifier.HEIGHT, 800))
        near(px(16f, 360f), 16.isdpScreen(television, 20, UiModeType.NORMAL, DpQualifier.HEIGHT, 800))
        near(px(16f, 360f), 16.isdpScreen(portrait, 20, UiModeType.NORMAL, DpQualifier.HEIGHT, 801))
    }

    @Test
    fun cacheHitsRepeatsAndKeepsScreensApart() {
        val other = BraraRixContext(ScreenConfiguration(600f, 1000f, 600f, 1), density = 3f)
        DimenCache.diagnosticsEnabled.set(true)
        try {
            // The counters are shared by every test, so only the changes from these readings are
            // checked.
            val hits = DimenCache.hitCount.load()
            val misses = DimenCache.missCount.load()
            // No other test uses this base, so the first call cannot find its key already stored
            // in the portrait partition.
            near(px(17.25f, 800f), 17.25f.ihdpi(portrait))
            near(px(17.25f, 800f), 17.25f.ihdpi(portrait))
            assertEquals(hits + 1, DimenCache.hitCount.load())
            assertEquals(misses + 1, DimenCache.missCount.load())
            // The same key on another screen is computed for that screen.
            near((17.25f + (17.25f * 1000f / 300f - 17.25f) * 0.5f) * 3f, 17.25f.ihdpi(other))
            assertEquals(misses + 2, DimenCache.missCount.load())

            val custom = { 17.25f.ihdpQualifier(portrait, 17.25f, DpQualifier.HEIGHT, 0, applyAspectRatio = true, customSensitivityK = 0.5f) }
            // Keys with a custom K are not answered from a slot, so two equal calls add no hit.
            assertEquals(custom(), custom())
            assertEquals(hits + 1, DimenCache.hitCount.load())
            DimenCache.isEnabled.set(false)
            near(px(17.25f, 800f), 17.25f.ihdpi(portrait))
            assertEquals(hits + 1, DimenCache.hitCount.load())
        } finally {
            DimenCache.isEnabled.set(true)
            DimenCache.diagnosticsEnabled.set(false)
        }
    }
}
